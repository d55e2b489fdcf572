package torvito.database;

import com.orm.SugarRecord;

/**
 * Single row (id 1) holding the last profile JSON and its uid.
 */
public class ProfileTable extends SugarRecord {

    private int uid;

    private String json;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
