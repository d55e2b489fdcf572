// Replacement for Firebase JobDispatcher (not served): jobs are kept by tag and run on the main looper at the end of
// their execution window, once the network constraint holds, by starting the JobService with an Intent.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.schedule(job);
    }

    public int cancelAll() {
        return driver.cancelAll();
    }
}
