package torvito.service;

import android.app.IntentService;
import android.content.Intent;

import torvito.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fires one background HEAD request to the offer's raw tracking URL (extra "tracking_url"), so the
 * click is counted even when the page is opened elsewhere. Redirects are followed; the answer is
 * only logged.
 */
public class HeadRequestService extends IntentService {

    public HeadRequestService() {
        super("HeadRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String trackingUrl = intent != null ? intent.getStringExtra("tracking_url") : null;
        if (trackingUrl == null || trackingUrl.isEmpty()) {
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(trackingUrl).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            Logger.debug("HeadRequestService " + connection.getResponseCode() + " " + trackingUrl);
        } catch (IOException e) {
            Logger.debug("HeadRequestService failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
