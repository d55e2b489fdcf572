/*
 * Shows the lucky draw screen: a toolbar with up navigation over a pager of tab fragments whose
 * tabs are stretched to equal width. On resume an onboarding dialog appears unless its preference
 * is set or an other_url extra already opened a lucky draw web page. The pager adapter sits in a
 * static field so refreshFragments can reload every tab from elsewhere. A local broadcast named
 * luck_draw_finish closes the activity while it is attached to a window.
 */
package torvito.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import torvito.adapter.LuckyDrawAdapter;
import torvito.dialog.MooDialog;
import torvito.fragment.LuckyDrawTabFragment;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

public class LuckyDrawActivity extends AppCompatActivity implements MooDialog.Listener {

    private TabLayout tabLayout;
    /**
     * Static and replaced on each onCreate, so refreshFragments acts on the latest instance's
     * tabs; it stays null until the first onCreate.
     */
    private static LuckyDrawAdapter adapter;
    /**
     * Guards against showing the onboarding dialog twice in one instance, since onResume runs
     * again after every pause; onNewIntent also sets it to skip the dialog when a web page is
     * opened.
     */
    private boolean ticketDialogShown = false;

    /**
     * Calls onRefresh on every fragment from 0 to getCount() - 1, and does nothing before any
     * activity has been created.
     */
    public static void refreshFragments() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                ((LuckyDrawTabFragment) adapter.getFragment(i)).onRefresh();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_lucky_draw);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(AppResources.getString(R.string.lucky_draw));
            ab.setDisplayHomeAsUpEnabled(true); // show back button
            ab.setDisplayShowHomeEnabled(true);
        }

        // ViewPager
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new LuckyDrawAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // TabLayout
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // Keeps up to three pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(3); // keep them alive
        // Called after the pager is set up; an other_url extra sets ticketDialogShown before the
        // first onResume, so the onboarding dialog is skipped.
        onNewIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after layout; each tab view in the TabLayout's first child gets weight 1 so the
        // tabs split the width equally.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);

                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tab = slidingTabStrip.getChildAt(i);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
                    layoutParams.weight = 1;
                    tab.setLayoutParams(layoutParams);
                }
            }
        });

        boolean onboardingSeen = (new SharedPreferencesUtil(this)).getBoolean("dialog_ticket_on_boarding", false);

        // Shown when the dialog_ticket_on_boarding preference is false and this instance has not
        // shown the dialog yet.
        if (!onboardingSeen && !ticketDialogShown) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_ticket_on_boarding");
            MooDialog.newInstance(this, bundle).show(getSupportFragmentManager(), "dialog_ticket_on_boarding");
            ticketDialogShown = true;
        }
    }
    /**
     * Finishes this activity when a luck_draw_finish local broadcast arrives.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (finishReceiver != null && getApplicationContext() != null) {
            // Registered on attach and removed on detach, so the broadcast only closes the
            // activity while its window exists.
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("luck_draw_finish"));
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (finishReceiver != null && getApplicationContext() != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Obtain extra data from intent
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("other_url")) {
            ticketDialogShown = true;
            // Open lucky draw webview
            Intent webviewIntent = new Intent(this, WebviewActivity.class);
            webviewIntent.putExtra("webview.type.page", "lucky_draw_page");
            webviewIntent.putExtra("lucky_draw_link", extras.getString("other_url"));
            // Removes other_url from getIntent() so that intent does not open the page again.
            getIntent().removeExtra("other_url");
            startActivity(webviewIntent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes the activity rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfirm(String option) {

    }

    @Override
    public void onDismiss() {

    }
}
