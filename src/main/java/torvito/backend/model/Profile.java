package torvito.backend.model;

/**
 * The member profile. coin and gems are US-formatted numbers; current_vpn_click and max_vpn_click
 * arrive encrypted.
 */
public class Profile {
    public int uid;
    public String coin;
    public String gems;
    public String u_mail;
    public String u_name;
    public String u_currency;
    public String last_cashout;
    public String lifetime_earned;
    public String invite_code;
    public String invite_url;
    public String charge_credits;
    public String claim_gem;
    public String geo;
    public String sid;
    public String joined;
    public String default_referrer_coin;
    public String current_vpn_click;
    public String max_vpn_click;
    public String last_free_gem;
    public boolean is_vip;
    public boolean intercom;
    public Integer enable_referral_sdk;
    public int gem_reset_duration;
    public int next_vpn_click_reset;
    public int postback_gem;
    public int referral_gem;
    public int referral_gem_steps;
    public int videos_gem;
    public int videos_watched;
    public Stats stats;
    public Quest quest;
    public DoubleBonusDialog double_bonus_dialog;

    public static class Stats {
        public int click;
        public int impression;
        public int installs;
    }

    public static class Quest {
        public int achievePercentage;
        public String content;
        public int quest_end_time;
    }

    public static class DoubleBonusDialog {
        public boolean available;
        public int countdown;
        public int max_coin;
        public String start_link;
    }
}
