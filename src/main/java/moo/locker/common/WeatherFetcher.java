/*
 * Starts location-based weather tracking as soon as it is built, caches each weather result as
 * JSON with a seconds timestamp in default shared preferences, and forwards it with a derived icon
 * code to the callback. Failures are only logged. Calling release detaches the listener and
 * callback, after which late results are ignored.
 */
package moo.locker.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import moo.locker.core.AppConfig;
import moo.locker.core.Logger;
import moo.locker.util.AppUtils;

import weather.LocationListener;
import weather.LocationTracker;
import weather.WeatherListener;
import weather.WeatherResult;

public class WeatherFetcher implements WeatherListener, LocationListener {
    private Context appContext;
    private WeatherCallback callback;
    private SharedPreferences prefs;
    private LocationTracker locator;

    public WeatherFetcher(Context appCtx, WeatherCallback callback) {
        // The application context is kept rather than the caller's, so an Activity is not held for
        // the tracker's lifetime.
        appContext = appCtx.getApplicationContext();
        this.callback = callback;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        // Unit, mode and listener are all configured before start, which receives this object as
        // the location listener.
        locator = LocationTracker.create(5000, 5000, true);
        locator.setWeatherListener(this);
        locator.setEnabled(true);
        locator.setUnit(LocationTracker.TemperatureUnit.CELSIUS);
        locator.setLocationMode(LocationTracker.LocationMode.GPS);

        locator.start(appContext, this);
    }

    /**
     * The tracker is not stopped here. Only its weather listener, the callback and the context are
     * dropped.
     */
    public void release() {
        locator.setWeatherListener(null);
        callback = null;
        appContext = null;
    }

    @Override
    public void onWeatherInfo(WeatherResult result) {
        // Results arriving after release are dropped.
        if (callback == null) {
            return;
        }

        if (result != null) {
            String code = toIconCode(result.getCode());

            String val = AppConfig.jsonSerializer().toJson(result);
            if (prefs != null) {
                // The cache is written before the callback runs, so "weather_response" and
                // "weather_timestamp" in seconds are already saved when the callback reads them.
                prefs.edit().putString("weather_response", val).putInt("weather_timestamp", AppUtils.currentTimeSeconds()).apply();
                callback.onWeatherReady(result, code);
            }
        }
    }

    @Override
    public void onFailConnection(Exception e) {
        Logger.logWeather("Weather onFailConnection, e=" + e.getMessage());
    }

    @Override
    public void onFailParsing(Exception e) {
        Logger.logWeather("Weather onFailParsing, e=" + e.getMessage());
    }

    @Override
    public void onFailFindLocation(Exception e) {
        Logger.logWeather("Weather onFailFindLocation, e=" + e.getMessage());
    }

    // Maps a weather condition code to an icon code.
    private String toIconCode(int code) {
        // Several codes share one result, for example 0, 1, 2, 23 and 24 all give "0", and 31
        // gives "3".
        switch (code) {
            case 0:
            case 1:
            case 2:
                return "0";
            case 3:
            case 4:
            case 45:
            case 47:
                return "9";
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 25:
            case 41:
            case 42:
            case 43:
            case 46:
                return "a";
            case 11:
            case 12:
            case 40:
                return "7";
            case 19:
            case 20:
            case 21:
            case 22:
                return "b";
            case 23:
            case 24:
                return "0";
            case 26:
            case 27:
            case 28:
                return "5";
            case 29:
            case 44:
                return "4";
            case 30:
                return "2";
            case 31:
            case 33:
                return "3";
            case 32:
            case 34:
            case 36:
                return "1";
            case 35:
                return "6";
            case 37:
            case 38:
            case 39:
                return "8";
        }

        // Any code not listed falls through to this text, which callers receive in place of an
        // icon code.
        return "Not Available";
    }

    /**
     * Called only after the result has been cached in preferences.
     */
    public interface WeatherCallback {
        public void onWeatherReady(WeatherResult result, String iconCode);
    }
}
