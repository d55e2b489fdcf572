// Replacement for Firebase JobDispatcher (not served): jobs are kept by tag and run on the main looper at the end of
// their execution window, once the network constraint holds, by starting the JobService with an Intent.
// A pending job with the same tag is replaced only when the new job says setReplaceCurrent(true); otherwise the new
// one is dropped. Network constraints (1 unmetered, 2 any network) are checked through ConnectivityManager; while
// unmet, the check is repeated every 30 s.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver implements Driver {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    private static Handler handler;
    private static final Map<String, Runnable> pending = new HashMap<>();
    /** Jobs handed to their service, by tag, so that JobService can find and reschedule them. */
    static final Map<String, Job> started = new HashMap<>();
    static Context appContext;

    public GooglePlayDriver(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void schedule(Job job) {
        schedule(job, job.trigger.windowEnd * 1000L);
    }

    static void schedule(final Job job, long delayMs) {
        synchronized (pending) {
            Runnable old = pending.get(job.tag);
            if (old != null && handler().hasMessages(0, old)) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler().removeCallbacks(old);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (pending) {
                        if (pending.get(job.tag) != this) {
                            return;
                        }
                        if (!constraintsMet(job)) {
                            post(this, 30000);
                            return;
                        }
                        pending.remove(job.tag);
                        started.put(job.tag, job);
                    }
                    appContext.startService(new Intent(appContext, job.service).putExtra(EXTRA_TAG, job.tag));
                }
            };
            pending.put(job.tag, run);
            post(run, delayMs);
        }
    }

    /** Posts r as a message whose obj is r, so that hasMessages(0, r) tells whether it is still queued. */
    private static void post(Runnable r, long delayMs) {
        Message m = Message.obtain(handler(), r);
        m.obj = r;
        handler().sendMessageDelayed(m, delayMs);
    }

    private static Handler handler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static boolean constraintsMet(Job job) {
        for (int c : job.constraints) {
            if (c == 1 || c == 2) {
                ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info == null || !info.isConnected() || (c == 1 && cm.isActiveNetworkMetered())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int cancelAll() {
        synchronized (pending) {
            for (Runnable r : pending.values()) {
                handler().removeCallbacks(r);
            }
            pending.clear();
        }
        return 0;
    }
}
