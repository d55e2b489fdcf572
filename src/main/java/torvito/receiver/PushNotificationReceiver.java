/*
 * Intercepts each incoming OneSignal push before display and turns its additional data into local
 * state. Fields of the parsed PushResponse are written to SharedPreferences, sent to OneSignal as
 * tags, handed to ProfileBackend as a background URL, or relayed to web views through
 * LocalBroadcastManager. The notification is shown only through extendNotification, which adds
 * auto-cancel and removes the rate button under the jazz flavor. Because onNotificationProcessing
 * always returns true, a push without a non-empty title is consumed without anything being shown.
 */
package torvito.receiver;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import java.util.List;

public class PushNotificationReceiver extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult message) {

        PushResponse pushResponse = null;
        // Parsing goes through the JSON string of additionalData. With no additional data, every
        // local side effect below is skipped, including both web view broadcasts.
        if (message.payload.additionalData != null) {
            pushResponse = App.getGson().fromJson(message.payload.additionalData.toString(), PushResponse.class);
            Logger.debug("OneSignal:\n" + message.payload.additionalData.toString());
        }

        if (pushResponse != null) {
            ProfileResponse profile = ProfileBackend.getProfile();
            SharedPreferencesUtil util = new SharedPreferencesUtil(getApplicationContext());

            // This braceless if guards only the invite-code block; the cashout_coins check and
            // everything after it run even when no profile is cached.
            if (profile != null)
                if (profile.profile.invite_code != null) {
                    if (pushResponse.cashout_image != null)
                        util.putString("cashback_image", pushResponse.cashout_image.replace("{INVITE_CODE}", profile.profile.invite_code));
                    if (pushResponse.cashout_share != null)
                        util.putString("cashback_url", pushResponse.cashout_share.replace("{INVITE_CODE}", profile.profile.invite_code));
                }
            // Null and empty strings both leave the stored value unchanged, so a push can
            // overwrite these keys but never clear them.
            if (pushResponse.cashout_coins != null) {
                if (!pushResponse.cashout_coins.isEmpty())
                    util.putString("cashout_coins", pushResponse.cashout_coins);
            }

            if (pushResponse.cashout_gem != null) {
                if (!pushResponse.cashout_gem.isEmpty())
                    util.putString("cashout_gem", pushResponse.cashout_gem);
            }

            if (pushResponse.cashout_name != null) {
                if (!pushResponse.cashout_name.isEmpty())
                    util.putString("cashout_name", pushResponse.cashout_name);
            }

            if (pushResponse.promote_type != null) {
                if (!pushResponse.promote_type.isEmpty()) {
                    // A rate promotion is dropped under the jazz flavor; any other type, or rate
                    // in other flavors, is stored.
                    if (!pushResponse.promote_type.equals("rate") || !Config.isJazzFlavor) {
                        util.putString("promotion", pushResponse.promote_type);
                    }
                }
            }

            if (pushResponse.tag != null) {
                if (!pushResponse.tag.isEmpty())
                    OneSignal.sendTags(pushResponse.tag);
            }

            if (pushResponse.bg_link != null) {
                if (!pushResponse.bg_link.isEmpty())
                    fetchBackground(pushResponse.bg_link);
            }

            if (pushResponse.js_callback != null) {
                if (!pushResponse.js_callback.isEmpty()) {
                    // Only listeners registered through LocalBroadcastManager in this process for
                    // this action receive the callback string.
                    Intent i = new Intent("extendWebViewFragment_callback_receiver");
                    i.putExtra("extendWebViewFragment_js_callback", pushResponse.js_callback);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }

            //Alert any webview fragments
            Intent j = new Intent("webview.receiver");
            // Sent for every push that carries additional data, whether or not any field above was
            // set.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(j);
        }

        if (message.payload.title != null) {
            if (!message.payload.title.isEmpty())
                extendNotification(message);
        }

        // Returning true stops OneSignal from posting its own notification, so the
        // displayNotification call in extendNotification is the only display.
        return true;
    }

    /**
     * Displays the push through OneSignal override settings, whose extender adjusts the builder
     * OneSignal prepared for this payload.
     */
    private boolean extendNotification(final OSNotificationReceivedResult message) {
        NotificationExtenderService.OverrideSettings extender = new NotificationExtenderService.OverrideSettings();

        extender.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {

                builder.setAutoCancel(true);

                List<OSNotificationPayload.ActionButton> actionButtons = message.payload.actionButtons;

                if (actionButtons != null) {
                    int i = 0;
                    for (OSNotificationPayload.ActionButton button : actionButtons) {
                        if (Config.isJazzFlavor)
                            if (button.id.equalsIgnoreCase("rate_id")){
                                // The button's position in the payload list is used as the index
                                // into the builder's actions, which assumes both lists are in the
                                // same order; only the first rate_id button is removed.
                                builder.mActions.remove(i);
                                break;
                            }
                        i++;
                    }
                }

                return builder;
            }
        };

        displayNotification(extender);

        return true;

    }

    /**
     * Hands the URL to a new ProfileBackend bound to the application context, and requestGemUpdate
     * performs the request.
     */
    private void fetchBackground(String url) {
        ProfileBackend backend = new ProfileBackend(getApplicationContext());
        backend.requestGemUpdate(url);
    }
}
