/*
 * Shows a grid of earning offers (app-install ads, gigs tasks, affiliates and profile cards) and
 * turns taps on them into dialogs, activity launches or backend requests. Each network call goes
 * through the BackgroundWorker by tag: executeTask does the work for a tag and onTaskFinished
 * applies the Result to the fields and the OfferAdapter. refreshOffers, called from outside, reads
 * the cached notice and profile and starts one request per feature the notice enables. The fields
 * adsResponse, profileResponse and noticeResponse are shared between these callbacks and feed
 * adapter.updateData. Dialogs report back through onConfirm by dialog type, which reads state such
 * as pendingAd that the tap handler stored first.
 */
package torvito.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CustomGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.activity.GigsActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.activity.YoutubeActivity;
import torvito.adapter.OfferAdapter;
import torvito.adapter.layout.OfferSpanSizeLookup;
import torvito.adapter.model.OfferAdTall;
import torvito.backend.AdBackend;
import torvito.backend.GigsBackend;
import torvito.backend.InstallStepBackend;
import torvito.backend.InstalledBackend;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.Affiliate;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.GigsCatResponse;
import torvito.backend.model.GigsFeaturedResponse;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Response;
import torvito.common.Update;
import torvito.core.BackgroundWorker;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.dialog.MooDialog;
import torvito.dialog.PlayDialog;
import torvito.receiver.DailyGemReceiver;
import torvito.service.HeadRequestService;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.trialpay.android.Trialpay;

import io.intercom.android.sdk.Intercom;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import torvito.core.App;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;

/**
 * The fragment is its own listener for the retry snackbar action, the adapter, the worker's task
 * callbacks and MooDialog, so every callback runs on this one instance and shares its fields.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class ProfileOfferTabFragment extends Fragment
    implements View.OnClickListener, OfferAdapter.Listener, BackgroundWorker.Callbacks, MooDialog.Listener {
  /**
   * Anchor view for the snackbar shown when the offer fetch fails.
   */
  private RelativeLayout container;
  private RecyclerView recyclerView;

  private OfferAdapter adapter;
  private BackgroundWorker worker;
  private AdBackend adBackend;
  private ProfileBackend profileBackend;

  private Button retryButton;
  private View errorView;
  private TextView errorLabel;

  /**
   * Set only when the offer fetch fails. onClick refetches only while it is true and clears it
   * first, so a second tap does not start a second request.
   */
  private boolean needsRetry;
  /**
   * True from onPause or onSaveInstanceState until onResume. Every dialog path checks it, so no
   * dialog is shown while the fragment is in the background.
   */
  private boolean paused;

  /**
   * Filled from the profile in refreshOffers. Third-party actions 2 and 3 do nothing while it is
   * null.
   */
  private String uid;
  private SharedPreferencesUtil prefs;

  /**
   * Reset to 0 by refreshOffers, raised once per request it starts, and lowered by finishRequest.
   * finishRequest stops the spinner whatever the count is.
   */
  private int pendingRequests;
  private SwipeRefreshLayout swipeRefresh;

  /**
   * Holds the timer of the latest double-bonus scheduling. onPause and onDestroy cancel it so the
   * delayed dialog does not fire after the fragment leaves the screen.
   */
  private Timer doubleBonusTimer;

  // ad connection
  private Ad tappedAd;
  /**
   * Ad from the last onAdClick. onConfirm reads it when an install or low-performance dialog is
   * confirmed.
   */
  private Ad pendingAd;
  /**
   * Tall card whose loading state is switched on while its skip is posted, and off again when that
   * task finishes.
   */
  private OfferAdTall currentOfferAd;
  private AlarmManager alarmManager;
  /**
   * Cached profile, read in refreshOffers. Needed for the gem update, the double-bonus check and
   * the VIP check.
   */
  private ProfileResponse profileResponse;
  private NoticeResponse noticeResponse;
  private AdsResponse adsResponse;
  /**
   * Declared but not read in this class.
   */
  private boolean skipFlag = false;

  // gigs connection
  private GigsBackend gigsBackend;
  /**
   * Last gigs category list fetched, which is handed to the adapter.
   */
  private GigsCatResponse[] gigsCategories;
  /**
   * Task id and user id that the "dialog_gigs" confirmation needs. openGigsTask clears both after
   * use.
   */
  private String pendingGigsTid;
  private String pendingGigsId;

  // installed connection
  private InstalledBackend installedBackend;
  /**
   * Created in onActivityCreated and used to sync install steps once per worker.
   */
  private InstallStepBackend installStepBackend;

  // third party
  private int pendingThirdPartyType;

  /**
   * Set when refreshOffers claims the gem after registration, so the success snackbar is skipped
   * for that one claim. It is cleared after a successful claim.
   */
  private boolean suppressClaimToast = false;
  private AffiliatesResponse affiliatesResponse;
  private Affiliate currentAffiliate;
  /**
   * True while the list is dragging or settling. Offer updates that arrive during a scroll are
   * held back so the grid does not change under the user's finger.
   */
  private boolean userScrolling;
  /**
   * False while a fetched offer list is waiting to be shown. The scroll-idle handler applies it
   * and sets this back to true.
   */
  private boolean offersApplied;


  /**
   * A null argument bundle is replaced with an empty one, so getArguments never returns null for
   * this fragment.
   */
  public static ProfileOfferTabFragment newInstance(Bundle args) {
    ProfileOfferTabFragment fragment = new ProfileOfferTabFragment();
    fragment.setArguments(args == null
        ? new Bundle()
        : args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The layout must provide the container, list, swipe-refresh and error views that are looked
    // up below.
    View rootView = inflater.inflate(R.layout.fragment_offer_tab, container, false);

    this.container = (RelativeLayout) rootView.findViewById(R.id.container);
    recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
    // Keeps up to 20 off-screen item views bound, so scrolling back does not rebind them.
    recyclerView.setItemViewCacheSize(20);
    recyclerView.setDrawingCacheEnabled(true);
    recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    adapter = new OfferAdapter(getActivity(), this);
    // Stable ids let the list match items across updateData calls instead of treating every
    // refresh as a full replacement.
    adapter.setHasStableIds(true);

    recyclerView.setAdapter(adapter);

    // The grid has 12 spans, and OfferSpanSizeLookup asks the adapter how many each item takes.
    // For example, 12 is a full-width card, 6 is half width and 4 is a third.
    CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(getContext(), 12);
    layoutManager.setSpanSizeLookup(new OfferSpanSizeLookup(adapter));
    recyclerView.setLayoutManager(layoutManager);
    // With no item animator, data refreshes redraw the items without change animations.
    recyclerView.setItemAnimator(null);

    // Scroll state drives userScrolling, and applies deferred offers once the list comes to rest.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        switch (newState) {
          case RecyclerView.SCROLL_STATE_IDLE:
            userScrolling = false;
            // A deferred update is applied only when all three responses are present and it has
            // not been applied yet, so each fetched offer list reaches the adapter once.
            if (!offersApplied && (adsResponse != null && profileResponse != null && noticeResponse != null) && adapter != null) {
              adapter.updateData(adsResponse, profileResponse, noticeResponse);
              offersApplied = true;
            }
            break;
          // Covers both the dragging and the settling states, so a fling also counts as scrolling.
          default:
            userScrolling = true;
            break;
        }
      }

      // Adds nothing to the base behaviour.
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
      }
    });
    // disable recycling
    recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
    swipeRefresh.setColorSchemeResources(R.color.primary);
    // The spinner starts on and stays on until the first finishRequest after data arrives.
    swipeRefresh.setRefreshing(true);
    // Pull-to-refresh does not fetch here. It asks the parent fragment, assumed to be a
    // ProfileFragment, to fetch the profile again.
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        if (getActivity() == null) return;
        if (getParentFragment() != null) {
          ((ProfileFragment) getParentFragment()).fetchProfile();
        }

      }
    });

    // Preferences hold the "show once" dialog flags read by the tap handlers.
    prefs = new SharedPreferencesUtil(getContext());

    // error view
    errorView = rootView.findViewById(R.id.error);
    // The error label and retry button are only changed by refreshOffers when every feature is
    // disabled.
    errorLabel = (TextView) rootView.findViewById(R.id.error_label);
    retryButton = (Button) rootView.findViewById(R.id.retry);

    return rootView;
  }

  /**
   * Runs setup once per worker: the null check keeps a second call from building another worker or
   * restarting the install-step sync.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (worker == null) {
      worker = new BackgroundWorker(getActivity());
      // initiate ad and profile backends
      adBackend = (AdBackend) worker.getValue("ad_backend.offer");
      if (adBackend == null) {
        adBackend = new AdBackend();
        worker.putValue("ad_backend.offer", adBackend);
      }
      profileBackend = (ProfileBackend) worker.getValue("profile_backend.offer");
      if (profileBackend == null) {
        profileBackend = new ProfileBackend(getContext());
        worker.putValue("profile_backend.offer", profileBackend);
      }

      // initiate gigs backend
      gigsBackend = (GigsBackend) worker.getValue("gigs_backend.offer");
      if (gigsBackend == null) {
        gigsBackend = new GigsBackend(getContext());
        worker.putValue("gigs_backend.offer", gigsBackend);
      }

      // initiate installed backend
      installedBackend = (InstalledBackend) worker.getValue("installed_backend");
      if (installedBackend == null) {
        installedBackend = new InstalledBackend();
        worker.putValue("installed_backend", installedBackend);
      }

      installStepBackend = (InstallStepBackend) worker.getValue("install_step_backend");
      if (installStepBackend == null) {
        installStepBackend = new InstallStepBackend();
        worker.putValue("install_step_backend", installStepBackend);
      }

      // The install-step sync returns no result, and onTaskFinished has no case for this tag, so
      // nothing happens when it completes.
      worker.execute("install_step_backend.get_apps_install_step", null, this);
    }
  }

  /**
   * Trialpay gets its lifecycle calls here and in onPause.
   */
  @Override public void onResume() {
    super.onResume();
    Trialpay.onResume(getActivity());
    paused = false;
  }

  /**
   * Showing a dialog fragment after state is saved would fail, so dialogs are blocked from this
   * point on.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    paused = true;
  }

  /**
   * Cancelling the timer stops a double-bonus dialog that is scheduled but has not shown yet.
   * stopMisc is left to the adapter.
   */
  @Override public void onPause() {
    super.onPause();
    Trialpay.onPause();
    paused = true;

    if (doubleBonusTimer != null) doubleBonusTimer.cancel();
    if (adapter != null) adapter.stopMisc();
  }

  /**
   * Only the two ".offer" backend keys and "offer_wall_adapter" are removed from the worker. The
   * gigs, installed and install-step backends stay stored.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (doubleBonusTimer != null) {
      doubleBonusTimer.cancel();
      doubleBonusTimer = null;
    }

    if (worker != null) {
      worker.removeValue("offer_wall_adapter");
      worker.removeValue("ad_backend.offer");
      worker.removeValue("profile_backend.offer");
      worker = null;
    }

    // destroy adapter
    if (adapter != null) {
      adapter.clear();
      adapter = null;
    }
  }

  /**
   * Runs the backend call for a tag and returns its Result for onTaskFinished. Tags with no
   * result, and unknown tags, return null.
   */
  @SuppressWarnings("ConstantConditions") @Override public Result executeTask(String tag, Bundle args) {
    switch (tag) {
      case "ad_backend.get_offers":
        // The ad backend is rebuilt and stored again if it is missing, because onDestroy removes
        // its key from the worker.
        if (adBackend == null) {
          adBackend = new AdBackend();
          worker.putValue("ad_backend.offer", adBackend);
        }
        Result result = adBackend.fetchAllAds();
        // reset ads response before analyzing results
        adsResponse = null;

        if (result.isSuccess()) {
          return result;
        } else {
          // A failed fetch is not passed on as it is: it is replaced by a new Result(null).
          return new Result(null);
        }
      case "profile_backend.update_gem":
        // Claims the profile's claim_gem value. It returns null when no profile is cached, which
        // onTaskFinished reports as a failed claim.
        return (profileResponse != null)
            ? profileBackend.requestGemUpdate(profileResponse.profile.claim_gem)
            : null;
      case "profile_backend.get_item":
        return profileBackend.fetchProfile(null);
      case "gigs_backend.get_tasks":
        return gigsBackend.getTasks();
      case "installed_backend.get_item":
        // Records the tapped ad as skipped, with the current time in seconds.
        return InstalledBackend.postSkippedApp(tappedAd, AppUtils.currentTimeSeconds());
      case "profile_backend.double_coin":
        // Expects the caller to put "double_coin_url" in args, as showDoubleBonusDialog does.
        return profileBackend.updateGem(args.getString("double_coin_url"));
      case "install_step_backend.get_apps_install_step":
        installStepBackend.syncInstallSteps();
        break;
      case "ad_backend.get_affiliates":
        return adBackend.fetchAffiliates();
      case "gigs_backend.get_featured_tasks":
        return gigsBackend.getFeaturedTasks();
      default: break;
    }
    return null;
  }

  /**
   * Applies each finished task to the fields and the UI. Offers, gigs tasks and featured gigs each
   * call finishRequest, and the other tags do not.
   */
  @Override public void onTaskFinished(String tag, Result result) {
    Response response;
    switch (tag) {
      case "ad_backend.get_offers":
        if (result.isSuccess()) {
          adsResponse = (AdsResponse) result.getData();
          // If the adapter was destroyed but an activity still exists, a new adapter is created so
          // the data has somewhere to go.
          if (adapter == null && getActivity() != null) {
            adapter = new OfferAdapter(getActivity(), this);
          }

          // While the user scrolls, the update is left to the scroll-idle handler, which is
          // signalled by offersApplied being false.
          if (userScrolling || adapter == null) {
            offersApplied = false;
          } else {
            adapter.updateData(adsResponse, profileResponse, noticeResponse);
            offersApplied = true;
          }

          // An empty offer list with offers enabled in the notice is logged to Intercom with the
          // server's reason. The explanation dialog is shown only if its flag is unset, and the
          // flag is stored before the dialog shows.
          if (adsResponse != null && adsResponse.ads != null && adsResponse.ads.length == 0) {
            if (noticeResponse != null && noticeResponse.torvito != null && noticeResponse.torvito.enable) {
              Map<String, Object> metadata = new HashMap<>();
              metadata.put("reason", adsResponse.ads_reason);

              Intercom.client().logEvent("no_torvito_ad", metadata);

              if (prefs != null && !prefs.getBoolean("dialog_no_app_offer", false) && getActivity() != null && !getActivity().isFinishing() && !paused) {
                prefs.putBoolean("dialog_no_app_offer", true);
                Bundle args = new Bundle();
                args.putString("dialog_type", "dialog_no_app_offer");
                MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "no_app_offer_dialog");
              }
            }
          } else if (adsResponse != null && adsResponse.ads != null && adsResponse.ads.length > 0) {
            showDoubleBonusDialog();
          }
        } else {
          needsRetry = true;
          // The snackbar action uses this fragment as its listener, so "try again" goes to
          // onClick, which checks needsRetry.
          Snackbar.make(container, result.getMessage(), Snackbar.LENGTH_LONG).setAction(R.string.try_again, this).show();
        }
        // Success and failure both finish the request, so the spinner stops either way.
        finishRequest();
        break;
      case "profile_backend.update_gem":
        // A claim counts as successful only if the task succeeded and the response's success flag
        // is set. The assignment inside the condition reuses the shared response variable.
        if (result != null && result.isSuccess() && ((response = (Response) result.getData()).success)) {
          if (!suppressClaimToast) {
            Utils.showSnackbar(AppResources.getString(R.string.claim_gem), getActivity());
          }

          // When offers are not shown in-app, a VIP user with a rewarded video ready gets the play
          // dialog. Otherwise a local broadcast asks a receiver to prompt instead.
          if (!Config.OFFERS_IN_APP) {
            Logger.debug("prompt dialog");
            if (!paused && getActivity() != null && profileResponse.profile.is_vip && torvito.common.Ad.isRewardedVideoReady()) {
              Bundle args = new Bundle();
              PlayDialog.newInstance(args)
                  .show(getActivity().getSupportFragmentManager(), "play_dialog");
            } else if (getContext() != null) {
              Intent intent = new Intent("play_video_watched_receiver");
              intent.putExtra("play_vip_dialog_prompt", true);
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
          }
          // After a successful claim the profile is fetched again to pick up the new balance, and
          // the one-shot toast suppression is reset.
          worker.execute("profile_backend.get_item", null, this);
          suppressClaimToast = false;
        } else {
          Utils.showSnackbar(AppResources.getString(R.string.fail_claim_gem), getActivity());
        }
        break;
      case "profile_backend.get_item":
        if (result.isSuccess()) {
          // The fresh profile goes straight to the adapter after clearMisc. The profileResponse
          // field still holds the value refreshOffers read.
          ProfileResponse updatedProfile = (ProfileResponse) result.getData();
          if (updatedProfile.success && adapter != null) {
            adapter.clearMisc();
            adapter.updateData(adsResponse, updatedProfile, noticeResponse);
          }
          // The alarm is rescheduled after every successful fetch, even when the profile's own
          // success flag is false.
          scheduleDailyGemAlarm();
        }
        break;
      case "gigs_backend.get_tasks":
        if (result.isSuccess()) {
          gigsCategories = (GigsCatResponse[]) result.getData();
          if (adapter != null) adapter.setGigsCategories(gigsCategories);
        }

        finishRequest();
        break;
      case "installed_backend.get_item":
        // Whatever the skip result, the card's spinner is turned off and the offers are fetched
        // again, so the skipped ad can drop out of the list.
        if (currentOfferAd != null) currentOfferAd.setLoading(false);
        worker.execute("ad_backend.get_offers", null, this);
        break;
      case "profile_backend.double_coin":
        if (result.isSuccess()) {
          response = (Response) result.getData();
          // A successful double-coin request asks the parent to fetch the profile again.
          if (response.success && getParentFragment() != null) {
            ((ProfileFragment) getParentFragment()).fetchProfile();
          }
        }
        break;
      case "ad_backend.get_affiliates":
        if (result.isSuccess()) {
          affiliatesResponse = (AffiliatesResponse) result.getData();
          // Only a non-empty affiliate list reaches the adapter, so an empty response leaves the
          // current cards in place.
          if (adapter != null && affiliatesResponse.affiliates != null && affiliatesResponse.affiliates.length > 0) {
            adapter.setAffiliates(affiliatesResponse);
          }
        }
        break;
      case "gigs_backend.get_featured_tasks":
        if (result.isSuccess()) {
          GigsFeaturedResponse[] featuredGigs = (GigsFeaturedResponse[]) result.getData();
          if (adapter != null) adapter.setFeaturedGigs(featuredGigs);
        }

        finishRequest();
        break;
      default: break;
    }
  }

  /**
   * The gem is claimed only when the spin finished. The gem dialog is shown either way, unless the
   * fragment is paused or Config hides it.
   */
  @Override public void onSpinResult(boolean isFinished) {
    if (isFinished) {
      worker.execute("profile_backend.update_gem", null, this);
    }

    // display gem dialog
    NoticeResponse response = NoticeBackend.getCachedNotice();

    if (getActivity() != null && !paused && !Config.HIDE_GEM_DIALOG) {
      Bundle args = new Bundle();
      // "dialog_gem_ready" is set only when a notice is cached, and then mirrors its
      // allow_daily_gem flag.
      if (response != null) args.putBoolean("dialog_gem_ready", response.allow_daily_gem);
      args.putString("dialog_type", "dialog_gem");
      MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "gem_dialog");
    }
  }

  @Override public void onWatchClick() {
    startActivity(new Intent(getContext(), PassiveVideoActivity.class));
  }

  /**
   * Opens the MooCode page in the in-app web view as a new task.
   */
  @Override public void onMooCodeClick() {
    if (getContext() != null) {
      Intent intent = new Intent(getContext(), WebviewActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("webview.type.page", "other_page");
      intent.putExtra("other_url", Link.moocodeUrl);
      intent.putExtra("webview.title", "MooCode");
      startActivity(intent);
    }
  }

  /**
   * In in-app mode the ad goes through a chain of dialogs: low performance first (until its flag
   * is set), then the pre-install notice, then install steps if a tutorial exists, and otherwise
   * the ad link opens at once. Nothing happens while paused, though pendingAd is still stored.
   */
  @Override public void onAdClick(Ad ad) {
    pendingAd = ad;
    String packageName;
    if (!paused) {
      if (Config.OFFERS_IN_APP) {
        if (pendingAd.low_performance && !prefs.getBoolean("dialog_low_performance", false)) {
          Bundle args = new Bundle();
          args.putString("dialog_type", "dialog_low_performance");
          MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "low_performance_dialog");
        } else if (!prefs.getBoolean("dialog_install", false)) {
          // show pre-install dialog
          Bundle args = new Bundle();
          args.putString("dialog_type", "dialog_install");
          args.putString("dialog_content", ad.uniqid);
          MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_dialog");
        } else if (InstallStepBackend.hasTutorialText(ad.uniqid)) {
          Bundle args = new Bundle();
          args.putString("dialog_type", "dialog_install_step");
          args.putString("dialog_content", ad.uniqid);
          MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_step_dialog");
        } else {
          torvito.common.Ad.handleAdClick(getActivity(), ad, ad.tracking_link, true);
        }
      } else {
        // Outside in-app mode the ad is handed to a companion app, found through the package ids
        // in the cached notice.
        packageName = null;
        NoticeResponse response = NoticeBackend.getCachedNotice();
        if (response != null) {
          for (String pkg : response.moocash_id) {
            // Each installed id overwrites the last, so the last match in moocash_id wins.
            if (Utils.isPackageAvailable(pkg)) packageName = pkg;
          }
        }

        if (packageName != null) { // the companion app is installed
          Intent intent = new Intent();
          intent.setClassName(packageName, "torvito.activity.ProfileActivity");
          // The ad goes to the companion app as JSON together with its tracking link, and
          // FLAG_ACTIVITY_CLEAR_TASK starts that app's task fresh.
          intent.putExtra("lockscreen_ad", App.getGson().toJson(ad));
          intent.putExtra("lockscreen_url", ad.tracking_link);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

          startActivity(intent);
        } else {
          String title, desc, url;
          title = AppResources.getString(R.string.lockscreen_offer_title_offer);
          desc = AppResources.getString(R.string.lockscreen_offer_description);
          url = "http://offers-hub.example";

          // With no companion app installed, the user is offered a link to get one.
          showMoocashAppDialog(title, desc, url);
        }
      }
    }
  }

  /**
   * Stores the ad and card for startTrackingService. The confirmation dialog is shown while the
   * "dialog_skip_ad" flag is false, and onConfirm then starts the tracking.
   */
  @Override public void onAdTallSkip(OfferAdTall offer) {
    tappedAd = offer.getAd();
    currentOfferAd = offer;
    if (!prefs.getBoolean("dialog_skip_ad", false)) {
      Bundle args = new Bundle();
      args.putString("dialog_type", "dialog_skip_ad");
      MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "skip_ad_dialog");
    } else {
      startTrackingService();
    }
  }

  /**
   * The type is stored so that onConfirm can run the same action after the third-party dialog.
   */
  @Override public void onItemIdClick(int thirdPartyType) {
    pendingThirdPartyType = thirdPartyType;
    if (!prefs.getBoolean("dialog_third_party", false)) {
      Bundle args = new Bundle();
      args.putString("dialog_type", "dialog_third_party");
      MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "third_party_dialog");
    } else {
      performOfferAction(thirdPartyType);
    }
  }

  /**
   * Each affiliate with instructions has its own preference key, "dialog_third_party_" plus its
   * id. For example, id 7 gives "dialog_third_party_7". Affiliates without instructions open right
   * away through action 0, which uses currentAffiliate.
   */
  @Override public void onAffiliateClick(Affiliate affiliate) {
    if (affiliate == null) return;
    currentAffiliate = affiliate;
    if (affiliate.instructions != null && affiliate.instructions.length() > 0) {
      String key = "dialog_third_party_" + affiliate.id;
      Logger.debug(key + ": " + String.valueOf(!prefs.getBoolean(key, false)));
      if (!prefs.getBoolean(key, false) && getActivity() != null) {
        Bundle args = new Bundle();
        args.putString("dialog_type", key);
        args.putString("dialog_title", affiliate.name);
        args.putCharSequence("dialog_content", affiliate.instructions);
        MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "third_party_dialog");
      } else {
        performOfferAction(0);
      }
    } else {
      performOfferAction(0);
    }
  }

  /**
   * Only category 10, gigs, has an action. Other loading cards ignore taps.
   */
  @Override public void onLoadingClick(int category) {
    // process loading card click
    switch (category) {
      case 10: // gigs
        openGigsActivity();
        break;
      default: break;
    }
  }

  /**
   * A missing profile is treated like a non-VIP user and opens the VIP cashout page.
   */
  @Override public void onVipClick() {
    if (profileResponse != null && profileResponse.profile.is_vip) {
      // User is VIP
    } else {
      // Open VIP view
      Intent intent = new Intent(getContext(), WebviewActivity.class);
      intent.putExtra("webview.type.page", "redeem.type.page");
      intent.putExtra("tracking_url", Link.vipCashoutUrl);
      startActivity(intent);
    }
  }

  @Override public void onUrlClick(String url) {
    openGigsPage(url);
  }

  /**
   * Maps the action to a load type: "auto_page" gives 0 (auto-redirect web page), "auto_video"
   * gives 1 (YouTube activity), and anything else gives -1 and does nothing. action must not be
   * null.
   */
  @Override public void onFlagChanged(String action, boolean isFeatured) {
    int loadType;
    if (action.equals("auto_page")) {
      loadType = 0;
    } else if (action.equals("auto_video")) {
      loadType = 1;
    } else {
      loadType = -1;
    }

    switch (loadType) {
      case 0:
        Intent pageIntent = new Intent(getContext(), WebviewActivity.class);
        pageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pageIntent.putExtra("webview.type.page", "auto_redirect_page");
        pageIntent.putExtra("is_featured", isFeatured);
        startActivity(pageIntent);
        break;
      case 1:
        Intent videoIntent = new Intent(getContext(), YoutubeActivity.class);
        videoIntent.putExtra("is_featured", isFeatured);
        startActivity(videoIntent);
        break;
      default: break;
    }
  }

  /**************************************************
   *
   *
   *          HELPER METHODS
   *
   *
   *
   *
   **************************************************/

  private void showDoubleBonusDialog() {
    // Schedules the double-coin dialog 10000 ms (10 s) after a non-empty offer list. Config must
    // enable the feature (or debug it), the profile must carry an available double_bonus_dialog,
    // and OneSignal must report notification permission as enabled.
    OSPermissionSubscriptionState oneSignal = OneSignal.getPermissionSubscriptionState();
    if ((Config.ENABLE_DOUBLE_BONUS || Config.DEBUG_DOUBLE_BONUS) && profileResponse != null && profileResponse.profile != null && profileResponse.profile.double_bonus_dialog != null && oneSignal.getPermissionStatus().getEnabled()) {
      boolean isAvailable = profileResponse.profile.double_bonus_dialog.available;
      // notificationDisabled is true only when Utils.getSecurityStatus() returns exactly "none".
      boolean notificationDisabled = Utils.getSecurityStatus().equals("none");

      if (getActivity() != null && !getActivity().isFinishing() && !paused && isAvailable && notificationDisabled) {
        // Each call makes a new Timer, and the field keeps only the latest, which is the one
        // onPause and onDestroy cancel.
        doubleBonusTimer = new Timer();
        doubleBonusTimer.schedule(new TimerTask() {
          @Override public void run() {
            // The task checks paused again when it runs, because the fragment may have gone to the
            // background during the 10 s wait.
            if (!paused && getFragmentManager() != null) {

              Bundle args = new Bundle();
              args.putString("dialog_type", "dialog_double_coin");
              MooDialog.newInstance(ProfileOfferTabFragment.this, args).show(getFragmentManager(), "double_coin_dialog");
              // The start link is added to args after the dialog is created with them, and is then
              // sent with the double-coin request.
              args.putString("double_coin_url", profileResponse.profile.double_bonus_dialog.start_link);
              worker.restart("profile_backend.double_coin", args, ProfileOfferTabFragment.this);
            }
          }
        }, 10000);
      }
    }
  }

  /**
   * The only click routed here is the snackbar's retry action.
   */
  @Override public void onClick(View v) {
    if (needsRetry) {
      needsRetry = false;
      worker.execute("ad_backend.get_offers", null, this);
    }
  }

  @Override public void onConfirm(String type) {
    switch (type) {
      case "dialog_install":
      case "dialog_install_step":
        // Both install dialogs end by opening the pending ad's tracking link.
        if (pendingAd != null) torvito.common.Ad.handleAdClick(getActivity(), pendingAd, pendingAd.tracking_link, true);
        break;
      case "dialog_third_party":
        performOfferAction(pendingThirdPartyType);
        break;
      case "dialog_gem":
        // Confirming the gem dialog opens the offers hub page in a browser.
        Update.openUrl(getContext(), "http://offers-hub.example/joy");
        break;
      case "dialog_gigs":
        if (pendingGigsTid != null && pendingGigsId != null)
          openGigsTask(pendingGigsTid, pendingGigsId);
        break;
      case "dialog_skip_ad":
        if (tappedAd != null) startTrackingService();
        break;
      case "dialog_low_performance":
        // Repeats the rest of onAdClick's chain after the low-performance warning, so the
        // pre-install and install-step dialogs still come in the same order.
        if (pendingAd == null || getActivity() == null || getActivity().getSupportFragmentManager() == null) break;
        SharedPreferencesUtil sharedPrefs = new SharedPreferencesUtil(getActivity());
        // show pre-install dialog
        if (!sharedPrefs.getBoolean("dialog_install", false)) {
          Bundle args = new Bundle();
          args.putString("dialog_type", "dialog_install");
          args.putString("dialog_content", pendingAd.uniqid);
          MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_dialog");
        }
        // show install step dialog
        else if (InstallStepBackend.hasTutorialText(pendingAd.uniqid)) {
          Bundle args = new Bundle();
          args.putString("dialog_type", "dialog_install_step");
          args.putString("dialog_content", pendingAd.uniqid);
          MooDialog.newInstance(this, args).show(getActivity().getSupportFragmentManager(), "install_step_dialog");
        } else {
          torvito.common.Ad.handleAdClick(getActivity(), pendingAd, pendingAd.tracking_link, true);
        }

        break;
      default: break;
    }
  }

  /**
   * Dismissing a dialog needs no action, so the pending fields keep their values.
   */
  @Override public void onDismiss() {
  }

  /**
   * Sets a one-shot wake-up alarm for DailyGemReceiver, based on the cached profile's
   * gem_reset_duration.
   */
  private void scheduleDailyGemAlarm() {
    Intent intent = new Intent(getContext(), DailyGemReceiver.class);
    // A fixed request code and the same intent give the same PendingIntent, so AlarmManager.set
    // replaces the earlier alarm instead of adding another one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 333333, intent, 0);

    if (alarmManager == null && getContext() != null) {
      alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(System.currentTimeMillis());
    ProfileResponse profileResponse = ProfileBackend.getProfile();

    // The delay is in seconds. For example, 3600 sets the alarm for one hour from now, and 0 or
    // less sets it for now.
    if (profileResponse.profile.gem_reset_duration > 0)
      calendar.add(Calendar.SECOND, profileResponse.profile.gem_reset_duration);

    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
  }

  /**
   * Expects tappedAd to be set by onAdTallSkip. It posts the skip through the worker and sends a
   * request to the ad's tracking link through HeadRequestService.
   */
  private void startTrackingService() {
    if (currentOfferAd != null) currentOfferAd.setLoading(true);
    worker.restart("installed_backend.get_item", null, this);

    Intent trackingService = new Intent(getContext(), HeadRequestService.class);
    trackingService.putExtra("tracking_url", tappedAd.tracking_link);
    getContext().startService(trackingService);
  }

  private void finishRequest() {
    // Lowers the counter and always stops the spinner.
    pendingRequests--;
    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
  }

  /**
   * Public entry used by refreshOffers after registration, and open to other callers.
   */
  public void requestGemUpdate() {
    worker.execute("profile_backend.update_gem", null, this);
  }

  /**
   * Does nothing before the view has created the adapter. Otherwise it reloads the cached notice
   * and profile, then starts the requests for each feature the notice enables.
   */
  public void refreshOffers(FragmentActivity activity) {
    if (adapter == null) return;
    pendingRequests = 0;
    noticeResponse = NoticeBackend.getCachedNotice();
    profileResponse = ProfileBackend.getProfile();

    swipeRefresh.setRefreshing(true);
    // With no cached notice, only the affiliates request below is started.
    if (noticeResponse != null) {
      // With every feature off, including the offers (torvito), the empty message shows and no
      // request is sent.
      if (!noticeResponse.torvito.enable && !noticeResponse.gig.enable && !noticeResponse.allow_daily_gem && !noticeResponse.video.enable && !noticeResponse.code.enable && !noticeResponse.trialpay.enable && !noticeResponse.peanutlab.enable && !noticeResponse.adscendmedia.enable) {
        retryButton.setVisibility(View.GONE);
        errorLabel.setText(R.string.offer_tab_empty);
        errorView.setVisibility(View.VISIBLE);
        finishRequest();
        return;
      }

      if (noticeResponse.torvito.enable) {
        // Each request is counted before it starts, so the count covers them even if one finishes
        // early.
        pendingRequests++;
        worker.execute("ad_backend.get_offers", null, this);
      }

      if (noticeResponse.gig.enable) {
        // Counts 2 because gigs needs both the task list and the featured tasks.
        pendingRequests += 2;
        worker.execute("gigs_backend.get_tasks", null, this);
        worker.execute("gigs_backend.get_featured_tasks", null, this);
      }

      // Cached data is shown at once, so the grid fills before the network replies. Counting and
      // finishing this step in place also stops the spinner.
      if (profileResponse != null && adapter != null) {
        pendingRequests++;
        adapter.updateData(adsResponse, profileResponse, noticeResponse);
        finishRequest();
      }

      if (profileResponse != null && profileResponse.profile != null) {
        uid = String.valueOf(profileResponse.profile.uid);
      }

      if (noticeResponse != null && noticeResponse.trialpay != null && noticeResponse.trialpay.enable) {
        // Trialpay is started with the uid found above, which may still be null if the profile
        // lacks one.
        torvito.common.Ad.initTrialpay(getActivity(), uid);
      }
    }

    // Affiliates are fetched on every refresh, whatever the notice says.
    worker.execute("ad_backend.get_affiliates", null, this);

    if (prefs == null) prefs = new SharedPreferencesUtil(activity);
    // The flag is cleared before the claim, so a registration triggers only one gem update.
    if (prefs.getBoolean("loginActivity.registered", false)) {
      // user has registered, request gem update manually
      prefs.putBoolean("loginActivity.registered", false);
      suppressClaimToast = true;
      requestGemUpdate();
    }
  }


  /**
   * Type 1 fires the Trialpay event. Types 2 and 3 need a uid. Any other type opens the current
   * affiliate's click URL if one is set. The pending type is always reset to 0.
   */
  private void performOfferAction(int type) {
    if (type == 1) {
      torvito.common.Ad.fireTrialpayEvent();
    } else if (type == 2) {
      if (uid != null) torvito.common.Ad.openPeanutLabs(getActivity(), uid);
    } else if (type == 3) {
      if (uid != null) torvito.common.Ad.openOffersWall(getActivity(), uid);
    } else if (currentAffiliate != null) {
      Utils.openUrlInBrowser(getContext(), currentAffiliate.click_url);
    }

    pendingThirdPartyType = 0;
  }

  private void openGigsTask(String gigsTid, String gigsId) {
    Intent intent = new Intent(getContext(), GigsActivity.class);
    intent.putExtra("gigs_link", Link.taskUrl + "tid=" + gigsTid);
    // The task id is passed as a number only when gigsId equals the current uid, and 0 otherwise.
    // For example, tid "42" with a matching id gives 42. A tid that is not numeric would throw in
    // parseInt.
    intent.putExtra("gigs_id", (gigsId.equals(ProfileBackend.getUid()) ? Integer.parseInt(gigsTid) : 0));
    startActivity(intent);

    pendingGigsTid = null;
    pendingGigsId = null;
  }

  private void openGigsPage(String url) {
    Intent intent = new Intent(getContext(), GigsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Links containing "tasks/" go in as a filter, and every other value, null included, goes in
    // as a plain page.
    if (url != null && url.contains("tasks/")) {
      intent.putExtra("filter_link", url);
    } else {
      intent.putExtra("other_url", url);
    }
    startActivity(intent);
  }

  private void openGigsActivity() {
    Intent intent = new Intent(getContext(), GigsActivity.class);
    startActivity(intent);
  }

  private void showMoocashAppDialog(String title, String desc, final String url) {
    // Once the user has checked "skip", the link opens directly with no dialog.
    if (prefs != null && prefs.getBoolean("no_moocash_app_skip", false)) {
      Utils.openUrl(url);
    } else {
      View checkBox = LayoutInflater.from(getContext()).inflate(R.layout.checkbox, null);
      final CheckBox skipCB = (CheckBox) checkBox.findViewById(R.id.skip);

      // The dialog cannot be dismissed by tapping outside. Only "get" stores the checkbox state;
      // cancel closes it without changing the preference.
      new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
          .setCancelable(false)
          .setView(checkBox)
          .setTitle(title)
          .setMessage(desc)
          .setPositiveButton(R.string.get, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Utils.openUrl(url);
              prefs.putBoolean("no_moocash_app_skip", skipCB.isChecked());
            }
          })
          .setNegativeButton(R.string.cancel, null)
          .create()
          .show();
    }

  }
}
