/*
 * Shows one tab of the user's offer history in a RecyclerView and keeps it in step with local sync
 * records. reload() runs the "profile_backend.get_history" task on a BackgroundWorker. executeTask
 * does the network and database work off the UI thread, leaves the adapter data in pendingResponse
 * and pendingTables, and returns only an empty-list flag. onTaskFinished turns that flag into
 * either an empty message or an adapter update, and the scrolling and deferredUpdate flags let
 * that update wait until the list stops scrolling. Adapter callbacks and dialog confirmations
 * start further worker tasks or other screens.
 */
package torvito.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import torvito.activity.PendingActivity;
import torvito.activity.WebviewActivity;
import torvito.adapter.HistoryAdapter;
import torvito.backend.InstalledBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.Response;
import torvito.common.CustomLinearLayoutManager;
import torvito.common.Update;
import torvito.core.App;
import torvito.core.BackgroundWorker;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.dialog.MooDialog;
import torvito.service.SyncService;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.moolocker.R;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileHistoryTabFragment extends Fragment implements View.OnClickListener,
        HistoryAdapter.Listener, BackgroundWorker.Callbacks, MooDialog.Listener {

    /**
     * Tab kind read from the "type" argument, or -1 when it is absent. It picks which history the
     * adapter shows, which tab consumes refreshOnResume, that tab 1 reloads on every resume, and
     * where the not-found snackbar appears.
     */
    private int historyType;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    /**
     * Static, so one flag is shared by every instance, and setRefreshOnResume can set it while no
     * fragment is showing.
     */
    private static boolean refreshOnResume;
    /**
     * Set when reload() runs before the adapter exists; onResume then reloads.
     */
    private boolean reloadPending;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    private SwipeRefreshLayout swipeRefresh;

    private BackgroundWorker worker;
    private ProfileBackend profileBackend;

    private FirebaseJobDispatcher jobDispatcher;
    /**
     * True while the list is being dragged or is settling; the scroll listener keeps it up to
     * date.
     */
    private boolean scrolling;
    /**
     * True when onTaskFinished already applied the pending data, so the next idle scroll state
     * must not apply it a second time.
     */
    private boolean deferredUpdate;
    /**
     * Sync records keyed by app id, written by the worker task together with pendingResponse and
     * cleared at the next idle scroll state.
     */
    private Map<String, SyncTable> pendingTables;
    private HistoryResponse pendingResponse;


    /**
     * A null argument bundle is replaced by an empty one, which gives historyType -1 in onCreate.
     */
    public static ProfileHistoryTabFragment newInstance(Bundle args) {
        ProfileHistoryTabFragment fragment = new ProfileHistoryTabFragment();
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    /**
     * might be called from static context to refresh the page later on
     */
    public static void setRefreshOnResume(boolean refreshOnResume) {
        ProfileHistoryTabFragment.refreshOnResume = refreshOnResume;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        historyType = -1;
        if (bundle != null && bundle.containsKey("type")) {
            historyType = bundle.getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_tab, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        errorView = rootView.findViewById(R.id.error);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        retryButton = (Button) rootView.findViewById(R.id.retry);

        adapter = new HistoryAdapter(getContext(), this, this.historyType);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // On idle, data left by a finished load is applied unless onTaskFinished already
                // applied it. All pending state is then reset, so this path applies each load at
                // most once.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    if (!deferredUpdate && pendingResponse != null && pendingTables != null) {
                        Logger.debug("onScrollStateChanged idle updated:");
                        adapter.setData(pendingResponse, pendingTables);
                    }
                    deferredUpdate = false;
                    pendingResponse = null;
                    pendingTables = null;
                } else {
                    scrolling = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The spinner shows from the start, and onTaskFinished stops it when the first load ends.
        this.swipeRefresh.setRefreshing(true);
        this.swipeRefresh.setColorSchemeResources(R.color.primary);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The worker and backend are created here, after the view exists; reload() uses the
        // worker, so it depends on this having run.
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext()));

        this.worker = new BackgroundWorker(getActivity());
        // A ProfileBackend kept by the worker under this key is reused; otherwise a new one is
        // made and stored there.
        this.profileBackend = (ProfileBackend) this.worker.getValue("profile_backend.history");
        if (this.profileBackend == null) {
            profileBackend = new ProfileBackend(getContext());
            this.worker.putValue("profile_backend.history", profileBackend);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The retry listener is set only between onStart and onStop.
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is consumed once, and only by the -1 tab. Other tabs leave it set. The cleared
        // list is loaded again.
        if (ProfileHistoryTabFragment.refreshOnResume && this.historyType == -1) {
            ProfileHistoryTabFragment.refreshOnResume = false;
            adapter.clearItems();
            reload();
        }
        // Tab 1 reloads on every resume; other tabs reload only when a reload was asked for before
        // the adapter existed.
        if (reloadPending || this.historyType == 1) {
            reload();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        retryButton.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.release();
        }
    }

    /**
     * reload the history
     */
    public void reload() {
        // Without an adapter, the request is only remembered in reloadPending.
        if (adapter != null) {
            reloadPending = false;

            // The error view is hidden only when the list is empty; a list that has items keeps
            // its current error state until the result arrives.
            if (adapter.getItemCount() == 0) {
                errorView.setVisibility(View.GONE);
            }
            swipeRefresh.setRefreshing(true);
            // Runs executeTask in the background with no arguments, and onTaskFinished receives
            // the outcome.
            worker.execute("profile_backend.get_history", null, this);
        } else {
            reloadPending = true;
        }
    }

    @Override
    public Result executeTask(String name, Bundle args) {
        // Each branch is chosen by task name; an unknown name returns null.
        if (name.equals("profile_backend.get_history")) {

            // The notice is fetched only when none is cached. If that fetch fails, its result
            // becomes the task's result and no history is fetched.
            if (NoticeBackend.getCachedNotice() == null) {
                NoticeBackend noticeBackend = new NoticeBackend();
                Result noticeResult = noticeBackend.fetchNotice();
                if (!noticeResult.isSuccess()) {
                    return noticeResult;
                }
            }
            if (profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                this.worker.putValue("profile_backend.history", profileBackend);
            }

            // The profile is fetched the same way: only when missing, and a failure ends the task
            // before the history request.
            if (ProfileBackend.getProfile() == null) {
                Result result = profileBackend.fetchProfile(null);
                if (!result.isSuccess()) {
                    return result;
                }
            }

            Result result = profileBackend.fetchHistory("offer");
            if (result.isSuccess()) {
                HistoryResponse response = (HistoryResponse) result.getData();

                boolean emptyData = false;
                // emptyData starts true only when both arrays exist and are empty. In that case
                // the whole block below is skipped: no retention tag, no sync cleanup and no job
                // scheduling.
                if (response.pending != null && response.pending.length == 0
                        && response.completed != null && response.completed.length == 0) {
                    emptyData = true;
                }

                if (!emptyData) {
                    Map<String, SyncTable> tables = new HashMap<>();
                    List<String> apps = new ArrayList<>();
                    boolean retentionActive = false;
                    // stays true while neither list holds an ad
                    boolean noAds = true;
                    if (response.pending != null && response.pending.length > 0) {
                        // Only Ad entries count, and other objects in the arrays are ignored. App
                        // ids come from pending ads only.
                        for (Object object : response.pending) {
                            if (object instanceof Ad) {
                                apps.add(((Ad) object).app_id);
                                if (((Ad) object).retention) {
                                    retentionActive = true;
                                }
                                noAds = false;
                            }
                        }
                    }
                    // Sent on every non-empty fetch, so a tag of "1" goes back to "0" once no
                    // pending ad has retention set.
                    OneSignal.sendTag("retention", retentionActive ? "1" : "0");

                    if (response.completed != null && response.completed.length > 0) {
                        for (Object object : response.completed) {
                            if (object instanceof Ad) {
                                noAds = false;
                            }
                        }
                    }

                    if (!apps.isEmpty()) {
                        // Builds one placeholder per app. For example, three apps give "?,?,?" and
                        // the query app_id IN (?,?,?), with the ids bound as arguments.
                        String arg = TextUtils.join(",", Collections.nCopies(apps.size(), "?"));
                        List<SyncTable> syncTables = SyncTable.find(SyncTable.class, "app_id IN (" + arg + ")",
                                apps.toArray(new String[apps.size()]));
                        for (SyncTable table : syncTables) {
                            tables.put(table.getAppId(), table);
                        }
                    } else {
                        // With no pending ads, every sync record whose status is neither 6 nor 1
                        // is deleted.
                        for (SyncTable table : SyncTable.find(SyncTable.class, "status NOT IN ('6','1')")) {
                            table.delete();
                        }
                    }

                    // The adapter is normally made in onCreateView; this creates one if it is
                    // missing.
                    if (adapter == null) {
                        adapter = new HistoryAdapter(getContext(), this, this.historyType);
                        recyclerView.setAdapter(adapter);
                    }
                    // Data reaches the UI only through these fields. When no list holds an ad,
                    // they keep their previous values.
                    if (!noAds) {
                        pendingResponse = response;
                        pendingTables = tables;
                    }

                    if (getContext() != null) {
                        // The dispatcher is created once per fragment and then reused.
                        if (jobDispatcher == null) {
                            jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getContext()));
                        }
                        // setReplaceCurrent(false) leaves an already scheduled job with the same
                        // tag in place instead of replacing it.
                        Job job = jobDispatcher.newJobBuilder().setService(SyncService.class)
                                .setReplaceCurrent(false)
                                .setTag("sync_service")
                                .build();
                        jobDispatcher.mustSchedule(job);
                    }
                    // From here on, the flag means that neither list has an Ad entry.
                    emptyData = noAds;
                }

                // Only the flag travels back, and onTaskFinished reads it from the result's data.
                return new Result(null, emptyData);
            }
            return result;
        } else if (name.equals("installed_backend.post_open_app")) {
            // The ad arrives as JSON in the "ad" argument, which onAdOpened writes.
            Ad ad = App.getGson().fromJson(args.getString("ad"), Ad.class);
            boolean isRetention = args.getBoolean("retention");
            InstalledBackend.postOpenedAppWithRedirect(ad, Utils.currentUnixTime(), isRetention);
            return new Result(null);
        } else if (name.equals("profile_backend.update_gem")) {
            if (profileBackend == null) {
                profileBackend = new ProfileBackend(getContext());
                this.worker.putValue("profile_backend.history", profileBackend);
            }
            String gemUrl = args.getString("gem_url", null);
            return profileBackend.requestGemUpdate(gemUrl);
        } else if (name.equals("profile_backend.updatePostbackStatus")) {
            // ad_pid comes from onUnqualifiedApps.
            String adPid = args.getString("ad_pid");
            return profileBackend.updatePostbackStatus(adPid);
        }

        return null;
    }


    @Override
    public void onTaskFinished(String name, Result result) {
        if (name.equals("profile_backend.get_history")) {
            // refresh profile content
            swipeRefresh.setRefreshing(false);
            // A null result, as returned for an unknown task name, is treated as a failure here.
            if (result != null && result.isSuccess()) {
                boolean emptyData = (boolean) result.getData();
                // When the list is empty, the retry button is hidden. The label gets the empty
                // text plus an invite line that opens the FAQ page focused on retention.
                if (emptyData) {
                    retryButton.setVisibility(View.GONE);
                    String promtionMsg = AppResources.getString(R.string.promotion_invite_content_2);
                    SpannableString ss = new SpannableString(promtionMsg);
                    ClickableSpan btnFaqClickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(getContext(), WebviewActivity.class);
                            intent.putExtra("webview.type.page", "faq.page");
                            intent.putExtra("focus_retention", true);
                            startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The span covers the whole invite line, so any tap on it opens the FAQ;
                    // LinkMovementMethod below makes the span respond to taps.
                    ss.setSpan(btnFaqClickableSpan, 0, promtionMsg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    errorLabel.setText(AppResources.getString(R.string.history_tab_empty) + "\n");
                    errorLabel.append(ss);
                    errorLabel.setMovementMethod(LinkMovementMethod.getInstance());
                    errorLabel.setLinkTextColor(AppResources.getColor(R.color.primary));
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    // show data
                    recyclerView.setVisibility(View.VISIBLE);

                    // update history
                    if (!scrolling && pendingResponse != null && pendingTables != null) {
                        // Applied now because the list is idle; deferredUpdate tells the scroll
                        // listener to skip these fields at the next idle state.
                        adapter.setData(pendingResponse, pendingTables);
                        deferredUpdate = true;
                    } else {
                        // Not applied yet: the next idle applies it.
                        deferredUpdate = false;
                    }

                    errorView.setVisibility(View.GONE);
                }
            } else {
                // show fail
                recyclerView.setVisibility(View.INVISIBLE);
                // On failure the list is hidden, and the result message, when there is one,
                // replaces the label text.
                if (result != null) {
                    errorLabel.setText(result.getMessage());
                }
                errorView.setVisibility(View.VISIBLE);
            }
        } else if (name.equals("profile_backend.update_gem")) {
            // After a successful claim, the list is cleared and loaded again.
            if (result.isSuccess()) {
                Response response = (Response) result.getData();
                if (response.success) {
                    Utils.showSnackbar(AppResources.getString(R.string.success_claim_gem), getActivity());

                    adapter.clearItems();
                    reload();
                } else {
                    Utils.showSnackbar(AppResources.getString(R.string.fail_claim_gem), getActivity());
                }
            }
        }
    }

    @Override
    public void onOfferSectionTapped(int type) {
        // The tapped section type is passed on as the "type" extra.
        Intent intent = new Intent(getContext(), PendingActivity.class);
        // pass the type of history --> pending or completed
        intent.putExtra("type", type);
        startActivity(intent);
    }

    @Override
    public void onAdOpened(Ad ad) {
        // The gem dialog appears only on the last day of an ad lasting at least four days, and
        // only while the "dialog_gem" preference is false. For example, day_left 1 with day_total
        // 5 shows it, but day_total 3 does not.
        if (Utils.launchAppByName(ad.app_id, ad.title)) {
            if (ad.day_left == 1 && ad.day_total >= 4
                    && !new SharedPreferencesUtil(getContext()).getBoolean("dialog_gem", false)) {
                // show the gem dialog
                Bundle bundle = new Bundle();
                bundle.putString("dialog_type", "dialog_gem");
                MooDialog dial = MooDialog.newInstance(this, bundle);
                dial.show(getActivity().getSupportFragmentManager(), "gem_dialog");
            }

            try {
                InstalledBackend.queueApp(getContext(), ad, 5);
                // The post-open task runs through worker.restart only for ads whose retention is
                // active and whose retention coin is positive.
                if (worker != null && ad.retention && ad.retention_active && ad.retention_coin > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("ad", App.getGson().toJson(ad));
                    bundle.putBoolean("retention", true);
                    worker.restart("installed_backend.post_open_app", bundle, this);
                }

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // The message is the not-found text, a comma, then the app id.
            String message = getString(R.string.package_not_found) + "," + ad.app_id;
            if (getContext() != null) {
                // Tab -1 shows the snackbar on its own view; other tabs show it on the activity's
                // container view.
                if (historyType == -1) {
                    Utils.showSnackbarOnView(message, this.getView());
                } else {
                    Utils.showSnackbarOnView(message, getActivity().findViewById(R.id.container));
                }
            }
        }
    }

    @Override
    public void onFocusRequested(String tip) {
        // A non-empty tip becomes the name of a true boolean extra for the FAQ page; an empty tip
        // opens the give-tip dialog instead.
        if (!tip.isEmpty()) {
            Intent intent = new Intent(getContext(), WebviewActivity.class);
            intent.putExtra("webview.type.page", "faq.page");
            intent.putExtra(tip, true);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_type", "dialog_give_tip");
            MooDialog dial = MooDialog.newInstance(ProfileHistoryTabFragment.this, bundle);
            dial.show(getActivity().getSupportFragmentManager(), "give_tip_dialog");
        }
    }

    @Override
    public void onAdCoinClaimed(Ad ad) {
        String gemUrl = null;
        // Nothing happens when the ad or its gem_url is null.
        if (ad != null) {
            gemUrl = ad.gem_url;

        }
        if (gemUrl != null) {
            Bundle bundle = new Bundle();
            bundle.putString("gem_url", gemUrl);
            worker.execute("profile_backend.update_gem", bundle, this);

            // open gem dialog
            SharedPreferencesUtil sharedPreferencesUtil = new SharedPreferencesUtil(getContext());
            // The gem dialog is shown only while the "dialog_gem" preference is false.
            if (!sharedPreferencesUtil.getBoolean("dialog_gem", false)) {
                Bundle dialogBundle = new Bundle();

                NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
                // dialog_gem_ready is set to false only when a cached notice forbids daily gems;
                // with no cached notice the key is left out.
                if (noticeResponse != null
                        && !noticeResponse.allow_daily_gem) {
                    dialogBundle.putBoolean("dialog_gem_ready", false);
                }
                dialogBundle.putString("dialog_type", "dialog_gem");
                MooDialog dial = MooDialog.newInstance(this, dialogBundle);
                dial.show(getActivity().getSupportFragmentManager(), "gem_dialog");
            }
        }
    }

    @Override
    public void onUnqualifiedApps(String adPId) {
        Bundle postbackBundle = new Bundle();
        postbackBundle.putString("ad_pid", adPId);
        // Sends the ad's pid; onTaskFinished has no branch for this task, so its result is not
        // shown.
        worker.execute("profile_backend.updatePostbackStatus", postbackBundle, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.retry) {
            reload();
        }
    }

    @Override
    public void onConfirm(String type) {
        // Dialog types other than these two are ignored.
        switch (type) {
            case "dialog_gem": {
                Update.openUrl(getContext(), "http://app.example/joy");
                break;
            }
            case "dialog_give_tip": {
                Utils.showMessenger(getContext());
                break;
            }
        }
    }

    @Override
    public void onDismiss() {
    }
}
