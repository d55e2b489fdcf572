package torvito.service;

import torvito.backend.InstalledBackend;
import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.core.Error;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.List;

/**
 * Job "sync_service": sends the install states queued in SyncTable to the server, off the main
 * thread. Status 2 (installed) posts the new install and moves the row to 4 (pending); 3
 * (uninstalled) posts the removal and drops the row; 5 (opened) posts the open once per queued
 * open, remembered in openedTimestamp; 7 (skipped) posts the skip and drops the row. The job is
 * rescheduled when a post could not reach the server.
 */
public class SyncService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                jobFinished(job, syncRows());
            }
        }, "SyncService").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return true;
    }

    /**
     * Returns true when a post failed for lack of network, so the job should run again.
     */
    private static boolean syncRows() {
        boolean retry = false;
        List<SyncTable> rows = SyncTable.find(SyncTable.class, "status IN (?,?,?,?)", "2", "3", "5", "7");
        for (SyncTable row : rows) {
            int status = row.getStatus();
            if (status == 5 && row.getOpenedTimestamp() >= row.getTimestamp()) {
                continue;
            }
            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            if (ad == null) {
                continue;
            }

            Result result;
            if (status == 2) {
                result = InstalledBackend.postNewInstalledApp(ad, row.getTimestamp());
            } else if (status == 3) {
                result = InstalledBackend.postUninstalledApp(ad);
            } else if (status == 5) {
                result = InstalledBackend.postOpenedApp(ad, row.getTimestamp());
            } else {
                result = InstalledBackend.postSkippedApp(ad, row.getTimestamp());
            }
            Logger.log("SyncService appId=" + row.getAppId() + ", status=" + SyncTable.getStatusDescription(status)
                    + ", success=" + result.isSuccess());

            if (result.isSuccess()) {
                if (status == 2) {
                    row.setStatus(4);
                    row.save();
                } else if (status == 5) {
                    row.setOpenedTimestamp(row.getTimestamp());
                    row.save();
                } else {
                    row.delete();
                }
            } else if (result.getError() == Error.OFFLINE || result.getError() == Error.NETWORK) {
                retry = true;
            }
        }
        return retry;
    }
}
