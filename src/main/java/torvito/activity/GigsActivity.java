/*
 * Hosts the gigs screen: a toolbar with back navigation and a coin total, a tabbed pager of gig
 * lists, and a floating button that opens a new-gig web page. Intent extras are read in
 * onNewIntent both at creation and on later deliveries. They can open a gig page in
 * WebviewActivity and set the starting tab and the filter link used to build the pager. The pager
 * adapter is kept in a static field so applyTabFilter can refresh tabs from outside the activity,
 * and back or up presses go first to the first tab's fragment.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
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
import android.widget.TextView;

import torvito.adapter.GigsAdapter;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.dialog.MooDialog;
import torvito.fragment.GigsTabFragment;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

import java.util.Arrays;
import java.util.List;

public class GigsActivity extends AppCompatActivity implements View.OnClickListener, MooDialog.Listener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String filterLink;
    private FloatingActionButton fab;
    private TextView totalCoin;
    private View coinContainer;
    private int initialTab = 0;
    private static GigsAdapter adapter;

    /**
     * Refreshes the tabs named in a comma-separated filter, matching each token
     * case-insensitively: open is tab 0 and submitted is tab 1, while created is tab 2 and ended
     * is tab 3 only when the cached notice marks the user as staff. For example, "Open,ended"
     * refreshes tab 0 and then, for staff, tab 3; for anyone else only tab 0. Unknown tokens are
     * ignored and repeated tokens refresh again. It uses the static adapter, so onCreate must have
     * run first.
     */
    public static void applyTabFilter(String filter) {
        List<String> list = Arrays.asList(filter.split(","));
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        int position = 0;
        boolean change = false;
        for (String s : list) {
            switch (s.toLowerCase()) {
                case "open":
                    position = 0;
                    change = true;
                    break;
                case "submitted":
                    position = 1;
                    change = true;
                    break;
                case "created":
                    if (notice != null && notice.is_staff) {
                        position = 2;
                        change = true;
                    }
                    break;
                case "ended":
                    if (notice != null && notice.is_staff) {
                        position = 3;
                        change = true;
                    }
                    break;
            }
            if (change) {
                ((GigsTabFragment) adapter.getFragment(position)).onRefresh();
                // Reset so that a following token matching nothing does not refresh the same tab
                // again.
                change = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays; like the
            // status bar color, it is set only on API 21 and up.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_gigs);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coinContainer = findViewById(R.id.coin_container);
        totalCoin = (TextView) findViewById(R.id.total_coin);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(AppResources.getString(R.string.gigs));
            ab.setDisplayHomeAsUpEnabled(true); // show back button
            ab.setDisplayShowHomeEnabled(true);
        }

        // Runs before the adapter is built so that filterLink and initialTab from the launch
        // intent are already set when the pager is created.
        onNewIntent(getIntent());

        // ViewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        adapter = new GigsAdapter(getSupportFragmentManager(), filterLink);
        viewPager.setAdapter(adapter);

        // TabLayout
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // A limit of 3 keeps up to three pages on each side of the current one alive, so the
        // fragments at positions 0 to 3 that applyTabFilter refreshes are retained while any of
        // them is shown.
        viewPager.setOffscreenPageLimit(3); // keep them alive
        viewPager.setCurrentItem(initialTab);

        // FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        // The button is hidden only when a cached notice exists and says the user is not staff;
        // with no cached notice it stays visible.
        if (notice != null && !notice.is_staff) {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        // other_url takes priority over gigs_link. It is removed from getIntent() so that intent
        // does not open the page again, and REORDER_TO_FRONT brings an existing WebviewActivity
        // forward instead of stacking a new one.
        if (extras.containsKey("other_url")) {
            final Intent webviewIntent = new Intent(this, WebviewActivity.class);
            webviewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            webviewIntent.putExtra("webview.type.page", "gigs_page");
            webviewIntent.putExtra("gigs_link", extras.getString("other_url"));
            getIntent().removeExtra("other_url");
            startActivity(webviewIntent);
        } else if (extras.containsKey("gigs_link")) {
            final String link = extras.getString("gigs_link");
            final int id = extras.getInt("gigs_id");

            // gigs_id defaults to 0 when absent; nothing opens unless gigs_link holds a string.
            if (link != null) {
                final Intent webviewIntent = new Intent(this, WebviewActivity.class);
                webviewIntent.putExtra("webview.type.page", "gigs_page");
                webviewIntent.putExtra("gigs_link", link);
                webviewIntent.putExtra("gigs_id", id);
                startActivity(webviewIntent);
            }
        }
        // These run even after a web page was opened; onCreate uses them right after its own call,
        // while values from later intents are only stored.
        if (extras.containsKey("gigs")) {
            initialTab = extras.getInt("gigs");
        }
        if (extras.containsKey("filter_link")) {
            filterLink = extras.getString("filter_link");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        fab.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so it runs after the tabs are laid out. The TabLayout's first child is taken as
        // the strip of tab views, and weight 1 on each makes them share the width equally.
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

        // The intro dialog shows on each resume while the dialog_gigs preference is false and the
        // activity is not finishing.
        boolean dialogSeen = new SharedPreferencesUtil(this).getBoolean("dialog_gigs", false);
        if (!dialogSeen && !isFinishing()) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_gigs");

            MooDialog.newInstance(this, bundle).show(getSupportFragmentManager(), "gigs_dialog");
        }

        // With no profile, the coin views keep the visibility set in the layout.
        ProfileResponse resp = ProfileBackend.getProfile();
        if (resp != null) {
            if (coinContainer != null) {
                coinContainer.setVisibility(View.VISIBLE);
            }
            if (totalCoin != null) {
                totalCoin.setText(resp.profile.coin);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        fab.setOnClickListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (adapter != null) {
            GigsTabFragment fragment = ((GigsTabFragment) adapter.getFragment(0));
            // Only the first tab gets in-fragment back navigation; on other tabs, or when that
            // fragment cannot go back, the normal back handling runs.
            if (viewPager.getCurrentItem() == 0 && fragment.canGoBack()) {
                fragment.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Same rule as the back button, but the activity finishes instead of using the default
            // back handling.
            GigsTabFragment fragment = ((GigsTabFragment) adapter.getFragment(0));
            if (viewPager.getCurrentItem() == 0 && fragment.canGoBack()) {
                fragment.goBack();
            } else {
                finish();
            }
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fab) {
            // open the new gig page
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("webview.type.page", "gigs_page");
            intent.putExtra("gigs_title", AppResources.getString(R.string.gigs_new));
            startActivity(intent);
        }
    }
}
