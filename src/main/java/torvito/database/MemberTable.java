package torvito.database;

import com.b.a.f;
import com.b.e;

/**
 * Pairs a device id with mid. With no constructor declared, fields start as null and 0.
 */
public class MemberTable extends e {

    @f
    private String deviceId;

    @f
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
