/*
 * Refills the video watch allowance when its reset alarm fires, then posts a notification that
 * leads to the video page. The work runs on a Handler one second after the broadcast arrives.
 * Unless the intent says video_notified, it compares video_set_reset_time, in seconds, against the
 * current time. Once that time has passed, it sets viedo_watched_left to the cached notice's video
 * limit, or to 40, and clears the reset time.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import torvito.activity.ProfileActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.CustomNotification;
import torvito.core.Logger;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

public class ResetVideoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent receivedIntent) {
        final SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);

        // run the check after a 1 sec delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("ResetVideoReceiver:onReceive:"+receivedIntent.getBooleanExtra("video_notified",false));
                if(receivedIntent.getBooleanExtra("video_notified",false)==false) {
                    // stop if the reset time has not been reached yet.
                    if (prefs.getInt("video_set_reset_time", 0) > Utils.currentUnixTime() )
                        return;


                    NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
                    int videoWatchLimit = 40;
                    if (noticeResponse != null) {
                        // A missing notice or a non-positive limit keeps the default of 40.
                        if (noticeResponse.video.limit > 0) {
                            videoWatchLimit = noticeResponse.video.limit;
                        }
                    }
                    // This runs only when a reset was scheduled and its time has passed. With 5000
                    // stored and the time now at 5200, the allowance is refilled and the key
                    // removed; with nothing stored, nothing changes.
                    if (prefs.getInt("video_set_reset_time", 0) > 0) {// already scheduled reset
                        prefs.putInt("viedo_watched_left", videoWatchLimit);
                        Logger.debug("ResetVideoReceiver:removed");
                        prefs.remove("video_set_reset_time");
                    }
                }

                // Every path except the early return reaches this point, so the notification is
                // shown even when video_notified is true or no reset was scheduled.
                AppResources.init(context);

                String title = "\uD83D\uDEA8 " + AppResources.getString(R.string.video_limit_reset_title);
                String message = AppResources.getString(R.string.video_limit_reset_content) + "\uD83C\uDFAC\uD83D\uDC8E";

                Intent i = new Intent(context, ProfileActivity.class);
                i.putExtra("page", "video");

                CustomNotification.showNotification(context, "resetLimit", title, message, i);
            }
        }, 1000);
    }
}
