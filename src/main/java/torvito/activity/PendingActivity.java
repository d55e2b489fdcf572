package torvito.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import torvito.fragment.ProfileHistoryTabFragment;
import moo.locker.util.AppResources;

import com.moolocker.R;

/**
 * Full list of one history section. The extra "type" (1 pending, 4 completed) is passed to
 * ProfileHistoryTabFragment, whose adapter shows only the pending offers for type 1.
 */
public class PendingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_pending);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        int type = getIntent().getIntExtra("type", 1);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(AppResources.getString(type == 4 ? R.string.invite_header_complete : R.string.pending_app));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", type);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ProfileHistoryTabFragment.newInstance(args), "pending_tag")
                    .commit();
        }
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
