package moo.locker.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import moo.locker.ScreenLockManager;
import moo.locker.core.AppConfig;
import moo.locker.common.Crypto;
import moo.locker.common.FacebookIds;
import moo.locker.service.LockscreenService;

public class AppUtils {
    private Context context;
    public static String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Contructor.
     */
    public AppUtils(Context context) {
        this.context = context;

        // The advertising ID is fetched on the thread pool, so getAdvertisingId returns null until
        // the fetch finishes, and stays null if it throws.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return fetchAdvertisingId((Void[])params);
            }

            protected Void fetchAdvertisingId(Void... any) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppConfig.getContext());
                    advertisingId = adInfo.getId();
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException | NullPointerException e) {

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns {&lt;Boolean>} value that says if app is running.
     *
     * @param context some context
     * @return says if the lockscreen service is still running
     */
    public static boolean isLockscreenRunning(Context context) {
        return isServiceRunning(context, LockscreenService.class, AppUtils.getPackageName(context));
    }

    /**
     * Returns {&lt;Boolean>} value that says if service is running.
     *
     * @param context      some context
     * @param serviceClass name of service class
     * @param packName     Package name
     * @return says if service is still running
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass, String packName) {
        // A null context, a missing ActivityManager or a null service list all give false.
        if (context != null) {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo service : services) {
                        // A service matches only when both the class name and the package name are
                        // equal.
                        if (serviceClass.getName().equals(service.service.getClassName())
                        && packName.equals(service.service.getPackageName())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns {&lt;Boolean>} value that says if service runs in the foreground.
     *
     * @param context      some context
     * @param serviceClass name of service class
     * @param packName     Package name
     * @return says if service is running in the foreground
     */
    public static boolean isServiceForeground(Context context, Class<?> serviceClass, String packName) {
        if (context != null) {
            ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                if (services != null) {
                    for (ActivityManager.RunningServiceInfo service : services) {
                        if (serviceClass.getName().equals(service.service.getClassName())
                                && packName.equals(service.service.getPackageName())) {
                            // Only the first matching service is checked.
                            return  service.foreground;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String getPackageName(Context context) {
        if (context == null) {
            // An empty package name for a null context keeps the equals calls in the service
            // checks from seeing null.
            return "";
        } else {
            return context.getPackageName();
        }
    }

    /**
     * Returns package name.
     *
     * @return Package name as {@code String}
     */
    public static String getAppPackageName() {
        return AppConfig.getContext().getPackageName();
    }

    /**
     * Returns if internet is connected.
     *
     * @return {@code Boolean} result = true if has network, reverse
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)AppConfig.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Convert the calendar's time from milliseconds to seconds.
     *
     * @param calendar calendar instance
     * @return int value of seconds.
     */
    private static int toSeconds(Calendar calendar) {
        return (millisToSeconds(calendar.getTimeInMillis()));
    }

    /**
     * Returns the current time in seconds.
     *
     * @return int value of seconds.
     */
    public static int currentTimeSeconds() {
        return AppUtils.toSeconds(Calendar.getInstance());
    }

    /**
     * Returns the current time in milliseconds.
     *
     * @return Long value of milliseconds.
     */
    public static Long currentTimeMillis() {
        return (Calendar.getInstance().getTimeInMillis());
    }

    private static int millisToSeconds(long millis) {
        // Division by 1000d and then a cast truncates toward zero, so 1999 ms gives 1 s.
        return (int) (millis / 1000d);
    }

    public static Calendar calendarFromSeconds(int seconds) {
        Calendar calendar = Calendar.getInstance();
        // The 1000L forces long arithmetic. In int, 2,000,000,000 * 1000 would overflow.
        calendar.setTimeInMillis(seconds * 1000L);
        return calendar;
    }

    /**
     * Returns the application version name.
     *
     * @return application version name, or "0.0.0" if it cannot be read.
     */
    public static String getAppVersionName() {
        PackageManager manager = AppConfig.getContext().getPackageManager();
        try {
            // Any failure, not only a missing package, gives "0.0.0".
            return manager.getPackageInfo(AppConfig.getContext().getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return "0.0.0";
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static String encryptedTimestamp() {
        Crypto crypto = new Crypto();
        String encryptedTimestamp = null;
        try {
            String timestamp = String.valueOf(AppUtils.currentTimeSeconds());
            // On failure this returns null, whereas encrypt and decrypt return an empty string.
            encryptedTimestamp = Crypto.encode(crypto.encrypt(timestamp));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return encryptedTimestamp;
    }

    public static String encrypt(String str) {
        Crypto crypto = new Crypto();
        String encrpted = "";
        try {
            encrpted = Crypto.encode(crypto.encrypt(str));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return encrpted;
    }

    public static String decrypt(String str) {
        Crypto crypto = new Crypto();
        try {
            // The bytes are turned into text with the platform default charset.
            return new String(crypto.decrypt(str));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    // return true when app is installed in device otherwise return false
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppConfig.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // return user's android id
    public static String getAndroidId() {
        String android_id = null;
        try {
            android_id = android.provider.Settings.Secure.getString(AppConfig.getContext().getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
        }
        return android_id;
    }

    // return network status
    public static String getNetworkStatus() {
        // Precedence is VPN or proxy first ("vpn"), then "rooted", then "none".
        final String status = RootChecker.isRooted() ? "rooted" : "none";
        return isVpnActive() || getProxyAddress() != null ? "vpn" : status;
    }

    private static boolean isVpnActive() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only interfaces that are up and have at least one address are considered, and
                // only one named "tun0" counts as a VPN.
                if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0)
                    continue;
                if ("tun0".equalsIgnoreCase(intf.getName()))
                    return true;
            }
        }
        catch (SocketException ignored) {
        }
        return false;
    }

    private static String getProxyAddress() {

        String proxy = null;
        try {
            String address = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            if (!address.equalsIgnoreCase("null") && !address.isEmpty()) proxy = address;
            if (!port.equalsIgnoreCase("null") && !port.equalsIgnoreCase("0")) proxy += (":" + port);
        }
        catch (Exception ignored) {
        }
        return proxy;
    }

    /**
     * Returns if the app has the fine location permission.
     *
     * @return {@code boolean} result of isLocation
     */
    public static boolean hasLocationPermission() {
        // Below API 23, permissions are granted at install, so this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (AppConfig.getContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    // Convert a number in dp to number in px
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The result is truncated, so 10 dp at density 2.75 gives 27 px.
        return (int)(dp * density);
    }

    /**
     * Set only by getCountryCode3. Until it succeeds, the device summary contains the text "null"
     * here.
     */
    private static String countryInfo;

    public static String getCountryCode3() {
        String countryCode = null;

        TelephonyManager telephoneManager = (TelephonyManager)
                AppConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Sources are tried in order: SIM country, then network country (skipped on CDMA phones),
        // then the last known location from GPS, passive and then network providers.
        // Network-derived codes still get the "Sim-" prefix.
        if (telephoneManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            countryCode = telephoneManager.getSimCountryIso();
            if (countryCode != null && countryCode.length() == 2) {
                countryInfo = "Sim-" + countryCode.toUpperCase();
                return countryCode.toUpperCase();
            } else if (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryCode = telephoneManager.getNetworkCountryIso();
                if (countryCode != null && countryCode.length() == 2) {
                    countryInfo = "Sim-" + countryCode.toUpperCase();
                    return countryCode.toUpperCase();
                }
            }
        }

        // Without location permission, the location fallback is skipped and null is returned.
        if (!hasLocationPermission())
            return null;

        LocationManager locationManager = (LocationManager)AppConfig.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;

        if (location == null) {
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                location =  locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if ((location == null) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location =  locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (location != null) {
            try {
                // Geocoder does a blocking lookup of the first address. An IOException or a
                // missing country code leads to null.
                List<Address> addresses = new Geocoder(AppConfig.getContext()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    countryCode = addresses.get(0).getCountryCode();
                    if(countryCode != null) {
                        countryInfo = "GPS-" + countryCode;
                        // Location-derived codes are returned as the geocoder gives them, without
                        // upper-casing.
                        return countryCode;
                    }
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        return  null;
    }

    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. Manufacturer "Maker" with model "Maker X1" gives "Maker
        // X1", while model "X1" gives "Maker X1" by joining.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static void launchApp(String packagename) {
        PackageManager pm = AppConfig.getContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packagename);
        // getLaunchIntentForPackage returns null for a package that is missing or has no launch
        // activity.
        if (launchIntent != null) {
            AppConfig.getContext().startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    private static String advertisingId;
    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static void sendSupportEmail(Activity activity) {
        // ACTION_SENDTO with a mailto URI offers only email handlers in the chooser.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@app.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Cannot continue to use the app");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Info for us to assist you:"
                + "\n " + ScreenLockManager.getUserId(activity.getApplicationContext())
                + "\n" + AppUtils.getPackageName(activity.getApplicationContext())
                +  ", " + AppUtils.getDeviceModel());
        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    public static void openFacebook(Context context) {
        if (isPackageInstalled("com.facebook.orca")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://messaging/"+
                                FacebookIds.getPageId())));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/" +
                                FacebookIds.getPageId())));
            }
        } else if (isPackageInstalled("com.facebook.katana")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://page/"+
                                FacebookIds.getPageId())));
            }catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/" +
                                FacebookIds.getPageId())));
            }
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.facebook.com/" +
                            FacebookIds.getPageId())));
        }
    }

    public static String getDeviceSummary() {
        StringBuilder summary = new StringBuilder();
        String rootStatus = RootChecker.isRooted() ? "Rooted" : "Normal";
        // Unlike getNetworkStatus, this ignores proxies: "Vpn", then "Rooted", then "Normal".
        String connectionStatus = isVpnActive() ? "Vpn" : rootStatus;
        summary.append(connectionStatus + ",").
                append(countryInfo + ",").
                append(Build.VERSION.RELEASE + ",").
                append(DeviceInfo.getFingerprint());

        return summary.toString();
    }

    public static String base64Encode(String source) {
        byte[] encoded;
        try {
            // UTF-8 is always supported, so the fallback that returns the source unencoded is not
            // reached in practice.
            encoded = source.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Hope this never happen.
            return source;
        }
        // NO_WRAP keeps the output on one line; "hi" gives "aGk=".
        return Base64.encodeToString(encoded, Base64.NO_WRAP);
    }

    public static String getLanguageCode() {
        String languageCode = Locale.getDefault().getLanguage();

        // Languages: en, es, fr, ru, vi, id, jp, cn, ms, ko, ja, zh, in
        switch (languageCode.split("[-_]+")[0]) {
            case "en":
                return "en";
            case "es":
                return "es";
            case "ko":
                return "ko";
            case "fr":
                return "fr";
            case "ja":
                return "jp";
            case "ru":
                return "ru";
            case "vi":
                return "vi";
            case "id":
                return "id";
            case "in":
                return "id";
            case "jp":
                return "jp";
            case "cn":
                return "cn";
            case "ms":
                return "ms";
            case "zh":
                return "cn";
            default:
                return "en";
        }
    }

    /**
     * Returns if this device has all permissions.
     *
     * @return {@code boolean} result of hasAllPermissions
     */
    public static boolean hasPermissions(Context context) {
        // Below API 23, or with a null context or list, this returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getOverlayWindowType() {
        int windowType;

        // From Android O, only the application overlay type is accepted for app overlays; older
        // releases use the system alert or phone types.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        return windowType;
    }
}
