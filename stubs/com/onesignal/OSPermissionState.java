// Stand-in for the OneSignal push SDK, whose push service can't be had here: it keeps the app's tags, subscription
// setting and opened-handler in memory; pushes come in through NotificationExtenderService (intent extra "json_payload").
// getEnabled: whether the system lets this app post notifications.
package com.onesignal;

public class OSPermissionState {
    private final boolean enabled;

    OSPermissionState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
