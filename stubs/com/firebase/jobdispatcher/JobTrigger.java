// Replacement for Firebase JobDispatcher (not served): jobs are kept by tag and run on the main looper at the end of
// their execution window, once the network constraint holds, by starting the JobService with an Intent.
package com.firebase.jobdispatcher;

public class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
