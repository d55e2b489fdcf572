/*
 * Guides the user through three settings screens, two in the MIUI security centre and one system
 * screen-lock screen, and then hands off to LockscreenReceiver. Each step button opens its screen
 * by explicit component or action, passing this package as "extra_pkgname" where needed, and a
 * missing target is silently ignored. Click listeners are attached in onResume and removed in
 * onPause, so taps act only while the screen is in the foreground. The menu's done item calls
 * LockscreenReceiver.start and finishes the activity.
 */
package moo.locker.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import common.R;

import moo.locker.receiver.LockscreenReceiver;
import moo.locker.util.AppResources;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private Button step1Button;
    private Button step2Button;
    private Button step3Button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_permission_xiaomi);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must run before the AppResources string and color lookups that follow.
        AppResources.init(this);

        toolbar.setTitle(AppResources.getString(R.string.xiaomi_permission_toolbar_title));
        toolbar.setTitleTextColor(AppResources.getColor(R.color.primary));

        this.setSupportActionBar(toolbar);

        step1Button = (Button) findViewById(R.id.step1_button);
        step2Button = (Button) findViewById(R.id.step2_button);
        step3Button = (Button) findViewById(R.id.step3_button);
    }

    @Override
    protected void onResume() {
        super.onResume();

        step1Button.setOnClickListener(this);
        step2Button.setOnClickListener(this);
        step3Button.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        step1Button.setOnClickListener(null);
        step2Button.setOnClickListener(null);
        step3Button.setOnClickListener(null);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.step1_button) {
            Intent intent = new Intent();
            // This step catches any Exception, while steps 2 and 3 catch only
            // ActivityNotFoundException.
            try {
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.SettingsAcitivty");
                intent.putExtra("extra_pkgname", this.getPackageName());
                startActivity(intent);
            } catch (Exception ignored) {
            }
        } else if (view.getId() == R.id.step2_button) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", this.getPackageName());
                startActivity(intent);
            } catch (final ActivityNotFoundException ignored) {
            }
        } else if (view.getId() == R.id.step3_button) {
            try {
                // The system action for choosing a new screen lock needs no package extra.
                Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                startActivity(intent);
            } catch (final ActivityNotFoundException ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_permission, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_permission_done) {
            // The receiver is started before finish, so it is running once this screen closes.
            LockscreenReceiver.start(this);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
