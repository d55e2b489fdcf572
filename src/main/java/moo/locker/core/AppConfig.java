package moo.locker.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import moo.locker.backend.model.AdsResponse;
import moo.locker.database.DaoMaster;
import moo.locker.database.DaoSession;

/** App-wide holder of the lockscreen module: context, Gson, greenDAO session, image loader and debug flags. */
public class AppConfig {
    public static boolean DEBUG, debug, debugMode, loggingEnabled, lockscreenShown, useAltHost;

    private static Context context;
    private static Gson gson;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;
    private static final Analytics tracker = new Analytics();

    public static void init(Context ctx) {
        if (context == null && ctx != null) context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static synchronized Gson getGson() {
        if (gson == null)
            gson = new GsonBuilder().registerTypeAdapter(AdsResponse.class, new AdsResponse.Deserializer()).create();
        return gson;
    }

    public static Gson getJsonParser() { return getGson(); }

    public static Gson getJsonSerializer() { return getGson(); }

    public static Gson jsonSerializer() { return getGson(); }

    /** A new session (fresh identity scope) over the one lockscreen database. */
    public static synchronized DaoSession openDaoSession(Context ctx) {
        init(ctx);
        if (daoMaster == null)
            daoMaster = new DaoMaster(new DaoMaster.DevOpenHelper(context, "moolocker-db", null).getWritableDb());
        return daoMaster.newSession();
    }

    public static synchronized DaoSession getDaoSession() {
        if (daoSession == null && context != null) daoSession = openDaoSession(context);
        return daoSession;
    }

    public static DaoSession getDaoSession(Context ctx) {
        init(ctx);
        return getDaoSession();
    }

    public static Picasso getImageLoader() {
        return Picasso.with(context);
    }

    public static Analytics getTracker() {
        return tracker;
    }
}
