package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.backend.Link;
import torvito.fragment.AutoRedirectWebViewFragment;
import torvito.fragment.CashbackWebViewFragment;
import torvito.fragment.FameIsPoliceFragment;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.a.a.BillingHelper;
import com.moolocker.R;

/**
 * Host of every web page. The extra "webview.type.page" picks the fragment; the other extras are
 * handed to it as arguments, with the page url under "url" and "webview.title" as its title. Each
 * fragment brings its own toolbar.
 */
public class WebviewActivity extends AppCompatActivity {

    private String pageType;
    private boolean hideActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        Bundle args = extras != null ? new Bundle(extras) : new Bundle();
        pageType = args.getString("webview.type.page", "other_page");
        hideActionBar = args.getBoolean("webview.hide_actionbar", false);
        if (args.containsKey("webview.title") && !args.containsKey("extendWebViewFragment.title")) {
            args.putString("extendWebViewFragment.title", args.getString("webview.title"));
        }

        // On re-creation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, createFragment(pageType, args), pageType)
                    .commit();
        }
    }

    private Fragment createFragment(String type, Bundle args) {
        switch (type) {
            case "auto_redirect_page":
                return AutoRedirectWebViewFragment.newInstance(args);
            case "cashback_page":
                return CashbackWebViewFragment.newInstance(args);
            case "fame_is_police_page":
                return FameIsPoliceFragment.newInstance();
            case "faq.page":
                return FaqWebViewFragment.newInstance(args);
            case "gigs_page":
                return GigsWebViewFragment.newInstance(args);
            case "lucky_draw_page":
                return LuckyDrawWebViewFragment.newInstance(args);
            case "peanutlabs_page":
                return PeanutLabsFragment.newInstance(args);
            case "redeem.type.page":
                args.putString("url", args.getString("tracking_url", Link.cashoutUrl));
                return RedeemWebViewFragment.newInstance(args);
            case "spin_page":
                return SpinWheelWebViewFragment.newInstance(args);
            case "promotion_page":
                return createPromotionFragment(args);
            case "image_viewer":
                args.putString("url", args.getString("image_url"));
                return WebviewFragment.newInstance(args);
            default:
                // other_page, offer.page and unknown types: a plain page with the full JS bridge.
                String url = args.getString("other_url");
                if (url == null) {
                    url = args.getString("tracking_url");
                }
                args.putString("url", url);
                return WebviewFragment.newInstance(args);
        }
    }

    /**
     * The promotion page is the help page opened at the section that matches promotion_type:
     * invite leads to referrals, double_coin and no_earn to installing offers. Showing it restarts
     * the five-day interval that ProfileActivity checks.
     */
    private Fragment createPromotionFragment(Bundle args) {
        String promotionType = args.getString("promotion_type", "invite");
        args.putBoolean("invite".equals(promotionType) ? "focus_referral" : "focus_install", true);
        new SharedPreferencesUtil(this).putInt("pref_promotion_invite_timestamp", Utils.currentUnixTime());
        return FaqWebViewFragment.newInstance(args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragments set their toolbar as the action bar while starting, so it is hidden here.
        ActionBar actionBar = getSupportActionBar();
        if (hideActionBar && actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase flow is started from this activity, so its result arrives here. Everything
        // else goes on to the fragment that asked for it.
        if (BillingHelper.forwardActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof LuckyDrawWebViewFragment && ((LuckyDrawWebViewFragment) fragment).handleBack()) {
            return;
        }
        if (fragment instanceof PeanutLabsFragment && ((PeanutLabsFragment) fragment).handleBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
