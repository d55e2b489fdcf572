// Replacement for the weather library copied into this package, whose weather service can't be had here.
package weather;

public interface WeatherListener {
    void onWeatherInfo(WeatherResult result);

    void onFailConnection(Exception e);

    void onFailParsing(Exception e);
}
