/*
 * Sends screen views, events and non-fatal exceptions to Google Analytics trackers, and lazily
 * builds one Facebook app events logger. init must run first, and App.onCreate calls it; before
 * that, every track method returns without sending anything. Hits for the main tracker are also
 * sent to a debug tracker when one exists. Secondary events and exceptions go only to the
 * secondary tracker. Every send is wrapped in a catch that drops the exception, so tracking calls
 * do not throw into their callers.
 */
package torvito.core;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Analytics utility that sends screens, events and exceptions to Google Analytics
 * and provides the Facebook app events logger.
 */
public class Analytics {

    /**
     * Non-null once init has run; init checks it so that a second call returns without building
     * new trackers.
     */
    private static GoogleAnalytics analyticsInstance;
    private static Tracker appTracker;
    /**
     * Built on every init and, unlike the other trackers, has automatic exception reporting turned
     * on.
     */
    private static Tracker secondaryTracker;
    /**
     * Stays null unless Config.isJazzFlavor, so each send path checks it before use.
     */
    private static Tracker debugTracker;
	private static AppEventsLogger facebookLogger;

    public static void init(Context context) {
        if (analyticsInstance != null) {
            return;
        }
        analyticsInstance = GoogleAnalytics.getInstance(context);
        appTracker = analyticsInstance.newTracker(Config.analyticsTrackingId);
        appTracker.enableAutoActivityTracking(false);
        appTracker.enableExceptionReporting(false);

        if (Config.isJazzFlavor) {
            debugTracker = analyticsInstance.newTracker(Config.getDebugAnalyticsId());
            debugTracker.enableAutoActivityTracking(false);
            debugTracker.enableExceptionReporting(false);
        }

        secondaryTracker = analyticsInstance.newTracker("YOUR_UPLOADHUB_GA_TRACKING_ID");
        secondaryTracker.enableExceptionReporting(true);
        secondaryTracker.enableAutoActivityTracking(false);
    }

    public static synchronized void trackScreen(String name) {
        trackScreenWithParams(name, null);
    }

    /**
     * Appends params to the screen name as a query string in the map's insertion order, adding
     * keys and values as they are, without encoding. For example, name "home" with entries a=1
     * then b=2 becomes "home?a=1&b=2". A null or empty map leaves the name unchanged, because
     * first stays true. The method is synchronized because the screen name is set on the tracker
     * and then read by the separate send call.
     */
    public static synchronized void trackScreenWithParams(String name, LinkedHashMap<String, String> params) {
        if (appTracker == null) {
            return;
        }
        if (params != null) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!first) {
                    sb.append("&");
                }
                first = false;
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            if (!first) {
                name += "?" + sb.toString();
            }
        }

        Logger.log("screenName = " + name);
        appTracker.setScreenName(name);
        if (debugTracker != null) {
            debugTracker.setScreenName(name);
        }
        // One built hit map goes to both trackers, and each uses the screen name set just above.
        Map<String, String> screenViewBuilder = new HitBuilders.ScreenViewBuilder().build();
        try {
            appTracker.send(screenViewBuilder);
            if (debugTracker != null) {
                debugTracker.send(screenViewBuilder);
            }
        } catch (Exception e) { }
    }

    public static void trackEvent(String category, String action, String label) {
        if (appTracker == null) {
            return;
        }
        // The value is fixed at 0, so events carry only category, action and label.
        Map<String, String> eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(0L).build();
        try {
            appTracker.send(eventBuilder);
            if (debugTracker != null) {
                debugTracker.send(eventBuilder);
            }
        } catch (Exception e) { }
    }

    public static void trackSecondaryEvent(String category, String action, String label) {
        if (secondaryTracker == null) {
            return;
        }
        Map<String, String> eventBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(0L).build();
        try {
            secondaryTracker.send(eventBuilder);
        } catch (Exception e) { }
    }

    public static void logException(Exception exception) {
        if (secondaryTracker == null) {
            return;
        }
        try {
            // StandardExceptionParser builds the description from the current thread's name and
            // the exception, and the hit is always marked non-fatal.
            Map<String, String> exceptionBuilder = new HitBuilders.ExceptionBuilder()
                    .setDescription(new StandardExceptionParser(App.getInstance(), null).getDescription(Thread.currentThread().getName(), exception))
                    .setFatal(false).build();
            secondaryTracker.send(exceptionBuilder);
        } catch (Exception e) { }
    }

	/**
	 * Created on the first call with Config.getFacebookAppId and the App instance as context, then
	 * reused; App.onCreate must have run.
	 */
	public static AppEventsLogger getFacebookLogger() {
		if (facebookLogger == null) {
            facebookLogger = AppEventsLogger.newLogger(App.getInstance(), Config.getFacebookAppId());
        }
        return facebookLogger;
	}

}
