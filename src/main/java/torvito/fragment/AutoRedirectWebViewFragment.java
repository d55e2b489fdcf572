/*
 * Shows a chain of web pages, each of which must stay open for a minimum number of seconds before
 * the next one is requested. onActivityCreated asks the BackgroundWorker for the first page.
 * onTaskFinished takes each response and either loads the page at once or, if the user touched the
 * web view, waits for a tap on the floating button. When a loaded page finishes, the web client
 * starts UpdateTimerRunnable, which counts down on the main thread and then sends a verification
 * request whose answer returns through onTaskFinished. userTouched, pendingRetry, paused and
 * elapsedSeconds are shared by these paths.
 */
package torvito.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.GigsBackend;
import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.core.BackgroundWorker;
import torvito.core.Result;
import moo.locker.util.AppResources;

import com.moolocker.R;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment implements View.OnTouchListener, BackgroundWorker.Callbacks {
  private Toolbar toolbar;
  private WebView webView;
  private FloatingActionButton fab;
  private TextView countdownText;
  private ProgressBar progressBar;

  private ActionBar actionBar;
  private BackgroundWorker backgroundWorker;
  private View rootView;
  private GigsBackend gigsBackend;
  private AutoRedirectGigsResponse response;
  /**
   * Set by onTouch on a press and cleared when a page loads or the no-page dialog runs; it decides
   * whether a new page loads automatically or waits for the button.
   */
  private boolean userTouched;
  /**
   * Set when the backend has no page while the user was interacting; the next button tap then
   * shows the no-page dialog instead of loading.
   */
  private boolean pendingRetry;
  /**
   * Makes a timer tick that still runs after onPause return without rescheduling itself.
   */
  private boolean paused;
  /**
   * Seconds spent on the current page: 0 right after loadNextPage, counting up during the wait,
   * and -1 while the timer is stopped waiting for a button tap.
   */
  private int elapsedSeconds;
  private int minWatchTime;
  private UpdateTimerRunnable timerRunnable;

  private AlertDialog alertDialog;
  private Handler handler;

  public static AutoRedirectWebViewFragment newInstance(Bundle bundle) {
    AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();
    fragment.setArguments(bundle == null ? new Bundle() : bundle);
    return fragment;
  }

  @Override
  @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);

    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
    webView = (WebView) rootView.findViewById(R.id.web);
    // The touch listener only records interaction; it does not consume events.
    webView.setOnTouchListener(this);
    fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A pending retry turns this tap into the no-page dialog and consumes the flag; otherwise
        // the tap loads the page held in response.
        if (pendingRetry) {
          showNoPageDialog();
          pendingRetry = false;
        } else {
          loadNextPage();
        }
      }
    });
    countdownText = (TextView) rootView.findViewById(R.id.fab_countdown);
    progressBar = (ProgressBar) rootView.findViewById(R.id.fab_progress);
    progressBar.getIndeterminateDrawable().setColorFilter(
        getResources().getColor(R.color.primary),
        android.graphics.PorterDuff.Mode.SRC_IN);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Passes the base class's currentUrl; the timer start lives in this client's onPageFinished.
    webView.setWebViewClient(new AutoRedirectCustomWebViewClient(rootView, currentUrl, "autoRedirectWebview_fragment.init"));
    webView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity != null) {
      activity.setSupportActionBar(toolbar);
      actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.setTitle("");
        actionBar.setSubtitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(AppResources.getColor(R.color.primary)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
      }
    }

    // The worker is created only once per fragment instance. The backend is reused if one is
    // already stored in the worker under "gigs_backend.getPage", and otherwise created and stored
    // there.
    if (backgroundWorker == null) {
      backgroundWorker = new BackgroundWorker(getActivity());
      gigsBackend = (GigsBackend) backgroundWorker.getValue("gigs_backend.getPage");
      if (gigsBackend == null) {
        gigsBackend = new GigsBackend(getContext());
        backgroundWorker.putValue("gigs_backend.getPage", gigsBackend);
      }
    }
    // Starts the first-page request on every activity creation; the result comes back to
    // onTaskFinished with this fragment as the callback.
    backgroundWorker.restart("gigs_backend.getRedirectPage", null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    paused = false;

    // A zero delay runs the next tick at once, so the countdown resumes from the current
    // elapsedSeconds.
    if (handler != null && timerRunnable != null) {
      handler.postDelayed(timerRunnable, 0);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    paused = true;
    // Removing the queued tick stops the countdown; the paused flag covers a tick that runs
    // anyway.
    if (handler != null && timerRunnable != null) {
      handler.removeCallbacks(timerRunnable);
    }
  }

  @Override
  public Result executeTask(final String task, Bundle param) {
    // A null param is replaced, and is_featured, default false, is copied from the arguments into
    // every request.
    if (param == null) {
      param = new Bundle();
    }

    if (getArguments() != null) {
      param.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
    }

    switch (task) {
      case "gigs_backend.getRedirectPage":
        return gigsBackend.getRedirectPage(param);

      case "gigs_backend.verifyRedirectPage":
        return gigsBackend.verifyRedirectPage(param);
    }

    // Any other task falls through to the base class.
    return super.executeTask(task, param);
  }

  @Override
  public void onTaskFinished(String task, Result result) {
    super.onTaskFinished(task, result);

    switch (task) {
      case "gigs_backend.getRedirectPage":
      case "gigs_backend.verifyRedirectPage":
        // Both tasks are handled alike: the result replaces response, and its page_info is what
        // loadNextPage loads next. Unsuccessful results change nothing.
        if (result.isSuccess()) {
          response = (AutoRedirectGigsResponse) result.getData();
          if (response.success) {
            fab.setVisibility(View.VISIBLE);

            // if user have not touched this webview, then start the loading of new webview
            if (userTouched) {
              // Setting -1 stops the timer, and the button is re-enabled with the primary tint so
              // the user chooses when to move on.
              elapsedSeconds = -1;
              fab.setClickable(true);
              fab.setBackgroundTintList(ColorStateList.valueOf(AppResources.getColor(R.color.primary)));
              progressBar.setVisibility(View.INVISIBLE);
            } else {
              loadNextPage();
            }

          } else {
            // No page is available: the dialog appears at once unless the user is interacting, in
            // which case it waits for the next button tap.
            if (!userTouched) {
              showNoPageDialog();
            } else {
              pendingRetry = true;
            }
          }
        }
        break;
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public boolean onTouch(View view, MotionEvent event) {
    // Only a press counts. Returning false leaves scrolling and clicks to the web view.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      userTouched = true;
    }
    return false;
  }

  /**
   * Shows at most one dialog at a time. The dialog cannot be cancelled, and OK finishes the
   * activity. userTouched is cleared even when no dialog is shown.
   */
  public void showNoPageDialog() {

    if (getActivity() != null && !getActivity().isFinishing()) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
            .setCancelable(false)
            .setMessage(R.string.no_page_retry)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
              }
            })
            .show();
      }
    }
    userTouched = false;
  }

  /**
   * Requires response to be set. Resetting elapsedSeconds to 0 is what lets onPageFinished start
   * the timer. The button is greyed, disabled and stripped of its icon while the countdown text
   * shows.
   */
  private void loadNextPage() {
    userTouched = false;

    minWatchTime = response.page_info.min_watch_time;
    elapsedSeconds = 0;

    setUrlAndLoad(response.page_info.url);

    fab.setBackgroundTintList(ColorStateList.valueOf(AppResources.getColor(R.color.light_grey2)));
    fab.setClickable(false);
    countdownText.setVisibility(View.VISIBLE);
    fab.setImageResource(0);
  }

  /**
   * Each run either ends the wait or advances one second and reschedules itself 1000 ms later.
   * With minWatchTime 3, the first run shows "2s", then "1s" and "0s", and the fourth run sends
   * the verification.
   */
  class UpdateTimerRunnable implements Runnable {
    @Override
    public void run() {
      if (paused || elapsedSeconds == -1) {
        return;
      }

      // At the limit the runnable does not reschedule. It swaps in the next icon, shows the
      // spinner, and sends gid and ts for verification.
      if (elapsedSeconds >= minWatchTime) {
        fab.setImageResource(R.drawable.ic_next);
        countdownText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        Bundle param = new Bundle();
        param.putString("tid", response.gid);
        param.putInt("ts", response.ts);
        backgroundWorker.restart("gigs_backend.verifyRedirectPage", param, AutoRedirectWebViewFragment.this);

      } else {
        elapsedSeconds++;
        countdownText.setText(String.format(Locale.US, "%ds", minWatchTime - elapsedSeconds));
        handler.postDelayed(this, 1000);
      }
    }
  }

  private class AutoRedirectWebViewJavascriptInterface extends CustomJavascriptInterface {
  }
  public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {
    AutoRedirectCustomWebViewClient(View rootView, String url, String tag) {
      super(rootView, url, tag);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (actionBar != null) {
        // A blank page's title is neither shown nor allowed to start the timer.
        if (view.getTitle().equals("about:blank")) {
          return;
        }
        actionBar.setTitle(view.getTitle());

        // Only the first load after loadNextPage starts the timer. Later finishes, such as
        // redirects, find elapsedSeconds above 0.
        if (elapsedSeconds == 0) {
          // Handler on the main looper, so ticks update the views on the UI thread.
          handler = new Handler(Looper.getMainLooper());
          timerRunnable = new UpdateTimerRunnable();
          // update timer first
          handler.postDelayed(timerRunnable, 0);
          progressBar.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
}
