package moo.locker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.common.AppExecutors;
import moo.locker.core.AppConfig;

/** Weekly alarm / "searchdb.receiver": reloads the search suggestion list into the search table. */
public class SearchDBReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        AppConfig.init(context);
        final PendingResult result = goAsync();
        AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SearchBackend backend = new SearchBackend(context.getApplicationContext());
                    backend.saveSearches(backend.loadSearches());
                } finally {
                    result.finish();
                }
            }
        });
    }
}
