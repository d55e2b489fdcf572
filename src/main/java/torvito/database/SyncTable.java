package torvito.database;

import com.orm.SugarRecord;

/**
 * Install-tracking row of one offer app. Status: 1 clicked, 2 installed, 3 uninstalled,
 * 4 pending, 5 opened, 6 completed, 7 skipped.
 */
public class SyncTable extends SugarRecord {

    private String adId;

    private String appId;

    private String json;

    private int status;

    private int timestamp;

    private int openedTimestamp;

    public static String getStatusDescription(int status) {
        switch (status) {
            case 1: return "CLICKED";
            case 2: return "INSTALLED";
            case 3: return "UNINSTALLED";
            case 4: return "PENDING";
            case 5: return "OPENED";
            case 6: return "COMPLETED";
            case 7: return "SKIPPED";
            default: return String.valueOf(status);
        }
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getOpenedTimestamp() {
        return openedTimestamp;
    }

    public void setOpenedTimestamp(int openedTimestamp) {
        this.openedTimestamp = openedTimestamp;
    }
}
