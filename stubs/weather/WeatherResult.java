// Replacement for the weather library copied into this package, whose weather service can't be had here.
// Read from the weather URL's JSON {"code": int, "temperature": number, "text": string, "city": string}; Gson-serialisable.
package weather;

public class WeatherResult {
    private int code;
    private double temperature;
    private String text;
    private String city;

    public int getCode() {
        return code;
    }

    public double getTemperature() {
        return temperature;
    }
}
