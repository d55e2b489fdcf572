/*
 * Drives a lock-screen feature for a host app. It keeps settings in preferences, walks the user
 * through runtime and draw-over-apps permissions, starts or stops the overlay service and two
 * repeating broadcast alarms, and runs the PIN and lock-type dialogs. Nearly all state sits in
 * static fields, so a created instance mostly writes into those statics and registers itself as
 * the PIN dialog listener. The permission chain runs requestOverlayPermission, then
 * onRequestPermissionsResult (code 1000), then requestOverlayPermission again, then
 * onActivityResult (code 1001), and ends in startLockScreen once both checks pass.
 */
package moo.locker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import common.R;

import java.util.Calendar;
import java.util.List;

import moo.locker.activity.PermissionActivity;
import moo.locker.backend.LockscreenManager;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.SharedBackend;
import moo.locker.backend.model.Ad;
import moo.locker.core.AppConfig;
import moo.locker.core.ApiClient;
import moo.locker.core.Logger;
import moo.locker.dialog.PinDialog;
import moo.locker.receiver.InstalledDeviceReceiver;
import moo.locker.receiver.SearchDBReceiver;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.LockscreenOverlay;
import moo.locker.util.PrefsStore;
import moo.locker.util.ScreenSize;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class ScreenLockManager implements PinDialog.PinDialogListener {
	/**
	 * Written only by setActive in the shown code.
	 */
	public static boolean active;
	public static boolean debugMode;
	private static PendingIntent installedDeviceIntent;
	private static PendingIntent searchDbIntent;
	private static AlarmManager alarmManager;
	/**
	 * Starts empty; setUserId replaces it and also persists it under "user_id".
	 */
	private static String userId = "";
	private static Context appContext;
	private static FragmentManager fragmentManager;
	private static boolean initialized = true;
	private static PrefsStore prefs;
	private static PrefsStore permissionPrefs;
	/**
	 * Replaced by startLockScreen and setupLockScreen. Its getValue() is used as an index into
	 * lockOptions: 0 is no lock and 1 is PIN.
	 */
	private static SharedBackend securityPrefs;
	private static SearchBackend searchBackend;
	/**
	 * Passed to upsertItem in startLockScreen, so setLockType must run first or 0 is used.
	 */
	private static int lockType;
	private static CookieManager cookieManager = CookieManager.getInstance();
	/**
	 * Filled lazily by getLockTypeName and read by showLockTypeDialog as the single-choice list.
	 */
	private static String[] lockOptions;
	private static LockscreenManager lockScreenController;
	private static Activity currentActivity;
	private static PinCallback pinCallback;
	/**
	 * Holds the most recently constructed instance, so PIN dialog results reach that instance's
	 * onPinCreated and onPinVerified.
	 */
	private static PinDialog.PinDialogListener listener;
	/**
	 * Shared so that a new showPermissionDialog call can dismiss the previous dialog and the
	 * button handlers can close the current one.
	 */
	private static AlertDialog permissionDialog;
	/**
	 * Holds the re-show interval in seconds. It is recomputed on every shouldShowPermissionDialog
	 * call.
	 */
	private static int permissionDays;

	/**
	 * Reports the outcome of the lock-type flow. onLockEnabled follows a created PIN;
	 * onLockDisabled follows picking the first option.
	 */
	public interface PinCallback {
		void onLockEnabled();

		void onLockDisabled();
	}

	/**
	 * Meant for the host Activity. Every call site checks instanceof first, so an activity that
	 * doesn't implement it gets no notices.
	 */
	public interface PermissionCallback {
		void onPermissionGranted();

		void onPermissionDenied();

		void onPermissionCancelled();
	}

	/**
	 * AppConfig.init runs before anything else so later AppConfig.getContext and getTracker calls
	 * have a context. The constructor is package-private, so outside callers use create().
	 */
	ScreenLockManager(final Context context) {
		AppConfig.init(context);
		listener = this;
		prefs = new PrefsStore(context);
	}

	public void setAppContext(final Context context) {
		appContext = context;
	}

	/**
	 * Creates permissionPrefs lazily from AppConfig.getContext, which relies on the constructor
	 * having run AppConfig.init.
	 */
	public void saveUpdateResponse(String response) {
		if(permissionPrefs == null) {
			permissionPrefs = new PrefsStore(AppConfig.getContext());
		}
		permissionPrefs.putString("update_response", response);
	}

	/**
	 * Forward the host Activity's onActivityResult here. resultCode and data are ignored; the
	 * outcome is read by re-checking overlay access.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
										Intent data, Activity activity) {
		// 1001 matches the overlay settings screen (on MIUI, PermissionActivity) started in requestOverlayPermission.
		if(requestCode == 1001) {
			Logger.debug("Build.VERSION.SDK_INT:" + (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && hasOverlayPermission(activity)));
			// On a grant, requestOverlayPermission finds both checks passing and falls through to
			// startLockScreen. At SDK 22 and below this branch is never taken, so denial is
			// reported.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && hasOverlayPermission(activity)) {
				if(activity instanceof PermissionCallback) {
					((PermissionCallback) activity).onPermissionGranted();
				}
				requestOverlayPermission(activity);
			} else {
				if(activity instanceof PermissionCallback) {
					((PermissionCallback) activity).onPermissionDenied();
				}
			}
		}
	}

	/**
	 * Forward the host's onRequestPermissionsResult here; code 1000 matches the requestPermissions
	 * call in requestOverlayPermission.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
		if(requestCode == 1000) {
			// An empty grantResults skips the check and still moves on, and
			// requestOverlayPermission asks again if anything is still missing.
			if(grantResults.length > 0) {
				boolean allGranted = true;
				// A single refused permission is enough to report denial and stop the chain.
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
					}
				}
				if(!allGranted) {
					if(activity instanceof PermissionCallback) {
						((PermissionCallback) activity).onPermissionDenied();
					}
					return;
				}
			}
			// The runtime permissions are settled, so the chain moves to the overlay step.
			requestOverlayPermission(activity);
		}
	}
	/** Sets the server url. */
	public void setServerUrl(final String serverUrl) {
		// A null argument keeps the previous ApiClient.serverUrl.
		if (serverUrl != null)
			ApiClient.serverUrl = serverUrl;
	}

	/** Get the FanId. */
	public static String getFanId(final Context context) {
		// A null context returns "" without touching prefs; otherwise prefs is created on first
		// use.
		if(context == null)
			return "";

		if (prefs == null)
			prefs = new PrefsStore(context);

		return prefs.getString("fan_id", "");
	}

	/** Sets if logging is enabled. */
	public void setLoggingEnabled(final boolean isEnabled) {
		AppConfig.loggingEnabled = isEnabled;
	}

	/** Sets debug mode. */
	public void setDebugMode(final boolean isDebug) {
		AppConfig.debugMode = isDebug;
	}

	/** Sets active. */
	public void setActive(final boolean isActive) {
		active = isActive;
	}

	/** Sets the user id. */
	public void setUserId(final String id) {
		userId = id;
		// Needs prefs, which the constructor creates.
		prefs.putString("user_id", userId);
	}

	/** Sets the lockType. */
	public void setLockType(final int lType) {
		lockType = lType;
	}

	/** Create ScreenLockManager. */
	public static ScreenLockManager create(final Context context) {
		return new ScreenLockManager(context);
	}

	/**
	 * Gets the User Id.
	 *
	 * @return user id.
	 */
	public static String getUserId(Context context) {
		// Static so it can run before any instance exists; prefs is created lazily from the given
		// context.
		if(context == null) {
			return "";
		}
		if(prefs == null) {
			prefs = new PrefsStore(context);
		}
		return prefs.getString("user_id", "");
	}

	/**
	 * Sets the Google Analytics Id.
	 *
	 * @param id GA Id.
	 */
	public void setGaId(String id) {
		prefs.putString("ga_id", id);
		AppConfig.getTracker().setGaId(id);
	}

	/**
	 * Gets Google Analytics Id.
	 *
	 * @return GA Id.
	 */
	public static String getGaId(Context context) {
	    if(context == null)
            return "";

		if(prefs == null) {
			prefs = new PrefsStore(context);
        }
		return prefs.getString("ga_id", "");
	}

	/** Starts the lockscreen service. */
	public static void startLockScreen(final Activity context) {
		// The steps run in this order: start the overlay service, register the lock type, mark the
		// running flag, arm the alarms, seed the security settings, then mark the host package's
		// item as displayed.
		LockscreenOverlay
				.startService(context.getApplicationContext(), false);
		// A fresh controller replaces any cached one on each call.
		lockScreenController = new LockscreenManager(context);
		lockScreenController.upsertItem(lockType,
				context.getApplicationContext());
		prefs = new PrefsStore(context);
		prefs.putBoolean("is_lockscren_running", true);
		if (lockScreenController == null)
			lockScreenController = new LockscreenManager(
					context.getApplicationContext());

		// Both schedulers probe for an existing PendingIntent first, so calling startLockScreen
		// again does not reset running alarms.
		scheduleInstalledDeviceCheck(context.getApplicationContext());
		scheduleSearchDb(context.getApplicationContext());

		if (prefs != null) {
			int securityType;
			String securityKey;

			securityPrefs = new SharedBackend(
					context.getApplicationContext());// Get security settings

			// Security settings are seeded from the "settings_security_type" and
			// "settings_security_pin_pass" prefs only when SharedBackend has none yet. Later calls
			// keep what is stored.
			if (!securityPrefs.hasSettings()) {
				securityType = prefs
						.getInt("settings_security_type", 0);
				securityKey = prefs.getString(
						"settings_security_pin_pass", "");
				securityPrefs.createSettings(false, true,
						true, securityType, securityKey);
			}
		}

		lockScreenController.setItemDisplay(
				AppUtils.getPackageName(context.getApplicationContext()),
				true);
	}

	/**
	 * Undoes startLockScreen: it stops the service, cancels both alarms, clears the running flag
	 * and hides the host package's item.
	 */
	public static void stopLockScreen(final Activity context) {
		LockscreenOverlay.stopService(context.getApplicationContext());
		cancelAlarms(context);
		if (lockScreenController == null)
			lockScreenController = new LockscreenManager(
					context.getApplicationContext());
		prefs = new PrefsStore(context);
		prefs.putBoolean("is_lockscren_running", false);
		lockScreenController.setItemDisplay(
				AppUtils.getPackageName(context.getApplicationContext()),
				false);
	}

	/**
	 * Schedules the SearchDBReceiver to run weekly, or broadcasts to it right
	 * away when the alarm is already set or there are no searches.
	 *
	 * @param context Android Context.
	 */
	private static void scheduleSearchDb(final Context context) {
		final Intent i = new Intent(context, SearchDBReceiver.class);

		// With FLAG_NO_CREATE, getBroadcast returns null when no PendingIntent with request code
		// 222222 and this receiver exists, so alarmUp tells whether one is still registered.
		final boolean alarmUp = PendingIntent.getBroadcast(context, 222222, i,
				PendingIntent.FLAG_NO_CREATE) != null;
		// Flags of 0 return the existing PendingIntent or create one, so searchDbIntent is always
		// set for cancelAlarms.
		searchDbIntent = PendingIntent.getBroadcast(context, 222222, i, 0);

		if (searchBackend == null) {
			searchBackend = new SearchBackend(context);
		}

		// If the alarm already exists or no searches are stored, the receiver is told at once
		// through an explicit broadcast. Otherwise the alarm is armed. For example, with 3 stored
		// searches and no alarm, it first fires about a minute from now and then roughly every 7
		// days.
		if (alarmUp || searchBackend.getSearchCount() == 0) {
			context.sendBroadcast(new Intent("searchdb.receiver").setClass(context, SearchDBReceiver.class));
		} else {
			// Set the alarm here.
			if (alarmManager == null) {
				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			}

			// Set the alarm to start at 1 minute from now
			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.MINUTE, 1);// Add 1 minute

			// Set the Alarm Manager
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY * 7, searchDbIntent);
		}
	}

	/**
	 * This is the task that schedules the InstalledDeviceReceiver to run every
	 * 24 hours.
	 *
	 * @param context Android Context.
	 */
	private static void scheduleInstalledDeviceCheck(final Context context) {
		final Intent i = new Intent(context, InstalledDeviceReceiver.class);
		// Probes for request code 111111 with FLAG_NO_CREATE, the same way scheduleSearchDb does.
		final boolean alarmUp = PendingIntent.getBroadcast(context, 111111, i,
				PendingIntent.FLAG_NO_CREATE) != null;

		installedDeviceIntent = PendingIntent.getBroadcast(context, 111111, i,
				0);

		// The alarm is armed only when none exists, so its daily phase survives repeated
		// startLockScreen calls.
		if (!alarmUp) {
			if (alarmManager == null) {
				alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
			}

			final Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());

			// Set the Alarm Manager
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, installedDeviceIntent);
		}
	}

	private static void cancelAlarms(Context context) {
		if (alarmManager == null)
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// PendingIntents not created earlier in this process are looked up as the schedulers made
		// them; none there is skipped.
		if (searchDbIntent == null)
			searchDbIntent = PendingIntent.getBroadcast(context, 222222, new Intent(context, SearchDBReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if (searchDbIntent != null) {
			// Cancelling the PendingIntent itself, not just the alarm, makes later FLAG_NO_CREATE
			// probes return null, so the schedulers arm fresh alarms on the next start.
			alarmManager.cancel(searchDbIntent);
			searchDbIntent.cancel();
		}

		if (installedDeviceIntent == null)
			installedDeviceIntent = PendingIntent.getBroadcast(context, 111111, new Intent(context, InstalledDeviceReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if (installedDeviceIntent != null) {
			alarmManager.cancel(installedDeviceIntent);
			installedDeviceIntent.cancel();
		}
	}

	/**
	 * Checks whether the permission dialog is due since it was last shown, or
	 * is forced.
	 */
	public static boolean shouldShowPermissionDialog(Activity context,
											  boolean forceShow) {
		if(permissionPrefs == null) {
			permissionPrefs = new PrefsStore(context.getApplicationContext());
		}
		Calendar currentTime = Calendar.getInstance();
		// The stored value is in seconds, as written by showPermissionDialog through
		// AppUtils.currentTimeSeconds.
		Calendar permissionTime = AppUtils.calendarFromSeconds(permissionPrefs
				.getInt("permission_timestamp", 0));
        /*
         * Show the permissions dialog every five days
         */
		permissionDays = AppConfig.debugMode ? 60 : (5 * 24 * 60 * 60);
		permissionTime.add(Calendar.SECOND, permissionDays);

		if(currentTime.after(permissionTime) || forceShow) {
			if (currentTime.after(permissionTime) && !forceShow) {
				return true;
			}
			return true;
		}
		return false;
	}

	/**
	 * Checks whether user needs to enable permissions
	 */
	public static boolean needsPermission(Activity context) {
		// Below API 23 the answer is always false. On API 23 and up, overlay access is checked
		// first, then runtime permissions. The first one missing notifies the callback and returns
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!hasOverlayPermission(context)) {
				if(context instanceof PermissionCallback) {
					((PermissionCallback) context).onPermissionDenied();
				}
				return true;
			}
			if(!AppUtils.hasPermissions(context.getApplicationContext())) {
				if(context instanceof PermissionCallback) {
					((PermissionCallback) context).onPermissionDenied();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Does not check permissions itself; it starts the lock screen and reports a grant.
	 */
	public static void startLockScreenAndNotify(Activity context) {
		startLockScreen(context);
		if(context instanceof PermissionCallback) {
			((PermissionCallback) context).onPermissionGranted();
		}
	}

	/**
	 * Each call moves one step. Missing runtime permissions are requested with code 1000; missing
	 * overlay access opens a screen with code 1001. Only when both hold, or below API 23, does the
	 * lock screen start.
	 */
	private static void requestOverlayPermission(Activity context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(!AppUtils.hasPermissions(context.getApplicationContext())) {
				ActivityCompat.requestPermissions(context, AppUtils.permissions,
						1000);
				return;
			}
			if(!hasOverlayPermission(context)) {
				// MIUI grants overlay access (and autostart) in its own screens, which PermissionActivity opens.
				if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
					context.startActivityForResult(new Intent(context, PermissionActivity.class), 1001);
					return;
				}
				// The "package:" URI opens the overlay settings page for this app rather than the
				// general list.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
						Uri.parse("package:" + AppUtils.getPackageName(context.getApplicationContext())));
				context.startActivityForResult(intent,
						1001);
				return;
			}
		}

		startLockScreen(context);
	}

	private boolean hasPermission(Context context) {
		// True below API 23; otherwise it needs both the runtime permissions and overlay access.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				(AppUtils.hasPermissions(context.getApplicationContext())
						&& hasOverlayPermission(context)));
	}

	/**
	 * Show the dialog to enable the permissions
	 */
	public static void showPermissionDialog(final Activity context,
											boolean forceShow) {
		// Stops a dialog window from being attached to an activity that is already going away.
		if(context.isFinishing()) {
			return;
		}

		if(permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismiss();
		}

		AlertDialog.Builder alertDialogBuilder;
		LayoutInflater li = context.getLayoutInflater();
		View view = li.inflate(R.layout.dialog_permission, null);
		ImageView closeButton = (ImageView) view.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the field after dismissing keeps it from holding a closed dialog;
				// closing counts as a denial.
				if(permissionDialog != null) {
					permissionDialog.dismiss();
					permissionDialog = null;
					if(context instanceof PermissionCallback) {
						((PermissionCallback) context).onPermissionDenied();
					}
				}
			}
		});

		Button settingsButton = (Button) view.findViewById(R.id.positive_button);

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The grant is reported as soon as the chain starts, before the user acts. The
				// real result arrives later through onRequestPermissionsResult or
				// onActivityResult.
				requestOverlayPermission(context);
				if(context instanceof PermissionCallback) {
					((PermissionCallback) context).onPermissionGranted();
				}
				if(permissionDialog != null) {
					permissionDialog.dismiss();
					permissionDialog = null;
				}
			}
		});

		alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.AlertDialog));
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if(context instanceof PermissionCallback) {
					((PermissionCallback) context).onPermissionCancelled();
				}
			}
		});
		alertDialogBuilder.setView(view);
		permissionDialog = alertDialogBuilder.create();
		// Back presses and outside taps don't close the dialog, so the close icon and the settings
		// button are the ways out.
		permissionDialog.setCancelable(false);
		permissionDialog.show();
		Window window = permissionDialog.getWindow();
		if (window != null) {
			// The host activity is locked to portrait; the shown code never restores its
			// orientation.
			context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			WindowManager.LayoutParams lp = window.getAttributes();
			// The width is 80% of the screen: on a 1080 px screen, 1080 − 216 = 864 px.
			lp.width = ScreenSize.getWidth()
					- (int) (ScreenSize.getWidth() * 0.20);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(lp);
		}

		// Needs permissionPrefs to exist already, as created by shouldShowPermissionDialog or
		// saveUpdateResponse. This timestamp is the base for the next due check.
		permissionPrefs.putInt("permission_timestamp",
				AppUtils.currentTimeSeconds());
	}

	/* Show the Lock Screen PIN dialog. */
	private static void showPinDialog(final FragmentManager fm) {
		// Results go to the static listener, not to a parameter.
		final PinDialog pinDialog = PinDialog
				.newInstance(null, listener);
		pinDialog.show(fm, "pin_dialog");
	}

	/**
	 * Show Lockscreen security options dialog
	 */
	public static void showLockTypeDialog(final Activity activity,
										  final FragmentManager fm) {
		// Preselects the stored lock value and reads lockOptions and securityPrefs, so
		// getLockTypeName and setupLockScreen or startLockScreen must have run first.
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
				.setTitle(R.string.settings_screenlock_title)
				.setSingleChoiceItems(lockOptions, securityPrefs.getValue(),
						null)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								final ListView listView = ((AlertDialog) dialog)
										.getListView();
								// Any OK press first resets the lock to none with an empty key.
								// Only onPinCreated later sets the value to 1, so backing out of
								// the PIN dialog leaves no lock.
								securityPrefs.setValue(0);
								securityPrefs.updateKey("");
								// With nothing checked, the position is -1 and nothing more
								// happens.
								switch (listView.getCheckedItemPosition()) {
									case 0:
										pinCallback.onLockDisabled();
										break;

									case 1:
										showPinDialog(fm);
										break;

									default:
										break;

								}

							}
						}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Stores the activity, fragment manager and callback in statics for the PIN listener methods
	 * that run later.
	 */
	public static void setupLockScreen(final Activity activity,
									   final FragmentManager fm, PinCallback callback) {
		currentActivity = activity;
		fragmentManager = fm;
		pinCallback = callback;

		securityPrefs = new SharedBackend(activity.getApplicationContext());
		// When a PIN is set and active, it must be verified first; onPinVerified then opens the
		// lock-type dialog. Otherwise the lock-type dialog opens directly.
		if (!securityPrefs.getKey().isEmpty()
				&& securityPrefs.getValue() == 1) {
			showPinDialog(fm);
		} else {
			showLockTypeDialog(currentActivity, fragmentManager);
		}
	}

	public static void setCookies(HttpUrl u, List<Cookie> cookies) {
		for (Cookie c : cookies) {
			// Copies each OkHttp cookie into the WebView cookie store under the URL's string form,
			// using Cookie.toString as the Set-Cookie value.
			cookieManager.setCookie(u + "", c.toString());
		}
	}

	/* Opens profile screen for specific ad */
	public static void openAdProfile(Context context, Ad ad, String url,
									 String packageName) {
		// Targets the named activity in the given package and passes the ad as JSON. NEW_TASK is
		// required when context is not an Activity, and CLEAR_TASK clears that task first.
		final Intent intent = new Intent();
		intent.setClassName(packageName,
				"torvito.activity.ProfileActivity");
		intent.putExtra("lockscreen_ad", AppConfig.getJsonSerializer().toJson(ad));
		intent.putExtra("lockscreen_url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/* Opens gigs screen */
	public static void openGigsPage(Context context, String url) {
		final Intent intent = new Intent();
		// Same target as openAdProfile, but in this app's own package.
		intent.setClassName(AppUtils.getPackageName(context),
				"torvito.activity.ProfileActivity");
		intent.putExtra("page", "gigs");
		intent.putExtra("other_url", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/* Open the profile activity */
	public static void openProfileActivity(Context context, boolean isFeatured) {
		final Intent intent = new Intent();
		intent.setClassName(AppUtils.getPackageName(context),
				"torvito.activity.ProfileActivity");
		// "auto_redirect_page" is added only for featured launches; otherwise the extra is absent.
		if(isFeatured) {
			intent.putExtra("auto_redirect_page", true);
		}
		intent.putExtra("is_featured", isFeatured);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);	
	}

	/* Opens the video page */
	public static void openVideoPage(Context context) {
		final Intent intent = new Intent();
		intent.setClassName(AppUtils.getPackageName(context),
				"torvito.activity.ProfileActivity");
		intent.putExtra("auto_video_page", true);
		intent.putExtra("is_featured", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onPinCreated() {
		// Value 1 matches the PIN entry in lockOptions.
		securityPrefs.setValue(1);
		if (pinCallback != null) {
			pinCallback.onLockEnabled();
		}
	}

	@Override
	public void onPinVerified() {
		// A correct PIN leads on to choosing or changing the lock type.
		showLockTypeDialog(currentActivity, fragmentManager);
	}

    public void setAutoRedirectTest(boolean autoRedirect) {
		if(prefs != null) {
			prefs.putBoolean("test_auto_redirect_page", autoRedirect);
		}
    }

	public String getLockTypeName(Context context) {
		if (lockOptions == null)
			lockOptions = new String[] {
					AppResources.getString(R.string.settings_screenlock_option_none_2),
					AppResources.getString(R.string.settings_screenlock_option_pin_2)
			};

		// Without full permissions the first option is reported, whatever value is stored.
		if (!hasPermission(context)) {
			return lockOptions[0];
		}

		if (securityPrefs == null) {
			// Get the current lock value from preferences
			securityPrefs = new SharedBackend(context);
		}
		// Return the name of the current lock type.
		// Note: The lockOptions will be the indexes of the type of lockscreen.
		// See {@link SharedBackend}
		return lockOptions[securityPrefs.getValue()];
	}

	public void setAllowPermission(boolean allowed) {
		prefs.putBoolean("allow_permission", allowed);
	}


	/**
	 * Above API 23, canDrawOverlays settles a true result. Otherwise, from API 23 on, AppOps
	 * decides when the manager is present and the check doesn't throw. Only then does it fall back
	 * to adding a test window. Binder.getCallingUid returns this process's own uid when not inside
	 * a binder call.
	 */
	private static boolean hasOverlayPermission(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Settings.canDrawOverlays(context)) {
			return true;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			if (manager != null) {
				try {
					int mode = manager.checkOp(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
							Binder.getCallingUid(), context.getPackageName());
					return mode == AppOpsManager.MODE_ALLOWED;
				} catch (Exception e) {
				}
			}
		}
		try {
			WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (mgr == null) return false; //getSystemService might return null
			View viewToAdd = new View(context);
			// A zero-size, unfocusable, untouchable window is used, with TYPE_APPLICATION_OVERLAY
			// from API 26 on and TYPE_SYSTEM_ALERT before.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
							PixelFormat.TRANSPARENT);

			viewToAdd.setLayoutParams(params);
			// addView throws when overlay access is denied, which lands in the catch and gives
			// false. The view is removed at once so nothing stays on screen.
			mgr.addView(viewToAdd, params);
			mgr.removeView(viewToAdd);
			return true;
		} catch (Exception e) {
		}

		return false;
	}

}
