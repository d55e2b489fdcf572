/*
 * Picasso downloader that opens each image connection in the usual way and then sets the Cookie
 * header from Http.getCookieHeader, so image requests carry the app's HTTP cookies.
 */
package torvito.common;

import android.content.Context;
import android.net.Uri;

import torvito.core.Http;

import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CookieImageDownloader extends UrlConnectionDownloader {
    public CookieImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);
        connection.setRequestProperty("Cookie", Http.getCookieHeader());
        return connection;
    }
}
