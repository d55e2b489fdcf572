/*
 * Handles a tap on a OneSignal push by either running a button's own action or opening
 * ProfileActivity. Additional data in the payload is parsed into a PushResponse, whose page and
 * link become the page and other_url extras. The share button, the help button, unknown buttons,
 * and rate outside the jazz flavor end inside the switch. The faq button, rate under the jazz
 * flavor, and taps on the notification body fall through and launch the activity with CLEAR_TOP
 * and NEW_TASK.
 */
package torvito.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.Utils;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public class PushNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    private final Context context;
    /**
     * These are final fields initialized with literals, which makes them compile-time constants
     * and lets them serve as case labels in the switch below.
     */
    private final String shareIdKey = "share_id";
    private final String faqIdKey = "faq_id";
    private final String helpIdKey = "help_id";
    public PushNotificationOpenedHandler(Context context) {
        this.context = context;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        PushResponse pushResponse = null;
        // The payload or its additional data may be absent; pushResponse then stays null and no
        // page or link extras are added.
        if(result.notification.payload!=null && result.notification.payload.additionalData!=null) {
            Logger.debug("result.notification.payload.additionalData.toString():" + result.notification.payload.additionalData.toString());
            pushResponse = App.getGson().fromJson(result.notification.payload.additionalData.toString(), PushResponse.class);
        }

        Intent i = new Intent(context, ProfileActivity.class);
        if (result.action.type == OSNotificationAction.ActionType.ActionTaken) {
            Log.i("OneSignalActionBar", "Button pressed with id: " + result.action.actionID);
            boolean customActionHandled = false;
            // The profile is fetched for every button press, but only the share case reads it; a
            // null profile skips sharing yet still counts as handled.
            ProfileResponse profile = ProfileBackend.getProfile();
            switch (result.action.actionID){
                case shareIdKey:
                    if(profile!=null){
                        Utils.shareProfile(context, profile);
                    }
                    customActionHandled=true;
                    break;
                case faqIdKey:
                    // This only preselects the page: a non-empty page from the push data, set
                    // further down, replaces it.
                    i.putExtra("page", "faq");
                    break;
                case helpIdKey:
                    Utils.showMessenger(context);
                    customActionHandled = true;
                    break;
                case "rate_id":
                    // Under the jazz flavor nothing opens here and the flag stays false, so the
                    // tap falls through to the ProfileActivity launch.
                    if(!Config.isJazzFlavor) {
                        Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.getPackageName()));
                        j.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(j);
                        customActionHandled = true;
                    }
                    break;
                default:
                    // Unrecognized button ids are swallowed without opening anything.
                    customActionHandled = true;
                    break;
            }
            if(customActionHandled){
                return;
            }
        }
        if(pushResponse!=null){
            if (pushResponse.page != null && !pushResponse.page.isEmpty()) {
                i.putExtra("page", pushResponse.page);
            }
            if (pushResponse.link != null && !pushResponse.link.isEmpty()) {
                i.putExtra("other_url", pushResponse.link);
            }
        }
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
