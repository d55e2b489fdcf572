package torvito.backend.model;

/**
 * Holds an enabled flag with app usage and install times as public fields.
 */
public class AppUsageResponse {
    public boolean enabled;
    public long appUsageTime;
    public long appInstalledTime;
}
