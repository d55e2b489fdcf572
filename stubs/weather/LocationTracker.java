// Replacement for the weather library copied into this package, whose weather service can't be had here.
// start(): last known location of the GPS, then the network provider (none: LocationListener.onFailFindLocation);
// then GET <System property "weather.url">?lat=..&lon=..&unit=c|f off the main thread (no setting or an HTTP error:
// onFailConnection; bad JSON: onFailParsing). Results reach the WeatherListener on the main thread.
package weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class LocationTracker {
    public enum TemperatureUnit { CELSIUS, FAHRENHEIT }

    public enum LocationMode { GPS }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int connectTimeout;
    private final int socketTimeout;
    private final boolean debug;
    private volatile WeatherListener weatherListener;
    private boolean enabled = true;
    private TemperatureUnit unit = TemperatureUnit.CELSIUS;
    private LocationMode locationMode = LocationMode.GPS;

    private LocationTracker(int connectTimeout, int socketTimeout, boolean debug) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.debug = debug;
    }

    public static LocationTracker create(int connectTimeout, int socketTimeout, boolean debug) {
        return new LocationTracker(connectTimeout, socketTimeout, debug);
    }

    public void setWeatherListener(WeatherListener listener) {
        weatherListener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUnit(TemperatureUnit unit) {
        this.unit = unit;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    public void start(Context context, final LocationListener locationListener) {
        if (!enabled) {
            return;
        }
        Location location = null;
        Exception failure = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            failure = e;
        }
        if (location == null) {
            final Exception e = failure != null ? failure : new Exception("No location found");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null) {
                        locationListener.onFailFindLocation(e);
                    }
                }
            });
            return;
        }
        final String base = System.getProperty("weather.url");
        if (base == null || base.isEmpty()) {
            deliver(null, new IOException("weather.url not set"), false);
            return;
        }
        final String url = base + (base.contains("?") ? "&" : "?") + String.format(Locale.US, "lat=%f&lon=%f&unit=%s",
                location.getLatitude(), location.getLongitude(), unit == TemperatureUnit.FAHRENHEIT ? "f" : "c");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = get(url);
                } catch (IOException e) {
                    deliver(null, e, false);
                    return;
                }
                try {
                    WeatherResult result = new Gson().fromJson(body, WeatherResult.class);
                    if (result == null) {
                        throw new IllegalStateException("Empty weather response");
                    }
                    deliver(result, null, false);
                } catch (RuntimeException e) {
                    deliver(null, e, true);
                }
            }
        }, "weather").start();
    }

    private String get(String url) throws IOException {
        if (debug) {
            Log.d("LocationTracker", "GET " + url);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(socketTimeout);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private void deliver(final WeatherResult result, final Exception error, final boolean parsing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                WeatherListener l = weatherListener;
                if (l == null) {
                    return;
                }
                if (result != null) {
                    l.onWeatherInfo(result);
                } else if (parsing) {
                    l.onFailParsing(error);
                } else {
                    l.onFailConnection(error);
                }
            }
        });
    }
}
