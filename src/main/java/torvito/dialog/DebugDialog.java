/*
 * Shows a debug panel that mirrors the static flags and keys held in Config and lets them be
 * changed while the app runs. onCreateDialog inflates the layout, looks up each switch and text
 * field, and fills the four key fields from Config. onStart then sets each switch from its Config
 * flag before attaching this fragment as its listener, and onStop detaches the listeners again. A
 * toggle reaches onCheckedChanged, which maps the switch's view id to one Config field and writes
 * it at once. The text fields are copied back only when OK is pressed, after which the app's
 * launch activity is started again.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.moolocker.R;

import torvito.core.Config;
import torvito.util.Utils;

/**
 * Adding a flag means changing five places that are kept in step by hand: a field, its
 * findViewById lookup, the setChecked and listener pair in onStart, the detach in onStop, and a
 * case in onCheckedChanged keyed by the same view id.
 */
public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener{

    /**
     * Rewritten in onStart with the version and the ids read from Config, so it shows their
     * current values each time the dialog starts.
     */
    private TextView versionText;

    /**
     * Each switch mirrors one Config boolean. The views are assigned in onCreateDialog, and
     * onStart and onStop rely on them, which the fragment lifecycle runs afterwards.
     */
    private SwitchCompat companySwitch;
    private SwitchCompat facebookSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat updateSwitch;
    private SwitchCompat migrateSwitch;
    private SwitchCompat forceMigrateSwitch;
    private SwitchCompat forceSwitch;
    private SwitchCompat inStoreSwitch;
    private SwitchCompat retentionSwitch;
    private SwitchCompat cashbackSwitch;
    private SwitchCompat sampleSwitch;
    private SwitchCompat dailyClaimSwitch;
    private SwitchCompat redeemSwitch;
    private SwitchCompat webviewClickSwitch;
    private SwitchCompat lockscreenPrioritySwitch;
    private SwitchCompat facebookNoCoinSwitch;
    private SwitchCompat trialpaySwitch;
    private SwitchCompat peanutlabSwitch;
    private SwitchCompat cashbackEnableSwitch;
    private SwitchCompat staffSwitch;
    private SwitchCompat gigEnableSwitch;
    private SwitchCompat inviteSwitch;
    private SwitchCompat mopubSwitch;
    private SwitchCompat fyberSwitch;
    private SwitchCompat adcolonySwitch;
    private SwitchCompat shutdownSwitch;
    private SwitchCompat searchRedirectSwitch;
    private SwitchCompat isPoliceSwitch;
    private SwitchCompat noticeControlSwitch;
    private SwitchCompat autoDownloadSwitch;
    private SwitchCompat doubleCoinSwitch;
    private SwitchCompat adscendmediaSwitch;
    private SwitchCompat gigsTaskSwitch;
    private SwitchCompat moocodeSwitch;
    private SwitchCompat appUsageSwitch;
    private SwitchCompat questSwitch;
    private SwitchCompat youtubeViewSwitch;
    private SwitchCompat intercomSwitch;
    private SwitchCompat gamblingSwitch;
    private SwitchCompat googlePaySwitch;
    private SwitchCompat autoRedirectPageSwitch;
    private SwitchCompat profileControlSwitch;

    /**
     * Holds the dbm value and three keys. They are prefilled from Config in onCreateDialog only,
     * not in onStart, so text typed before a stop is still there after the dialog starts again.
     * The OK handler is the only code that reads them back.
     */
    private EditText dbmInput;
    private EditText companyKeyInput;
    private EditText getmoocashKeyInput;
    private EditText uploadhubKeyInput;


    /**
     * Ensures the fragment always carries an arguments bundle, putting in an empty one when null
     * is passed.
     */
    public static DebugDialog newInstance(Bundle args) {
        DebugDialog fragment = new DebugDialog();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog built below hosts the view through
        // setView.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_debug, null);

        versionText = (TextView) view.findViewById(R.id.version);
        // The company flag's switch uses the torvito_switch id, and onCheckedChanged matches on
        // that same id, not on a name taken from the field.
        companySwitch = (SwitchCompat) view.findViewById(R.id.torvito_switch);
        facebookSwitch = (SwitchCompat) view.findViewById(R.id.facebook_switch);
        facebookNoCoinSwitch = (SwitchCompat) view.findViewById(R.id.facebook_no_coin_switch);
        videoSwitch = (SwitchCompat) view.findViewById(R.id.video_switch);
        trialpaySwitch = (SwitchCompat) view.findViewById(R.id.trialpay_switch);
        peanutlabSwitch = (SwitchCompat) view.findViewById(R.id.peanutlab_switch);
        updateSwitch = (SwitchCompat) view.findViewById(R.id.update_switch);
        migrateSwitch = (SwitchCompat) view.findViewById(R.id.migrate_switch);
        forceMigrateSwitch = (SwitchCompat) view.findViewById(R.id.force_migrate_switch);
        forceSwitch = (SwitchCompat) view.findViewById(R.id.force_switch);
        inStoreSwitch = (SwitchCompat) view.findViewById(R.id.in_store_switch);
        retentionSwitch = (SwitchCompat) view.findViewById(R.id.retention_switch);
        cashbackSwitch = (SwitchCompat) view.findViewById(R.id.cashback_switch);
        sampleSwitch = (SwitchCompat) view.findViewById(R.id.sample_switch);
        dailyClaimSwitch = (SwitchCompat) view.findViewById(R.id.daily_claim_switch);
        webviewClickSwitch = (SwitchCompat) view.findViewById(R.id.webview_click_switch);
        lockscreenPrioritySwitch = (SwitchCompat) view.findViewById(R.id.lockscreen_priority_switch);
        redeemSwitch = (SwitchCompat) view.findViewById(R.id.redeem_switch);
        cashbackEnableSwitch = (SwitchCompat) view.findViewById(R.id.enable_cashback_switch);
        staffSwitch = (SwitchCompat) view.findViewById(R.id.staff_switch);
        gigEnableSwitch = (SwitchCompat) view.findViewById(R.id.enable_gig_switch);
        inviteSwitch = (SwitchCompat) view.findViewById(R.id.enable_invite_switch);
        mopubSwitch = (SwitchCompat) view.findViewById(R.id.mopub_switch);
        fyberSwitch = (SwitchCompat) view.findViewById(R.id.fyber_switch);
        adcolonySwitch = (SwitchCompat) view.findViewById(R.id.adcolony_switch);
        shutdownSwitch = (SwitchCompat) view.findViewById(R.id.shutdown_switch);
        searchRedirectSwitch = (SwitchCompat) view.findViewById(R.id.enable_search_redirect);

        dbmInput = (EditText) view.findViewById(R.id.dbm);
        companyKeyInput = (EditText) view.findViewById(R.id.dbm_key_torvito);
        getmoocashKeyInput = (EditText) view.findViewById(R.id.dbm_key_getmoocash);
        uploadhubKeyInput = (EditText) view.findViewById(R.id.dbm_key_uploadhub);

        // The inputs start from the current Config values, so pressing OK without editing writes
        // the same values back. A field that has been emptied is skipped by the length checks in
        // the OK handler.
        dbmInput.setText(Config.dbm);
        getmoocashKeyInput.setText(Config.getmoocashDbmKey);
        uploadhubKeyInput.setText(Config.uploadhubDbmKey);
        companyKeyInput.setText(Config.companyDbmKey);

        isPoliceSwitch = (SwitchCompat) view.findViewById(R.id.is_police_switch);
        noticeControlSwitch = (SwitchCompat) view.findViewById(R.id.notice_control_switch);
        autoDownloadSwitch = (SwitchCompat) view.findViewById(R.id.auto_download_switch);
        doubleCoinSwitch = (SwitchCompat) view.findViewById(R.id.double_coin_switch);
        adscendmediaSwitch = (SwitchCompat) view.findViewById(R.id.enable_adscendmedia_switch);
        gigsTaskSwitch = (SwitchCompat) view.findViewById(R.id.gigs_task_switch);
        moocodeSwitch = (SwitchCompat) view.findViewById(R.id.moocode_switch);
        appUsageSwitch = (SwitchCompat) view.findViewById(R.id.app_usage_switch);
        questSwitch = (SwitchCompat) view.findViewById(R.id.quest_switch);
        youtubeViewSwitch = (SwitchCompat) view.findViewById(R.id.is_enable_youtube_view_switch);
        intercomSwitch = (SwitchCompat) view.findViewById(R.id.intercom_switch);
        gamblingSwitch = (SwitchCompat) view.findViewById(R.id.enable_gambling_switch);
        googlePaySwitch = (SwitchCompat) view.findViewById(R.id.enable_google_pay_switch);
        autoRedirectPageSwitch = (SwitchCompat) view.findViewById(R.id.enable_auto_redirect_page_switch);
        profileControlSwitch = (SwitchCompat) view.findViewById(R.id.profile_control_switch);

        ((EditText) view.findViewById(R.id.device_id)).setText(Utils.getImei());

        // In the bucks flavor the gambling switch is hidden but is still bound in onStart and
        // onStop. Its Config flag just can't be changed from this screen, and nothing here resets
        // it.
        if (Config.isBucksFlavor) {
            gamblingSwitch.setVisibility(View.GONE);
        }

        // Only a positive button is set. Toggles have already reached Config through
        // onCheckedChanged, while the text fields are applied only from this handler. Leaving the
        // dialog any other way therefore keeps switch changes but drops text edits.
        return new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Copies the four text fields into Config and then starts the launch activity,
                    // so code that reads Config during startup sees the new values.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A field left empty keeps the existing Config value. For example,
                        // clearing the dbm field and pressing OK leaves Config.dbm unchanged,
                        // while any non-empty text, even a single space, replaces it.
                        if (dbmInput.getText().toString().length() > 0)
                            Config.dbm = dbmInput.getText().toString();
                        if (companyKeyInput.getText().toString().length() > 0)
                            Config.companyDbmKey = companyKeyInput.getText().toString();
                        if (getmoocashKeyInput.getText().toString().length() > 0)
                            Config.getmoocashDbmKey = getmoocashKeyInput.getText().toString();
                        if (uploadhubKeyInput.getText().toString().length() > 0)
                            Config.uploadhubDbmKey = uploadhubKeyInput.getText().toString();
                        // Relaunch the app so the new settings take effect
                        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
                        // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity already runs in the
                        // task, the activities above it are finished instead of a second copy
                        // being stacked on top of them.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each line pairs a label with the Config value read at this moment. The sub analytics
        // line is filled only in the jazz flavor and left blank otherwise.
        versionText.setText(Utils.getVersionName() + ", " + Utils.getVersionCode() +
                "\nMain Analytics id:" + Config.analyticsTrackingId +
                "\nSub Analytics id:" + (Config.isJazzFlavor ? Config.getDebugAnalyticsId() : "") +
                "\nFyber id:" + Config.appIdNumber +
                "\nMoPub id:" + Config.appSecret +
                "\nFb Analytics id:" + Config.getFacebookAppId() +
                "\n");

        // The checked state is set before the listener is attached so that this sync never passes
        // through onCheckedChanged. In the reverse order, each setChecked that changed the state
        // would call back and write the same value into Config again.
        companySwitch.setChecked(Config.isCompanyEnabled);
        companySwitch.setOnCheckedChangeListener(this);

        facebookSwitch.setChecked(Config.isFacebookEnabled);
        facebookSwitch.setOnCheckedChangeListener(this);

        videoSwitch.setChecked(Config.isVideoEnabled);
        videoSwitch.setOnCheckedChangeListener(this);

        updateSwitch.setChecked(Config.isUpdate);
        updateSwitch.setOnCheckedChangeListener(this);

        migrateSwitch.setChecked(Config.isMigrate);
        migrateSwitch.setOnCheckedChangeListener(this);

        forceMigrateSwitch.setChecked(Config.isForceMigrate);
        forceMigrateSwitch.setOnCheckedChangeListener(this);

        forceSwitch.setChecked(Config.isForce);
        forceSwitch.setOnCheckedChangeListener(this);

        inStoreSwitch.setChecked(Config.isInStore);
        inStoreSwitch.setOnCheckedChangeListener(this);

        retentionSwitch.setChecked(Config.isRetention);
        retentionSwitch.setOnCheckedChangeListener(this);

        cashbackSwitch.setChecked(Config.isCashback);
        cashbackSwitch.setOnCheckedChangeListener(this);

        sampleSwitch.setChecked(Config.isSample);
        sampleSwitch.setOnCheckedChangeListener(this);

        dailyClaimSwitch.setChecked(Config.isDailyClaim);
        dailyClaimSwitch.setOnCheckedChangeListener(this);

        webviewClickSwitch.setChecked(Config.isWebviewClick);
        webviewClickSwitch.setOnCheckedChangeListener(this);

        lockscreenPrioritySwitch.setChecked(Config.isLockscreenPriority);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(this);

        facebookNoCoinSwitch.setChecked(Config.isFacebookNoCoin);
        facebookNoCoinSwitch.setOnCheckedChangeListener(this);

        trialpaySwitch.setChecked(Config.isTrialpayEnabled);
        trialpaySwitch.setOnCheckedChangeListener(this);

        peanutlabSwitch.setChecked(Config.isPeanutlabEnabled);
        peanutlabSwitch.setOnCheckedChangeListener(this);

        cashbackEnableSwitch.setChecked(Config.isEnableCashback);
        cashbackEnableSwitch.setOnCheckedChangeListener(this);

        staffSwitch.setChecked(Config.isStaff);
        staffSwitch.setOnCheckedChangeListener(this);

        gigEnableSwitch.setChecked(Config.isEnableGig);
        gigEnableSwitch.setOnCheckedChangeListener(this);

        inviteSwitch.setChecked(Config.isEnableInvite);
        inviteSwitch.setOnCheckedChangeListener(this);

        mopubSwitch.setChecked(Config.isMopubEnabled);
        mopubSwitch.setOnCheckedChangeListener(this);

        fyberSwitch.setChecked(Config.isFyberEnabled);
        fyberSwitch.setOnCheckedChangeListener(this);

        adcolonySwitch.setChecked(Config.isAdcolonyEnabled);
        adcolonySwitch.setOnCheckedChangeListener(this);

        shutdownSwitch.setChecked(Config.isShutdown);
        shutdownSwitch.setOnCheckedChangeListener(this);

        searchRedirectSwitch.setChecked(Config.isEnableSearchRedirect);
        searchRedirectSwitch.setOnCheckedChangeListener(this);

        redeemSwitch.setChecked(Config.isRedeem);
        redeemSwitch.setOnCheckedChangeListener(this);

        isPoliceSwitch.setChecked(Config.isPolice);
        isPoliceSwitch.setOnCheckedChangeListener(this);

        noticeControlSwitch.setChecked(Config.isNoticeControl);
        noticeControlSwitch.setOnCheckedChangeListener(this);

        autoDownloadSwitch.setChecked(Config.isAutoDownload);
        autoDownloadSwitch.setOnCheckedChangeListener(this);

        doubleCoinSwitch.setChecked(Config.isDoubleCoin);
        doubleCoinSwitch.setOnCheckedChangeListener(this);

        adscendmediaSwitch.setChecked(Config.isEnableAdscendmedia);
        adscendmediaSwitch.setOnCheckedChangeListener(this);

        gigsTaskSwitch.setChecked(Config.isGigsTask);
        gigsTaskSwitch.setOnCheckedChangeListener(this);

        moocodeSwitch.setChecked(Config.isMoocode);
        moocodeSwitch.setOnCheckedChangeListener(this);

        appUsageSwitch.setChecked(Config.isAppUsage);
        appUsageSwitch.setOnCheckedChangeListener(this);

        questSwitch.setChecked(Config.isQuest);
        questSwitch.setOnCheckedChangeListener(this);

        youtubeViewSwitch.setChecked(Config.isEnableYoutubeView);
        youtubeViewSwitch.setOnCheckedChangeListener(this);

        intercomSwitch.setChecked(Config.isIntercom);
        intercomSwitch.setOnCheckedChangeListener(this);

        gamblingSwitch.setChecked(Config.isEnableGambling);
        gamblingSwitch.setOnCheckedChangeListener(this);

        googlePaySwitch.setChecked(Config.isEnableGooglePay);
        googlePaySwitch.setOnCheckedChangeListener(this);

        autoRedirectPageSwitch.setChecked(Config.isEnableAutoRedirectPage);
        autoRedirectPageSwitch.setOnCheckedChangeListener(this);

        profileControlSwitch.setChecked(Config.isProfileControl);
        profileControlSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStop() {
        // Listeners are detached while stopped so that state restoration or other programmatic
        // changes to the switches do not write into Config. onStart re-reads Config and reattaches
        // them, so toggles made elsewhere in the meantime show up on return.
        super.onStop();

        // These lines pair with the listener attachments in onStart, so a switch added there needs
        // its matching detach here.
        companySwitch.setOnCheckedChangeListener(null);
        facebookSwitch.setOnCheckedChangeListener(null);
        videoSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        migrateSwitch.setOnCheckedChangeListener(null);
        forceMigrateSwitch.setOnCheckedChangeListener(null);
        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
        cashbackSwitch.setOnCheckedChangeListener(null);
        sampleSwitch.setOnCheckedChangeListener(null);
        dailyClaimSwitch.setOnCheckedChangeListener(null);
        webviewClickSwitch.setOnCheckedChangeListener(null);
        lockscreenPrioritySwitch.setOnCheckedChangeListener(null);
        facebookNoCoinSwitch.setOnCheckedChangeListener(null);
        trialpaySwitch.setOnCheckedChangeListener(null);
        peanutlabSwitch.setOnCheckedChangeListener(null);
        cashbackEnableSwitch.setOnCheckedChangeListener(null);
        staffSwitch.setOnCheckedChangeListener(null);
        gigEnableSwitch.setOnCheckedChangeListener(null);
        inviteSwitch.setOnCheckedChangeListener(null);
        mopubSwitch.setOnCheckedChangeListener(null);
        fyberSwitch.setOnCheckedChangeListener(null);
        fyberSwitch.setOnCheckedChangeListener(null);
        shutdownSwitch.setOnCheckedChangeListener(null);
        searchRedirectSwitch.setOnCheckedChangeListener(null);
        redeemSwitch.setOnCheckedChangeListener(null);
        isPoliceSwitch.setOnCheckedChangeListener(null);
        noticeControlSwitch.setOnCheckedChangeListener(null);
        autoDownloadSwitch.setOnCheckedChangeListener(null);
        doubleCoinSwitch.setOnCheckedChangeListener(null);
        adscendmediaSwitch.setOnCheckedChangeListener(null);
        gigsTaskSwitch.setOnCheckedChangeListener(null);
        moocodeSwitch.setOnCheckedChangeListener(null);
        appUsageSwitch.setOnCheckedChangeListener(null);
        questSwitch.setOnCheckedChangeListener(null);
        youtubeViewSwitch.setOnCheckedChangeListener(null);
        intercomSwitch.setOnCheckedChangeListener(null);
        gamblingSwitch.setOnCheckedChangeListener(null);
        googlePaySwitch.setOnCheckedChangeListener(null);
        autoRedirectPageSwitch.setOnCheckedChangeListener(null);
        profileControlSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Matching is by id only, so the order of the cases has no effect and need not follow the
        // order of the lookups or of onStart.
        switch (compoundButton.getId()) {
            case R.id.torvito_switch:
                Config.isCompanyEnabled = isChecked;
                break;

            case R.id.facebook_switch:
                Config.isFacebookEnabled = isChecked;
                break;

            case R.id.video_switch:
                Config.isVideoEnabled = isChecked;
                break;

            case R.id.update_switch:
                Config.isUpdate = isChecked;
                break;

            case R.id.migrate_switch:
                Config.isMigrate = isChecked;
                break;

            case R.id.force_migrate_switch:
                Config.isForceMigrate = isChecked;
                break;

            case R.id.force_switch:
                Config.isForce = isChecked;
                break;

            case R.id.in_store_switch:
                Config.isInStore = isChecked;
                break;

            case R.id.retention_switch:
                Config.isRetention = isChecked;
                break;

            case R.id.cashback_switch:
                Config.isCashback = isChecked;
                break;
            case R.id.sample_switch:
                Config.isSample = isChecked;
                break;
            case R.id.daily_claim_switch:
                Config.isDailyClaim = isChecked;
                break;
            case R.id.redeem_switch:
                Config.isRedeem = isChecked;
                break;
            case R.id.webview_click_switch:
                Config.isWebviewClick = isChecked;
                break;
            case R.id.lockscreen_priority_switch:
                Config.isLockscreenPriority = isChecked;
                break;
            case R.id.facebook_no_coin_switch:
                Config.isFacebookNoCoin = isChecked;
                break;
            case R.id.trialpay_switch:
                Config.isTrialpayEnabled = isChecked;
                break;

            case R.id.peanutlab_switch:
                Config.isPeanutlabEnabled = isChecked;
                break;

            case R.id.enable_cashback_switch:
                Config.isEnableCashback = isChecked;
                break;

            case R.id.staff_switch:
                Config.isStaff = isChecked;
                break;

            case R.id.enable_invite_switch:
                Config.isEnableInvite = isChecked;
                break;

            case R.id.enable_gig_switch:
                Config.isEnableGig = isChecked;
                break;

            case R.id.mopub_switch:
                Config.isMopubEnabled = isChecked;
                break;
            case R.id.fyber_switch:
                Config.isFyberEnabled = isChecked;
                break;
            case R.id.adcolony_switch:
                Config.isAdcolonyEnabled = isChecked;
                break;
            case R.id.shutdown_switch:
                Config.isShutdown = isChecked;
                break;
            // This id lacks the _switch suffix used by the others; it has to stay equal to the id
            // used when searchRedirectSwitch was looked up, or the toggle falls through with no
            // effect.
            case R.id.enable_search_redirect:
                Config.isEnableSearchRedirect = isChecked;
                break;
            case R.id.is_police_switch:
                Config.isPolice = isChecked;
                break;
            case R.id.notice_control_switch:
                Config.isNoticeControl = isChecked;
                break;
            case R.id.auto_download_switch:
                Config.isAutoDownload = isChecked;
                break;
            case R.id.double_coin_switch:
                Config.isDoubleCoin = isChecked;
                break;

            case R.id.enable_adscendmedia_switch:
                Config.isEnableAdscendmedia = isChecked;
                break;

            case R.id.gigs_task_switch:
                Config.isGigsTask = isChecked;
                break;

            case R.id.moocode_switch:
                Config.isMoocode = isChecked;
                break;

            case R.id.app_usage_switch:
                Config.isAppUsage = isChecked;
                break;

            case R.id.quest_switch:
                Config.isQuest = isChecked;
                break;

            case  R.id.is_enable_youtube_view_switch:
                Config.isEnableYoutubeView = isChecked;
                break;

            case R.id.intercom_switch:
                Config.isIntercom = isChecked;
                break;

            case R.id.enable_gambling_switch:
                Config.isEnableGambling = isChecked;
                break;

            case R.id.enable_google_pay_switch:
                Config.isEnableGooglePay = isChecked;
                break;

            case R.id.enable_auto_redirect_page_switch:
                Config.isEnableAutoRedirectPage = isChecked;
                break;

            // Each case writes exactly one field and then breaks, so turning one switch never
            // changes another flag.
            case R.id.profile_control_switch:
                Config.isProfileControl = isChecked;
                break;
        }
    }
}
