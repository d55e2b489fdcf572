package moo.locker.service;

import android.app.IntentService;
import android.content.Intent;

import moo.locker.backend.SearchBackend;
import moo.locker.core.AppConfig;

/** Logs an installed app opened from the lock-screen search. */
public class LogSearchService extends IntentService {

    public LogSearchService() {
        super("LogSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AppConfig.init(this);
        new SearchBackend(getApplicationContext()).logInstalledApp(
                intent.getStringExtra("installed_app_title"), intent.getStringExtra("installed_app_id"));
    }
}
