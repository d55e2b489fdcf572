package torvito.common;

import android.content.Context;
import android.net.Uri;

import torvito.core.Http;

import com.c.a.ad;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CookieImageDownloader extends ad {
    public CookieImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection a(Uri uri) throws IOException {
        HttpURLConnection connection = super.a(uri);
        connection.setRequestProperty("Cookie", Http.getCookieHeader());
        return connection;
    }
}
