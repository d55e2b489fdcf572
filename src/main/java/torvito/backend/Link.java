/*
 * Holds endpoint URLs, each chosen between a staging and a production host by
 * Config.useStagingServer. Most end in "?" or "&" so callers can append query pairs directly.
 * getNoticeUrl builds the notice URL at call time from the app flavor and version, and fetch
 * performs a plain GET.
 */
package torvito.backend;

import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Result;
import torvito.util.Utils;

public class Link {

    /**
     * These static initializers run once when the class loads, so later changes to
     * Config.useStagingServer do not change the stored URLs.
     */
    public static final String adsBaseUrl = Config.useStagingServer ?
            "https://www.staging.example/ads/?" : "https://www.ads.example/?";
    public static final String rewardsBaseUrl = Config.useStagingServer ?
            "https://www.staging.example/rewards/?" : "https://app.rewards.example/?";
    public static final String getAdUrl = Config.useStagingServer ?
            "https://www.staging.example/ads/?act=get_ad&" : "https://www.ads.example/get_ad/?";
	public static final String cashoutUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/cashout/?" : "https://app.rewards.example/cashout/?";
    public static final String profileUrl = Config.useStagingServer ?
            "https://www.staging.example/ads/?act=profile&" : "https://www.ads.example/profile/?";
    public static final String historyUrl = profileUrl + "ty=history&";
	public static final String rewardsProfileUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/profile/?" : "https://app.rewards.example/profile/?";
	public static final String wheelUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/wheel/" : "https://app.rewards.example/wheel/";
	public static final String chartUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/profile/?ty=chart" : "https://app.rewards.example/profile/?ty=chart";
	public static final String mooplayUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/mooplay/" : "https://app.rewards.example/mooplay/";
	public static final String cashbackUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/cashback/" : "https://app.rewards.example/cashback/";
	public static final String tasksUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/tasks/?" : "https://app.rewards.example/tasks/?";
	public static final String taskUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/task/?" : "https://app.rewards.example/task/?";
	public static final String manageTaskUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/manage_task/?" : "https://app.rewards.example/manage_task/?";
	public static final String redeemDrawsUrl = Config.useStagingServer ?
	"https://www.staging.example/rewards/redeem_draws/?" : "https://app.rewards.example/redeem_draws/?";
    /**
     * Already carries a complete query and ends without a separator, so extra pairs need a leading
     * "&".
     */
    public static final String vipCashoutUrl = Config.useStagingServer?
        "https://www.staging.example/rewards/cashout/?ty=moolocker&cty=moocash_vip&shw=options"
            : "https://app.rewards.example/cashout/?ty=moolocker&cty=moocash_vip&shw=options";
    public static final String moocodeUrl = Config.useStagingServer?
    "https://www.staging.example/rewards/moocode/" : "https://app.rewards.example/moocode/";
    public static final String affiliatesUrl = Config.useStagingServer?
    "https://www.staging.example/rewards/affiliates/?op=get_affiliates&view=json"
            : "https://app.rewards.example/affiliates/?op=get_affiliates&view=json";
    public static final String moofameTagsUrl = Config.useStagingServer?
		"https://www.staging.example/rewards/moofame_tags/" :
		"https://app.rewards.example/moofame_tags/";
	/**
	 * Unlike the other URLs this field is not final, so it can be reassigned at run time.
	 */
	public static String mooplayAffiliatesUrl = Config.useStagingServer?
    "https://www.staging.example/rewards/mooplay_affiliates/?"
            :"https://app.rewards.example/mooplay_affiliates/?";
	/**
	 * Flavor flags are checked in order and the first true one picks the app value; every flavored
	 * branch also sends the package name as rpi. With no flag set on staging the result is the
	 * staging notice URL, then "app=" plus the package name, then "&ver=" plus the version name.
	 */
	public static String getNoticeUrl() {
		String appTag = "&ver=" + Utils.getVersionName();
        String url;
		if (Config.useStagingServer)
			url = "https://www.staging.example/rewards/notice/?";
		else
			url = "https://app.rewards.example/notice/?";
		if (Config.isLazyJoyApp)
		    url += "app=com.moo.joy.ares&rpi=" + Utils.getPackageName();
		else if (Config.isJoyFlavor)
			url += "app=com.moo.joy&rpi=" + Utils.getPackageName();
		else if(Config.isJazzApp)
		    url += "app=com.moo.cash.ares&rpi=" + Utils.getPackageName();
		else if(Config.isThorFlavor)
			url += "app=com.moolocker&rpi=" + Utils.getPackageName();
		else if(Config.isMainFlavor)
			url+= "app=com.moo.cash.hydra&rpi=" + Utils.getPackageName();
		else
			url += "app=" + Utils.getPackageName();
		// The version pair is always appended last, after whichever app branch ran.
		url += appTag;
		return url;
	}

    /**
     * Sends a GET to the URL exactly as given, adds no parameters and returns the Http result
     * unchanged.
     */
    public static Result fetch(String url) {
        return Http.getInstance()
                .url(url)
                .get();
    }
}
