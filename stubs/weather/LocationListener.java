// Replacement for the weather library copied into this package, whose weather service can't be had here.
package weather;

public interface LocationListener {
    void onFailFindLocation(Exception e);
}
