/*
 * Gathers app-wide settings as public fields with no logic. They cover shutdown and upgrade flags,
 * allow switches, delays and intervals, priority and id lists, and a block of AdItem entries.
 */
package torvito.backend.model;

public class NoticeResponse {
    public boolean shutdown;
    public boolean in_store;
    public String app;
    public String version;
    public boolean force_upgrade;

    public String upgrade;
    public String update;
    public String migrate;

    public boolean allow_emulator;
    public boolean allow_invite;

    /**
     * The delay and interval ints are 0 when not set, as Java defaults for primitives.
     */
    public int coin_delay;
    public int retention_coin_delay;

    public String app_key;
    public String requested_with;
    public boolean webview_app_click;
    /**
     * Array fields such as uninstall stay null, not empty, when not set.
     */
    public String[] uninstall;

    public FailPostbackGem fail_postback_gem;
    public boolean is_staff;
    public boolean is_police;
    public boolean allow_vpn;
    public boolean allow_fb_ads;
    public boolean allow_root;
    public boolean allow_avocarrot;
    public boolean allow_lockscreen_app_priority;
    public int lockscreen_app_priority;
    public String[] lockscreen_ad_priority;
    public String[] lockscreen_priority;
    public LuckyDrawBonusGem lucky_draw_bonus_gem;
    public boolean allow_daily_gem;
    public boolean allow_gambling_ads;
    public int moo_exchange;
    public String[] moocash_id;
    public String[] moobucks_id;
    public int fb_interval;
    public int bg_click_duration;
    public int bg_click_min;
    public int bg_click_max;
    /**
     * force_migrate is the only boxed Boolean, so it stays null when not set, unlike the primitive
     * flags, which default to false.
     */
    public Boolean force_migrate;

    public int passive_video_interval;


    public AdItem video;
    public AdItem fb;
    public AdItem gig;
    public AdItem cashback;
    public AdItem torvito;
    public AdItem mopub_video;
    public AdItem aerserv_video;
    public AdItem adcolony_video;
    public AdItem supersonic_video;
    public AdItem peanutlab;
    public AdItem leadbolt_video;
    public AdItem fyber_video;
    public AdItem hyprmx_video;
    public AdItem trialpay;
    public AdItem adscendmedia;
    public AdItem code;

}
