/*
 * Plain holder of configuration values with no logic of its own: click timing bounds, role flags,
 * a coin delay, priority and id lists, one AdItem per offer source, and version, upgrade and
 * migration fields.
 */
package moo.locker.backend.model;

public class NoticeResponse {

	public int bg_click_duration;

	public int bg_click_min;

	public int bg_click_max;

	public boolean is_staff, is_police;

	public int coin_delay;

	public String[] lockscreen_priority, uninstall, moocash_id, moobucks_id, lockscreen_ad_priority;

	public int lockscreen_app_priority;

	public boolean allow_lockscreen_app_priority;

	public boolean webview_app_click;

	public boolean allow_invite;

	public boolean shutdown;

	public AdItem code, torvito, trialpay, leadbolt_video, video, mopub_video, aerserv_video, cashback, supersonic_video, fb,
			fyber_video, peanutlab, adcolony_video, gig, adscendmedia;

	public String version, app_key, upgrade, app, update, migrate;

	public boolean in_store;

	/**
	 * Boxed, unlike force_upgrade, so it can be null when unset, which is distinct from false.
	 */
	public Boolean force_migrate;

	public boolean force_upgrade;
}
