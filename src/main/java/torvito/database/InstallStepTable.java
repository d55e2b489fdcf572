/*
 * Stores one install step as a Sugar ORM record with a unique id, a JSON payload and an integer
 * timestamp. A record is built either through the three-argument constructor or through the empty
 * constructor followed by the setters.
 */
package torvito.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class InstallStepTable extends SugarRecord {

    /**
     * Marked unique, so the table holds at most one row for each id.
     */
    @Unique
    private String uniqueId;

    private String json;

    private int timeStamp;

    public InstallStepTable(String uniqueId, String json, int timestamp) {
        this.uniqueId = uniqueId;
        this.json = json;
        this.timeStamp = timestamp;
    }
    /**
     * Left empty for the ORM, which creates instances when it loads rows and then fills in their
     * fields.
     */
    public InstallStepTable() {}

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }
}
