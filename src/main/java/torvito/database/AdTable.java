package torvito.database;

import com.orm.SugarRecord;

/**
 * Cached ad rows: the ad id and its JSON.
 */
public class AdTable extends SugarRecord {

    private String adId;

    private String json;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
