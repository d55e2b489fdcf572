// Replacement for Firebase JobDispatcher (not served): jobs are kept by tag and run on the main looper at the end of
// their execution window, once the network constraint holds, by starting the JobService with an Intent.
// The service is started with the job's tag; onStartJob runs on the main thread. When onStartJob returns false or
// jobFinished is called, the job is done (rescheduled after 30 s if asked) and the service stops once no job is active.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {
    private final Set<String> active = Collections.synchronizedSet(new HashSet<String>());

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
        if (tag == null) {
            if (active.isEmpty()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        JobParameters params;
        synchronized (GooglePlayDriver.started) {
            params = GooglePlayDriver.started.get(tag);
        }
        if (params == null) {
            params = new JobParameters() {
                @Override
                public String getTag() {
                    return tag;
                }
            };
        }
        active.add(tag);
        if (!onStartJob(params)) {
            jobFinished(params, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Job done;
        synchronized (GooglePlayDriver.started) {
            done = GooglePlayDriver.started.remove(job.getTag());
        }
        if (needsReschedule && done != null) {
            GooglePlayDriver.schedule(done, 30000);
        }
        synchronized (active) {
            if (active.remove(job.getTag()) && active.isEmpty()) {
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
