package moo.locker.core;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

import moo.locker.ScreenLockManager;

/** Google Analytics of the lockscreen module; the tracking id comes from ScreenLockManager.setGaId. */
public class Analytics {
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    private static String gaId;

    public static synchronized void init(Context context) {
        if (analytics == null) analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        if (gaId == null) gaId = ScreenLockManager.getGaId(context.getApplicationContext());
    }

    public synchronized void setGaId(String id) {
        gaId = id;
        tracker = null;
    }

    private static synchronized Tracker tracker() {
        if (tracker == null && analytics != null && gaId != null && !gaId.isEmpty()) {
            tracker = analytics.newTracker(gaId);
            tracker.enableAutoActivityTracking(false);
        }
        return tracker;
    }

    public static void trackScreen(String name) {
        trackEvent(name, null);
    }

    /** Sends a screen view; params are appended to the name as a query string, e.g. "Home?page=2". */
    public static void trackEvent(String name, LinkedHashMap<String, String> params) {
        Tracker t = tracker();
        if (t == null) return;
        if (params != null && !params.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet())
                sb.append(sb.length() == 0 ? "?" : "&").append(e.getKey()).append("=").append(e.getValue());
            name += sb;
        }
        Logger.log("screenName = " + name);
        t.setScreenName(name);
        try {
            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) { }
    }

    public static void logEvent(String category, String action, String label) {
        Tracker t = tracker();
        if (t == null) return;
        try {
            t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(0L).build());
        } catch (Exception e) { }
    }
}
