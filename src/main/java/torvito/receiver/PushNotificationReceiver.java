package torvito.receiver;

import android.content.Intent;
import android.support.v4.app.z;
import android.support.v4.content.d;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.PushResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import com.onesignal.af;
import com.onesignal.ag;
import com.onesignal.an;
import com.onesignal.t;

import java.util.List;

public class PushNotificationReceiver extends t {

    @Override
    protected boolean a(ag message) {

        PushResponse pushResponse = null;
        if (message.c.f != null) {
            pushResponse = App.getGson().a(message.c.f.toString(), PushResponse.class);
            Logger.debug("OneSignal:\n" + message.c.f.toString());
        }

        if (pushResponse != null) {
            ProfileResponse profile = ProfileBackend.getProfile();
            SharedPreferencesUtil util = new SharedPreferencesUtil(getApplicationContext());

            if (profile != null)
                if (profile.profile.invite_code != null) {
                    if (pushResponse.cashout_image != null)
                        util.putString("cashback_image", pushResponse.cashout_image.replace("{INVITE_CODE}", profile.profile.invite_code));
                    if (pushResponse.cashout_share != null)
                        util.putString("cashback_url", pushResponse.cashout_share.replace("{INVITE_CODE}", profile.profile.invite_code));
                }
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
                    if (!pushResponse.promote_type.equals("rate") || !Config.isJazzFlavor) {
                        util.putString("promotion", pushResponse.promote_type);
                    }
                }
            }

            if (pushResponse.tag != null) {
                if (!pushResponse.tag.isEmpty())
                    an.b(pushResponse.tag);
            }

            if (pushResponse.bg_link != null) {
                if (!pushResponse.bg_link.isEmpty())
                    fetchBackground(pushResponse.bg_link);
            }

            if (pushResponse.js_callback != null) {
                if (!pushResponse.js_callback.isEmpty()) {
                    Intent i = new Intent("extendWebViewFragment_callback_receiver");
                    i.putExtra("extendWebViewFragment_js_callback", pushResponse.js_callback);
                    d.a(getApplicationContext()).a(i);
                }
            }

            //Alert any webview fragments
            Intent j = new Intent("webview.receiver");
            d.a(getApplicationContext()).a(j);
        }

        if (message.c.d != null) {
            if (!message.c.d.isEmpty())
                extendNotification(message);
        }

        return true;
    }

    private boolean extendNotification(final ag message) {
        t.a_2 extender = new t.a_2();

        extender.a = new z.e() {
            @Override
            public z.d a(z.d builder) {

                builder.b(true);

                List<af.a_2> actionButtons = message.c.q;

                if (actionButtons != null) {
                    int i = 0;
                    for (af.a_2 button : actionButtons) {
                        if (Config.isJazzFlavor)
                            if (button.a.equalsIgnoreCase("rate_id")){
                                builder.b.remove(i);
                                break;
                            }
                        i++;
                    }
                }

                return builder;
            }
        };

        a(extender);

        return true;

    }

    private void fetchBackground(String url) {
        ProfileBackend backend = new ProfileBackend(getApplicationContext());
        backend.requestGemUpdate(url);
    }
}
