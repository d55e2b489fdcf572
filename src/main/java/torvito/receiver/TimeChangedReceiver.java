/*
 * After the system clock is set, moves a pending video-limit reset to one full interval from the
 * new current time. It cancels the ResetVideoReceiver alarm. Only if video_set_reset_time is set
 * does it store a new reset time in seconds and rearm the alarm.
 */
package torvito.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import torvito.activity.PassiveVideoActivity;
import torvito.core.Logger;
import torvito.util.SharedPreferencesUtil;

import java.util.Calendar;

public class TimeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            //to handle if the alarm was updated before the time has been changed, need to cancel the alarm.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, ResetVideoReceiver.class);
            i.putExtra("video_notified", false);
            // Cancellation matches on request code 333333 and the target receiver, not on extras,
            // so the code and target must stay in step with wherever this alarm is armed.
            PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 333333, i, 0);
            am.cancel(cancelIntent);

            SharedPreferencesUtil prefs = new SharedPreferencesUtil(context);
            Logger.debug("TimeChangedReceiver:onReceive:ResetVideo:" + prefs.getInt( "video_set_reset_time",0));
            //if a reset is scheduled
            if(prefs.getInt("video_set_reset_time",0)>0){
                //schedule the reset again from the new time.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.SECOND, PassiveVideoActivity.resetIntervalSeconds);
                // With the time now at 5000 s and an interval of 600 s, the stored time becomes
                // 5600, the same instant at which the alarm below fires.
                prefs.putInt("video_set_reset_time", (int) (cal.getTimeInMillis() / 1000));

                PendingIntent resetIntent = PendingIntent.getBroadcast(context, 333333, i, 0);
                // The rearmed alarm carries video_notified false, so ResetVideoReceiver takes its
                // refill path when it fires.
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), resetIntent);
            }


            return;
        }
    }
}
