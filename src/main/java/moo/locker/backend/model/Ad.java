package moo.locker.backend.model;

/**
 * One offer; field names are the JSON keys, the same as torvito.backend.model.Ad, which parses the
 * "lockscreen_ad" extra this one is written to.
 */
public class Ad {

	public String ad_id, app_id, pid, uniqid, title, icon, coin, tracking_link, campaign_name, country_name, gem_url;

	public int coins, timestamp, day_left, day_total, retention_coin, retention_d7_coin, retention_day_total, retention_gem;

	public Integer gems;

	public boolean opened, postback, retention, retention_active, unqualified, low_performance, double_bonus;
}
