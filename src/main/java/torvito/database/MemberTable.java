/*
 * Sugar ORM record that pairs a device id with an integer mid; both columns are declared unique,
 * so neither value can repeat across rows.
 */
package torvito.database;

import com.orm.dsl.Unique;
import com.orm.SugarRecord;

public class MemberTable extends SugarRecord {

    @Unique
    private String deviceId;

    @Unique
    private int mid;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }
}
