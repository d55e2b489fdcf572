/*
 * Static helpers used across the app for device and network facts, package queries, time
 * conversion, URL query building and parsing, snackbars, sharing and other outbound intents, and
 * wrappers around MCrypt encryption. Many helpers read the static context that initAdvertisingId
 * stores, so that call must come first; isAppInstalled and isInstalledFromPlayStore use
 * App.getInstance instead. getCountryCode2 records where it found the country in countryInfo,
 * which getDeviceInfo later reports. scanInstalledApps fills the installedApps list that
 * launchAppByName searches by label. showShutdownDialog keeps one dialog in a static field and
 * routes its buttons to openFacebookPage or sendSupportEmail.
 */
package torvito.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import moo.locker.util.AppResources;
import moo.locker.util.RootChecker;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Application;
import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Logger;
import torvito.core.MCrypt;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import common.R;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class Utils {
	/**
	 * Set only by initAdvertisingId; the helpers that dereference it without a null check fail if
	 * they run before that call.
	 */
	private static Context context;
	/**
	 * Holds the source and value of the last country lookup, such as "Sim-US" or "GPS-FR", and
	 * stays "-" until getCountryCode2 succeeds; getDeviceInfo reports it as is.
	 */
	private static String countryInfo = "-";
	/**
	 * Stays null until the background lookup in initAdvertisingId finishes, and stays null for
	 * good if that lookup throws.
	 */
	private static String advertisingId;
	/**
	 * Non-system apps with label and package name, rebuilt on each scanInstalledApps call and read
	 * later by launchAppByName; null until the first scan.
	 */
	private static ArrayList<Application> installedApps;
	/**
	 * The last shutdown dialog, kept so that showShutdownDialog does not stack a second one while
	 * it is showing.
	 */
	private static AlertDialog dialog;
	/**
	 * Monitor used only by isPackageAvailable.
	 */
	private final static Object lock = new Object();

	/**
	 * Stores the context and loads the advertising id in the background.
	 * @param context context used by the other helpers
     */
	public static void initAdvertisingId(Context context) {
		// Assigned before the task starts, so the background thread and every later helper see the
		// same context.
		Utils.context = context;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs on the thread pool because the Play services lookup blocks and cannot
					// run on the main thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Utils.context);
					advertisingId = adInfo.getId();
				}
				catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
				}
				catch (NullPointerException e) {
				}
				// The listed failures are swallowed, so a failed lookup leaves advertisingId null.
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public static boolean hasPermissions(String... permissions) {
		// Runtime permissions only exist from API 23, so older devices, a missing context or a
		// null array all count as granted.
		if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
			for (String permission: permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					// Stops at the first denied permission; an empty array falls through and
					// returns true.
					return false;
				}
			}
		}
		return true;
	}

	public static boolean hasLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			// The double negation means granted gives true; this reads context without a null
			// check.
			return !(context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED);
		} else {
			return true;
		}
	}

	public static String getCountryCode2() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Tries the SIM first, then the network, then a geocoded location; the first source that
		// yields a code wins, and countryInfo records which one.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			//Get info from SIM card
			String simCountryISO = tm.getSimCountryIso();
			// Only two-letter codes count; a blank value falls through to the next source.
			if (simCountryISO != null && simCountryISO.length() == 2) {
				countryInfo = "Sim-" + simCountryISO.toUpperCase();
				return simCountryISO.toUpperCase();
			}
			else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String networkCountryISO = tm.getNetworkCountryIso();
				if (networkCountryISO != null && networkCountryISO.length() == 2) {
					countryInfo = "Sim-" + networkCountryISO.toUpperCase();
					return networkCountryISO.toUpperCase();
				}
			}
		}
		// Without fine-location permission the location fallback is skipped and the result is
		// null.
		if (!hasLocationPermission()) {
			return null;
		}
		Location l = null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Last known fixes are tried in the order GPS, passive, network, and each is used only if
		// its provider is enabled; no new fix is requested.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (l == null) {
			if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
				l = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (l == null) {
				if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
		}
		if (l != null) {
			Geocoder gcd = new Geocoder(context);
			List<Address> addresses;
			try {
				// Reverse-geocodes a single address; the code is returned as the geocoder gives
				// it, without the upper-casing applied to the SIM values.
				addresses = gcd.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					String countryCode = addresses.get(0).getCountryCode();
					if (countryCode != null) {
						countryInfo = "GPS-" + countryCode;
						return countryCode;
					}
				}
			}
			catch (IOException e) {
			}
		}
		// Reached when every source fails or the geocoder throws IOException.
		return null;
	}

	public static String getPackageName() {
		return context.getPackageName();
	}

	public static String getVersionName() {
		PackageManager manager = context.getPackageManager();
		String version;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		}
		catch (Exception e) {
			// Any failure, including a missing package entry, yields the placeholder "0.0.0"
			// instead of null.
			version = "0.0.0";
		}
		return version;
	}

	public static int getVersionCode() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Returns 0 on any failure, so callers cannot tell a failure from a real code of 0.
			return 0;
		}
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static String getLanguageCode() {
		String lang = Locale.getDefault().getLanguage();
		// Keeps only the part before the first hyphen or underscore, so "zh_CN" becomes "zh".
		lang = lang.split("[-_]+")[0];
		// Maps the language to the codes the app expects: aliases fold together ("zh" to "cn",
		// "ja" to "jp", legacy "in" to "id") and any language not listed falls back to "en", so
		// "de" gives "en".
		switch (lang) {
			case "en":
			case "es":
			case "fr":
			case "ru":
			case "vi":
			case "id":
			case "ko":
			case "th":
				break;
			case "ms":
				lang = "ms";
				break;
			case "cn":
			case "zh":
				lang = "cn";
				break;
			case "jp":
			case "ja":
				lang = "jp";
				break;
			case "in":
				lang = "id"; // for Indonesian
				break;
			default:
				lang = "en";
		}
		return lang;
	}

	public static String getTimeZoneName() {
		Calendar c = Calendar.getInstance();
		TimeZone tz = c.getTimeZone();
		// Long display name of the default time zone in the default locale.
		return tz.getDisplayName();
	}

	public static Calendar calendarFromUnixTime(int unixTime) {
		// Multiplies by a long so the product cannot overflow int; 2,000,000,000 seconds times
		// 1000 exceeds the int range.
		long unixTimeInMillis = unixTime * 1000L;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(unixTimeInMillis);
		return calendar;
	}

	public static int millisToSeconds(long timeInMillis) {
		// Truncates toward zero, so 1,999 ms gives 1 and -1,500 ms gives -1.
		return (int) (timeInMillis / 1000.0);
	}

	public static int toUnixTime(Calendar calendar) {
		long timeInMillis = calendar.getTimeInMillis();
		return millisToSeconds(timeInMillis);
	}

	public static int currentUnixTime() {
		return toUnixTime(Calendar.getInstance());
	}

	public static void showSnackbarOnView(String message, View view) {
		// Does nothing for a null message, a null view or a view without a context.
		if (message == null || view == null || view.getContext() == null) return;
		// Colors the whole message white with a span covering index 0 through its length.
		ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
		SpannableStringBuilder ssb = new SpannableStringBuilder(message);
		ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		Snackbar snackbar = Snackbar.make(view, ssb, Snackbar.LENGTH_LONG);
		// Allows three lines of text instead of the snackbar's default limit.
		TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
		text.setMaxLines(3);
		snackbar.show();
	}

	private static Snackbar buildSnackbar(Activity activity, String message, int colorId) {
		ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(context, android.R.color.white));
		SpannableStringBuilder ssb = new SpannableStringBuilder(message);
		ssb.setSpan(fcs, 0, ssb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		View decorView = activity.getWindow().getDecorView();
		// Anchors the snackbar to the activity's content view inside the decor view.
		decorView = decorView.findViewById(android.R.id.content);
		Snackbar snackbar = Snackbar.make(decorView, ssb, Snackbar.LENGTH_LONG);
		View view = snackbar.getView();
		// A colorId of 0 or less keeps the default background; positive ids are resolved through
		// AppResources.
		if (colorId > 0) {
			view.setBackgroundColor(AppResources.getColor(colorId));
		}
		TextView text = view.findViewById(R.id.snackbar_text);
		text.setMaxLines(3);

		return snackbar;
	}

	public static void showSnackbar(String message, Activity activity) {
		if (message == null || activity == null) {
			return;
		}
		// Passing 0 keeps the default background color.
		buildSnackbar(activity, message, 0).show();
	}

	public static void showSnackbarWithColor(String message, Activity activity, int colorId) {
		if (message == null || activity == null) {
			return;
		}
		buildSnackbar(activity, message, colorId).show();
	}

	public static String getNetworkOperatorName() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = tm.getNetworkOperatorName();
		// Falls back to the SIM operator value when the network reports "unknown"; the comparison
		// ignores case.
		if (carrierName.equalsIgnoreCase("unknown")) {
			carrierName = tm.getSimOperator();
		}
		return carrierName;
	}

	public static String getImei() {
		String deviceId = null;
		try {
			// Without the phone-state permission the call throws SecurityException, which is
			// swallowed, so the result is null.
			deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
		}
		return deviceId;
	}

	public static String getAndroidId() {
		// A non-null override in Config replaces the system value entirely.
		if (Config.androidIdOverride != null) {
			return Config.androidIdOverride;
		}

		String androidId = null;
		try {
			// Any failure reading the setting leaves the result null.
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception e) {
		}

		return androidId;
	}

	public static String getAdvertisingId() { return advertisingId; }

	public static boolean isAppInstalled(String packageName) {
		// Uses the application instance instead of the stored context, so it works even before
		// initAdvertisingId has run.
		Context applicationContext = App.getInstance();
		PackageManager pm = applicationContext.getPackageManager();
		boolean installed;
		try {
			// Only whether this throws NameNotFoundException matters; the returned info is
			// ignored.
			pm.getApplicationInfo(packageName, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private static String urlEncode(String s) {
		try {
			// URLEncoder encodes spaces as "+" and escapes ! ' ( ) ~; the replacements below turn
			// those back, as JavaScript's encodeURIComponent does. A literal "+" in the input is
			// already "%2B" here, so it survives. Example: "a b!" becomes "a+b%21", then "a%20b!".
			s = URLEncoder.encode(s, "UTF-8");
			s = s.replaceAll("\\+", "%20");
			s = s.replaceAll("\\%21", "!");
			s = s.replaceAll("\\%27", "'");
			s = s.replaceAll("\\%28", "(");
			s = s.replaceAll("\\%29", ")");
			s = s.replaceAll("\\%7E", "~");
		}
		catch (UnsupportedEncodingException e) {
			///nothing you can do.
		}
		return s;
	}

	public static String buildQueryString(Map<?, ?> map) {
		StringBuilder queryString = new StringBuilder();
		// Pairs follow the map's iteration order; keys and values must be non-null because
		// toString is called on each. Example: {q: "a b", n: 1} gives "q=a%20b&n=1".
		for(Map.Entry<?, ?> param: map.entrySet()) {
			// An ampersand goes before every pair except the first.
			if(queryString.length() > 0) {
				queryString.append("&");
			}
			String entry = String.format("%s=%s", urlEncode(param.getKey().toString()), urlEncode(param.getValue().toString()));
			queryString.append(entry);
		}
		return queryString.toString();
	}

	public static void shareProfile(Context context, ProfileResponse profileResponse) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, Utils.context.getResources().getString(com.moolocker.R.string.share_subject));
		// A null or empty last cashout counts as 0; otherwise it must parse as a double.
		double cashUsd = profileResponse.profile.last_cashout != null && !profileResponse.profile.last_cashout.isEmpty() ? Double.parseDouble(profileResponse.profile.last_cashout) : 0;
		// currency followed by the last cashout amount
		String cash = String.format("%s%s", profileResponse.profile.u_currency, profileResponse.profile.last_cashout);
		// Amounts of 3 or more use the credit template with the cash string; smaller amounts,
		// including 0, use the plain template. Example: currency "$" and cashout "5.00" give
		// "$5.00" and the credit template, while "2.5" gives the plain one.
		if(cashUsd >= 3D) {
			share.putExtra(Intent.EXTRA_TEXT, String.format(AppResources.getString(com.moolocker.R.string.share_message_credit), cash, getAppLabel(), profileResponse.profile.invite_code, profileResponse.profile.invite_url, getAppLabel()));
		} else {
			share.putExtra(Intent.EXTRA_TEXT, String.format(AppResources.getString(com.moolocker.R.string.share_message), getAppLabel(), profileResponse.profile.invite_code, profileResponse.profile.invite_url));
		}
		Intent chooser = Intent.createChooser(share, AppResources.getString(com.moolocker.R.string.profile_share));
		// The chooser needs its own NEW_TASK flag because the flag on the inner intent does not
		// carry over to the chooser.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	public static void shareText(Context context, String text) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		// Here only the inner intent carries NEW_TASK.
		context.startActivity(Intent.createChooser(share, AppResources.getString(com.moolocker.R.string.profile_share)));
	}

	public static String getDeviceInfo() {
		StringBuilder builder = new StringBuilder();
		// Result is "<status>,<countryInfo>,<OS release>,<emulator info>", where status is "Vpn"
		// when a tunnel is up, else "Rooted" or "Normal".
		String deviceInfo = RootChecker.isRooted() ? "Rooted" : "Normal";
		if (isVpnActive()) {
			deviceInfo = "Vpn";
		}
		builder.append(deviceInfo + ",");
		// Reports whatever the last getCountryCode2 call recorded, or "-" if none succeeded.
		deviceInfo = countryInfo;
		builder.append(deviceInfo + ",");
		deviceInfo = Build.VERSION.RELEASE;
		builder.append(deviceInfo + ",");
		builder.append(EmulatorUtil.getEmulatorInfo());
		return builder.toString();
	}

	public static String getSecurityStatus() {
		String deviceInfo = RootChecker.isRooted() ? "rooted" : "none";
		// A tunnel interface or a configured proxy both report "vpn" and override the root check.
		if (isVpnActive() || getProxyHost() != null) {
			deviceInfo = "vpn";
		}
		return deviceInfo;
	}

	public static boolean isVpnActive() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf: interfaces) {
				// Interfaces that are down or have no addresses are skipped, so an idle tunnel
				// does not count.
				if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
					continue;
				}
				// Only an interface named "tun0", in any case, counts as a VPN.
				if (intf.getName().equalsIgnoreCase("tun0")) {
					return true;
				}
			}
		}
		catch (SocketException e) {
		}
		return false;
	}

	public static String getProxyHost() {
		String proxy = null;
		try {
			// If the host property is unset, the dereference below throws and the catch returns
			// null.
			String host = System.getProperty("http.proxyHost");
			String port = System.getProperty("http.proxyPort");
			if (!host.equalsIgnoreCase("null") && !host.isEmpty()) {
				proxy = host;
			}
			// Appends the port only when it is present and not "0"; host "h" with port 8080 gives
			// "h:8080", and port "0" gives "h".
			if (proxy != null && !port.equalsIgnoreCase("null") && !port.equalsIgnoreCase("0")) {
				proxy += ":" + port;
			}
		}
		catch (Exception e) {
		}
		return proxy;
	}

	public static String logWithCaller(String logMessage) {
		// Takes the frame at index 2 of the current stack and keeps the class name after its last
		// dot.
		String className = Thread.currentThread().getStackTrace()[2].getClassName();
		className = className.substring(className.lastIndexOf(".")+1);
		// Result looks like "SimpleClass.method():line" followed by a newline and the message.
		return className + "." + Thread.currentThread().getStackTrace()[2].getMethodName() + "():" + Thread.currentThread().getStackTrace()[2].getLineNumber() + "\n" + logMessage;
	}

	public static String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer when the model already starts with it: "Acme" and
		// "Acme X1" give "Acme X1", while "X1" gives "Acme X1". The check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static Map<String, String> parseQueryParams(String queryParams) {
		// Input must be non-null. Pairs without a value are skipped, only the text before a second
		// "=" is kept, and later duplicates replace earlier ones, so "a=1&b&c=2=3" gives {a: 1, c:
		// 2}. Nothing is URL-decoded.
		String[] qps = queryParams.split("&");
		Map<String, String> params = new HashMap<>();
		for (String s: qps) {
			if (s.split("=").length > 1) {
				params.put(s.split("=")[0], s.split("=")[1]);
			}
		}
		return params;
	}

	public static String base64Encode(String s) {
		byte[] data;
		try {
			data = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// If UTF-8 is unavailable the input comes back unencoded.
			return s;
		}
		// NO_WRAP omits line breaks, so "hi" encodes to "aGk=" on one line.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Uses system display metrics and truncates, so 3 dp at density 1.5 gives 4 px.
		return (int)(dp * displayMetrics.density);
	}

	public static void destroyWebView(WebView webView) {
		if (webView != null) {
			webView.setTag(null);
			webView.clearHistory();
			webView.removeAllViews();
			// destroy is called last because the view must not be used after it.
			webView.destroy();
		}
	}

	public static boolean isPackageAvailable(String packageName) {
		// Serializes lookups across threads; this is the only use of lock.
		synchronized (lock) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	public static boolean isAppAvailable(String packageName, String appNamesList) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageGids(packageName);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is absent, the installed-app labels are searched and installedApps is
			// rebuilt as a side effect.
			return scanInstalledApps(appNamesList);
		}
	}

	private static boolean scanInstalledApps(String appNamesList) {
		boolean status = false;
		installedApps = new ArrayList<>();

		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// System apps are excluded, so they never match and are never cached.
			if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				Application app = new Application();
				app.labelName = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
				// contains is a substring test on the whole list string, so a label found anywhere
				// inside it matches.
				if (appNamesList.contains(app.labelName)) {
					status = true;
				}
				app.packageName = p.packageName;
				installedApps.add(app);
			}
		}

		return status;
	}

	public static boolean launchAppByName(String packageName, String appNamesList) {
		// Tries the given package first; a missing launch intent or a failed start falls through
		// to the label search.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			try {
				context.startActivity(launchIntent);
				return true;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		// Needs installedApps filled by an earlier scanInstalledApps call; the recursive call
		// passes null, so the search goes at most one level deep.
		if (installedApps != null && appNamesList != null) {
			for (Application app : installedApps) {
				if (appNamesList.contains(app.labelName)) {
					return launchAppByName(app.packageName, null);
				}
			}
		}
		return false;
	}

	public static void openTermsOfService() {
		String url = "http://www.rewardsapp.example/terms-of-service/";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns an empty map for a malformed URL or one without a query.
	 */
	public static Map<String, String> parseUrlParams(String url) {
		URL parsedURL = null;

		try {
			parsedURL = new URL(url);
		} catch (MalformedURLException e) {
			parsedURL = null;
		}

		// Keeps pairs in query order; later duplicate keys overwrite earlier ones but keep the
		// first key's position.
		Map<String, String> params = new LinkedHashMap<>();

		if (parsedURL != null) {
			String[] pairs;

			String paramStr = parsedURL.getQuery();

			if (paramStr != null) {
				pairs = paramStr.split("&");

				for (String pair : pairs) {
					int idxEq = pair.indexOf("=");

					String key = null;

					// A pair without "=", or one that starts with "=", keeps its whole text as the
					// key without decoding.
					if (idxEq > 0) {
						try {
							key = URLDecoder.decode(pair.substring(0, idxEq), "UTF-8");
						} catch (UnsupportedEncodingException e) {}
					} else {
						key = pair;
					}

					String value = null;
					try {
						// The value stays null when there is no "=" or nothing follows it, so
						// "?a=1&b&c=" gives {a: "1", b: null, c: null}.
						if (idxEq > 0 && pair.length() > idxEq + 1) {
							value = URLDecoder.decode(pair.substring(idxEq + 1), "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {}

					params.put(key, value);
				}
			}
		}

		return params;
	}

	public static String getEncryptedTimestamp() {
		MCrypt mcrypt = new MCrypt();
		String encryptedTimeStamp = null;
		try {
			// Encrypts the current Unix time in seconds as decimal text; null on any failure.
			encryptedTimeStamp = MCrypt.bytesToString(mcrypt.encrypt(String.valueOf(currentUnixTime())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedTimeStamp;
	}

	public static String encryptString(String input) {
		MCrypt mcrypt = new MCrypt();
		String encryptedString = null;
		try {
			// Returns null if encryption fails.
			encryptedString = MCrypt.bytesToString(mcrypt.encrypt(input));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encryptedString;
	}

	public static String decryptString(String encryptedString) {
		MCrypt mcrypt = new MCrypt();
		String decryptedString = "";
		try {
			// Returns an empty string on failure, unlike the encrypt helpers, which return null;
			// the bytes are read with the platform default charset.
			decryptedString = new String(mcrypt.decrypt(encryptedString));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decryptedString;
	}

	public static boolean isInstalledFromPlayStore(String packageName) {
		boolean installed = false;
		try {
			String installerPackageName = App.getInstance()
					.getPackageManager()
					.getInstallerPackageName(packageName);
			// A null installer name throws here and is caught, giving false.
			installed = installerPackageName.equalsIgnoreCase("com.android.vending");
		} catch (Throwable ignored) {
			// the installer name may be null
		}
		return installed;
	}

	public static void showShutdownDialog(final Activity activity, boolean overlay) {

		// No dialog is shown over a finishing activity.
		if (activity.isFinishing()) {
			return;
		}

		// Only one shutdown dialog shows at a time because the instance is kept in a static field.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		// Both buttons finish the activity after starting their intent, and setCancelable(false)
		// leaves no other way out.
		DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				openFacebookPage(activity);
				activity.finish();
			}
		};

		DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				sendSupportEmail(activity);
				activity.finish();
			}
		};

		dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, com.moolocker.R.style.AlertDialog))
				.setCancelable(false)
				.setTitle(com.moolocker.R.string.sorry)
				.setMessage(com.moolocker.R.string.dialog_shutdown_message)
				.setPositiveButton(com.moolocker.R.string.facebook, positiveClick)
				.setNegativeButton(com.moolocker.R.string.email, negativeClick)
				.create();

		if (overlay) {
			Window window = dialog.getWindow();
			if (window != null) {
				// The system-alert window type lets the dialog draw above other apps; this needs
				// the overlay permission.
				window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		dialog.show();
	}

	public static void sendSupportEmail(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@rewardsapp.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");
		// The body carries the user id, package name and device model so support can identify the
		// install.
		intent.putExtra(Intent.EXTRA_TEXT, "Info for us to assist you:\n " + ProfileBackend.getUid() + "\n" + getPackageName() + "\n" + getDeviceModel());
		activity.startActivity(Intent.createChooser(intent, "Send email..."));
	}

	public static void openFacebookPage(Context context) {
		Intent intent;
		String id = Config.getFacebookAppIdAlt();

		// Prefers the Messenger app, then the main Facebook app, and otherwise the web page.
		if (isPackageAvailable("com.facebook.orca")) {
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb-messenger://user/" + id));
			} catch (ActivityNotFoundException e) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else if (isPackageAvailable("com.facebook.katana")) {
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (ActivityNotFoundException e) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		try {
			// NEW_TASK is added again because the Messenger intent was built without it and the
			// given context may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Falls back to the web page if no app can handle the chosen deep link.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + id)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	public static void openFacebookUrl(Context context, String url) {
		Logger.log("openfacebook:" + url);
		Uri uri = Uri.parse(url);
		Logger.log("isFacebookExist:" + isAppInstalled("com.facebook.katana"));
		// With the Facebook app installed, the URL is wrapped in its facewebmodal deep link so it
		// opens inside the app.
		if(isAppInstalled("com.facebook.katana")) {
			uri = Uri.parse("fb://facewebmodal/f?href=" + url);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(intent);
	}

	public static String getAppLabel() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static void openUrl(String url) {
		// Does nothing when initAdvertisingId has not stored a context yet.
		if (context != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static void clearCookies(Context context) {
		// API 22 and later clear and flush through CookieManager; older versions need
		// CookieSyncManager started around the removal and synced afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}
	}

	public static void openPlayStore(Context context, String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// The store page opens as a separate document task that is not kept in history.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without a store app to handle the market scheme, the store's web page is opened
			// instead.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+packageName)));
		}
	}

	public static void openUrlInBrowser(Context context, String url) {
		Intent browserIntent = new Intent();
		browserIntent.setAction(Intent.ACTION_VIEW);
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(url));
		context.startActivity(browserIntent);
	}

	public static void showMessenger(Context context) {
		ProfileResponse profile = ProfileBackend.getProfile();
		// Uses the Intercom messenger when the profile enables it; a null profile or a disabled
		// flag falls back to the Facebook page.
		if (profile != null && profile.profile.intercom) {
			Intercom.client().displayMessenger();
		} else {
			Utils.openFacebookPage(context);
		}
	}

	public static boolean isNotKindleFire() {
		// Returns false only when both manufacturer and model exactly equal the two literals; any
		// other device, including models starting with "KF", returns true.
		if (!android.os.Build.MANUFACTURER.equals("Amazon") || !android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF")) {
			return true;
		} else {
			return false;
		}
	}
}
