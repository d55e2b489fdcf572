/*
 * Application subclass that starts the third-party SDKs when the process starts and exposes lazily
 * built shared clients. onCreate stores the instance and the application context first, because
 * the static getters here read them, and so does code such as Analytics and Config; the getters
 * must not be called before onCreate. Each getter builds its object on first use and returns the
 * cached one afterwards.
 */
package torvito.core;

import android.content.Context;
import android.support.multidex.MultiDex;

import torvito.backend.ProfileBackend;
import torvito.backend.model.AdsResponse;
import torvito.backend.model.AffiliatesResponse;
import torvito.backend.model.DialogResponse;
import torvito.backend.model.HistoryResponse;
import torvito.backend.model.InstallStepResponse;
import torvito.common.Ad;
import torvito.common.CookieImageDownloader;
import torvito.common.Facebook;
import torvito.receiver.PushNotificationOpenedHandler;
import moo.locker.util.AppResources;
import moo.locker.util.ScreenSize;
import torvito.util.Utils;

import com.orm.SugarApp;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import moo.locker.ScreenLockManager;

public class App extends SugarApp {

    /**
     * Public mutable flag that is false until something assigns it.
     */
    public static boolean debugEnabled;

	private static App instance;
	private static Gson gson;
	private static Picasso httpClient;
    private static Picasso cookieImageClient;
    private static ScreenLockManager lockerManager;
    private static Context appContext;

    /**
     * Built from the stored application context on the first call, then given the running
     * instance's application context as well; both come from onCreate.
     */
    public static ScreenLockManager getLockerManager() {
        if (lockerManager == null) {
            lockerManager = ScreenLockManager.create(appContext);
            lockerManager.setAppContext(App.getInstance().getApplicationContext());
        }
        return lockerManager;
    }

	public static App getInstance() {
		return instance;
	}

	/**
	 * Registers custom deserializers for five backend response types, so JSON parsed into those
	 * classes through this Gson goes through their Deserializer instead of default reflection.
	 */
	public static Gson getGson() {
		if (gson == null) {
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(HistoryResponse.class, new HistoryResponse.Deserializer());
			builder.registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer());
			builder.registerTypeAdapter(DialogResponse.class, new DialogResponse.Deserializer());
			builder.registerTypeAdapter(InstallStepResponse.class, new InstallStepResponse.Deserializer());
			builder.registerTypeAdapter(AffiliatesResponse.class, new AffiliatesResponse.Deserializer());
			gson = builder.create();
		}
		return gson;
	}

	public static Picasso getHttpClient() {
		if (httpClient == null) {
			// Picasso with an in-memory LruCache whose size LruCache derives from the context.
			httpClient = new Picasso.Builder(appContext).memoryCache(new LruCache(appContext)).build();
		}
		return httpClient;
	}

    public static Picasso getCookieImageClient() {
        if (cookieImageClient == null) {
            // A separate Picasso instance whose images are fetched through CookieImageDownloader,
            // so the default client keeps its own downloader.
            cookieImageClient = new Picasso.Builder(appContext).downloader(new CookieImageDownloader(App.getInstance())).build();
        }
        return cookieImageClient;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
        appContext = getApplicationContext();
		// Runs before Config.getFacebookAppId below, whose fallback branch reads a string resource
		// through AppResources.
		AppResources.init(this);
		moo.locker.core.AppConfig.init(this);
		moo.locker.core.ApiClient.cookieStore = new torvito.common.SyncCookieHandler();
		Utils.initAdvertisingId(this);
        Facebook.initialize(this);
        AppEventsLogger.activateApp(this, Config.getFacebookAppId());
        ProfileBackend.refreshProfileExists();
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).setNotificationOpenedHandler(new PushNotificationOpenedHandler(this)).init();
        // Analytics uses Config.analyticsTrackingId, which is fixed when Config first loads;
        // instance is already set by then, so Config can read the upload-hub preference.
        Analytics.init(this);
        ScreenSize.measure(this);
        Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        Ad.initAppLovin(this);
        // Fabric with Crashlytics starts before initGoogleServices, because that method reports
        // its failures through Crashlytics.logException.
        Fabric.with(this, new Crashlytics());
        initGoogleServices();
	}


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files into the class loader on devices without native multidex
        // support; it runs before onCreate so that classes in those files can be found.
        MultiDex.install(this);
    }



    /**
     * Asks Google Play services to install or update the security provider; on repairable or
     * unavailable errors it only logs to Crashlytics, and startup continues.
     */
    private void initGoogleServices() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            Crashlytics.logException(e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Crashlytics.logException(e);
        }
    }

}
