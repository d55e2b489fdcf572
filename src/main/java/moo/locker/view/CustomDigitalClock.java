/*
 * Shows the current time as text and redraws it once per second while the view is attached to a
 * window. The timeFormat attribute picks one field: "minute", "hour" or "marker", with case
 * ignored. Any other value gives the hours:minutes pattern, and updateFormat turns that choice
 * into the pattern stored in format. Attaching starts a tick that reposts itself on a new Handler,
 * and detaching sets detached, which ends the loop at the next tick. A settings observer re-runs
 * updateFormat whenever anything under the system settings URI changes.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import common.R;

import java.util.Calendar;

public class CustomDigitalClock extends AppCompatTextView {
    private final String hourKey = "hour";
    private final String minuteKey = "minute";
    private final String markerKey = "marker";

    Calendar calendar;
    /**
     * Null unless the XML attribute is set; the one-argument constructor leaves it null, so the
     * default pattern applies.
     */
    private String timeFormat = null;
    String format;
    private SettingsObserver settingsObserver;
    private Handler tickHandler;
    private Runnable tickRunnable;
    private boolean detached = false;

    public CustomDigitalClock(Context context) {
        super(context);
        initialize(context);
    }

    public CustomDigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomDigitalClock, 0, 0);
        try {
            timeFormat = typedArray.getString(R.styleable.CustomDigitalClock_timeFormat);
        } finally {
            typedArray.recycle();
        }
        initialize(context);
    }

    private void initialize(Context context) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        // Observes all of Settings.System including descendants, and each change calls
        // updateFormat via a Handler on the constructing thread's looper.
        settingsObserver = new SettingsObserver();
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
        updateFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();
        tickHandler = new Handler();
        tickRunnable = new Runnable() {
            public void run() {
                if (detached) {
                    // Stop ticking once the view is detached from the window.
                    return;
                }
                calendar.setTimeInMillis(System.currentTimeMillis());
                CustomDigitalClock.this.setText(DateFormat.format(format, calendar));
                invalidate();

                long now = SystemClock.uptimeMillis();
                // Aligns the next tick to the next whole second of uptime: now = 12345 gives 12345
                // + 655 = 13000, and at exactly 13000 it waits a full 1000.
                long next = now + (1000 - now % 1000);
                tickHandler.postAtTime(tickRunnable, next);
            }
        };
        // The first run draws the time at once and schedules every following tick.
        tickRunnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
    }

    private boolean get24HourMode() {
        return DateFormat.is24HourFormat(getContext());
    }

    private void updateFormat() {
        // equalsIgnoreCase returns false for a null timeFormat, so null falls through to the
        // default pattern.
        if (minuteKey.equalsIgnoreCase(timeFormat)) {
            format = "mm";
        } else if (hourKey.equalsIgnoreCase(timeFormat)) {
            format = "kk";
        } else if (markerKey.equalsIgnoreCase(timeFormat)) {
            format = "aa";
        } else {
            format = "HH:mm";
        }
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
        }
    }
}
