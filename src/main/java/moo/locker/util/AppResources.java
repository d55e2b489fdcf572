package moo.locker.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * init must run before any getter; until then every getter throws NullPointerException on the
 * static fields.
 */
public class AppResources {
    private static Context context;
    private static Resources resources;

    /**
     * @param context instance of context.
     */
    public static void init(Context context) {
        AppResources.context = context;
        AppResources.resources = context.getResources();
    }

    /**
     * @param resId id of string.
     */
    public static String getString(int resId) {
        return context.getString(resId);
    }

    public static CharSequence getText(int resId) {
        return context.getText(resId);
    }

    /**
     * @param resId id of drawable.
     */
    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        // From API 23 the color is resolved against the context theme; older releases only have
        // the theme-less overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, context.getTheme());
        } else {
            return resources.getColor(id);
        }
    }
}
