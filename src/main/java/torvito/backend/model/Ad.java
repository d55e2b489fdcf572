package torvito.backend.model;

/**
 * One offer. JSON keys are the field names; the lock-screen Ad uses the same keys.
 */
public class Ad {
    public String ad_id;
    public String app_id;
    public String pid;
    public String uniqid;
    public String title;
    public String icon;
    public String coin;
    public String tracking_link;
    public String campaign_name;
    public String country_name;
    public String gem_url;
    public int coins;
    public int timestamp;
    public int day_left;
    public int day_total;
    public int retention_coin;
    public int retention_d7_coin;
    public int retention_day_total;
    public int retention_gem;
    public Integer gems;
    public boolean opened;
    public boolean postback;
    public boolean retention;
    public boolean retention_active;
    public boolean unqualified;
    public boolean low_performance;
    public boolean double_bonus;
}
