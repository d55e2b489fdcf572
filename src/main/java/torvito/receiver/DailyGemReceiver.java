/*
 * Posts a local notification when this broadcast arrives: a localized title and content with fixed
 * symbols attached, and a tap that opens ProfileActivity on its offer page.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.ProfileActivity;
import torvito.common.CustomNotification;
import moo.locker.util.AppResources;

import com.moolocker.R;

public class DailyGemReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Init runs before both getString calls below, so keep it first if the string lookups
        // move.
        AppResources.init(context);

        String title = "\uD83C\uDF08 " + AppResources.getString(R.string.daily_gem_title_notification);
        String message = AppResources.getString(R.string.daily_gem_content_notification) + " \uD83C\uDFC3\uD83C\uDF81";

        Intent i = new Intent(context, ProfileActivity.class);
        // The page extra picks which section ProfileActivity shows; the other receivers use the
        // same key with faq, video and push-supplied values.
        i.putExtra("page", "offer");

        CustomNotification.showNotification(context, "DailyGemReceiver", title, message, i);
    }

}
