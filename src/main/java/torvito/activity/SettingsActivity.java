package torvito.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import moo.locker.ScreenLockManager;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

/**
 * Account settings: lock screen on/off and its lock type (none or PIN, through ScreenLockManager),
 * the account email, and logout. Logout is done by ProfileFragment, which listens for the local
 * broadcast "setting_activit_logout".
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        BackgroundWorker.Callbacks, ScreenLockManager.PermissionCallback, ScreenLockManager.PinCallback {

    private SharedPreferencesUtil prefs;
    private BackgroundWorker worker;
    private SwitchCompat lockscreenSwitch;
    private View lockTypeContainer;
    private TextView lockTypeText;
    private TextView emailText;
    private String newEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppResources.getColor(R.color.secondary));
        }

        setContentView(R.layout.activity_settings);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        prefs = new SharedPreferencesUtil(this);
        worker = new BackgroundWorker(this);

        lockscreenSwitch = (SwitchCompat) findViewById(R.id.settings_lockscreen_switch);
        lockTypeContainer = findViewById(R.id.settings_lock_type_container);
        lockTypeText = (TextView) findViewById(R.id.settings_lock_type);
        emailText = (TextView) findViewById(R.id.settings_email);

        lockTypeContainer.setOnClickListener(this);
        findViewById(R.id.settings_email_container).setOnClickListener(this);
        findViewById(R.id.settings_logout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLockscreenState(prefs.getBoolean("setting_enable_lockscreen", false));

        ProfileResponse profile = ProfileBackend.getProfile();
        if (profile != null && profile.profile != null) {
            emailText.setText(profile.profile.u_mail);
        }
    }

    /**
     * Sets the switch without reporting it as a user change, and shows the lock type only while
     * the lock screen is on.
     */
    private void showLockscreenState(boolean enabled) {
        lockscreenSwitch.setOnCheckedChangeListener(null);
        lockscreenSwitch.setChecked(enabled);
        lockscreenSwitch.setOnCheckedChangeListener(this);
        lockTypeContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            lockTypeText.setText(App.getLockerManager().getLockTypeName(this));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            App.getLockerManager();
            if (ScreenLockManager.needsPermission(this) && ScreenLockManager.shouldShowPermissionDialog(this, true)) {
                ScreenLockManager.showPermissionDialog(this, true);
            } else {
                ScreenLockManager.startLockScreenAndNotify(this);
            }
        } else {
            prefs.putBoolean("setting_enable_lockscreen", false);
            ScreenLockManager.stopLockScreen(this);
            showLockscreenState(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.settings_lock_type_container) {
            App.getLockerManager();
            ScreenLockManager.setupLockScreen(this, getSupportFragmentManager(), this);
        } else if (id == R.id.settings_email_container) {
            showEmailDialog();
        } else if (id == R.id.settings_logout) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("setting_activit_logout"));
            finish();
        }
    }

    private void showEmailDialog() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.email, null);
        final EditText emailField = (EditText) promptView.findViewById(common.R.id.email);
        emailField.setText(emailText.getText());

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialog))
                .setView(promptView)
                .setTitle(R.string.email)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = emailField.getText().toString().trim();
                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            newEmail = email;
                            Bundle args = new Bundle();
                            args.putString("email", email);
                            worker.restart("profile_backend.update_email", args, SettingsActivity.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public Result executeTask(String tag, Bundle args) {
        if (tag.equals("profile_backend.update_email")) {
            return new ProfileBackend(getApplicationContext()).requestEmailUpdate(args.getString("email"));
        }
        return null;
    }

    @Override
    public void onTaskFinished(String tag, Result result) {
        if (tag.equals("profile_backend.update_email") && result != null) {
            if (result.isSuccess()) {
                Response response = (Response) result.getData();
                if (response.success) {
                    ProfileBackend.updateEmail(newEmail);
                    emailText.setText(newEmail);
                }
                Utils.showSnackbar(response.message, this);
            } else {
                Utils.showSnackbar(result.getMessage(), this);
            }
        }
    }

    @Override
    public void onPermissionGranted() {
        prefs.putBoolean("setting_enable_lockscreen", true);
        showLockscreenState(true);
    }

    @Override
    public void onPermissionDenied() {
        prefs.putBoolean("setting_enable_lockscreen", false);
        ScreenLockManager.stopLockScreen(this);
        showLockscreenState(false);
    }

    @Override
    public void onPermissionCancelled() {
        showLockscreenState(prefs.getBoolean("setting_enable_lockscreen", false));
    }

    @Override
    public void onLockEnabled() {
        showLockscreenState(true);
    }

    @Override
    public void onLockDisabled() {
        showLockscreenState(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ScreenLockManager.onActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ScreenLockManager.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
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
