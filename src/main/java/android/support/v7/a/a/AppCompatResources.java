package android.support.v7.a.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

public final class AppCompatResources {

    // one reusable TypedValue per thread
    private static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();

    // inflated color state lists, cached per context and resource id
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheItem>> sColorStateCaches
            = new WeakHashMap<>(0);

    // guards the cache
    private static final Object sColorStateCacheLock = new Object();

    /**
     * Context.getColorStateList exists only from API 23; older releases try the cache, then XML
     * inflation, then ContextCompat.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        ColorStateList colorStateList = getCachedColorStateList(context, resId);
        if (colorStateList != null) {
            return colorStateList;
        }
        colorStateList = inflateColorStateList(context, resId);
        if (colorStateList != null) {
            // Only lists inflated here are cached; ContextCompat results never are.
            addColorStateListToCache(context, resId, colorStateList);
            return colorStateList;
        }
        return android.support.v4.content.ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatDrawableManager.get().getDrawable(context, resId);
    }

    // inflates the color state list from its XML resource, or returns null
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        if (isColorInt(context, resId)) {
            // A plain color value has no XML to inflate, so leave it to the framework
            return null;
        }
        Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resId);
        try {
            return android.support.v4.content.res.ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
        }
        return null;
    }

    // returns the cached color state list if it was made for the current configuration
    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (sColorStateCacheLock) {
            final SparseArray<ColorStateListCacheItem> entries = sColorStateCaches.get(context);
            if (entries != null && entries.size() > 0) {
                final ColorStateListCacheItem entry = entries.get(resId);
                // An entry made under an older configuration, such as before a rotation, is
                // dropped so the caller inflates it again.
                if (entry != null) {
                    // Check if the config matches
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        // If so, return the color state list
                        return entry.value;
                    } else {
                        // If the configuration doesn't match, remove the entry
                        entries.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    // stores the color state list in the cache with the current configuration
    private static void addColorStateListToCache(Context context, int resId,
                          ColorStateList colorStateList) {
        synchronized (sColorStateCacheLock) {
            SparseArray<ColorStateListCacheItem> entries = sColorStateCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                // Keys are weak, so a context's entries disappear once nothing else holds that
                // context.
                sColorStateCaches.put(context, entries);
            }
            entries.append(resId,
                    new ColorStateListCacheItem(colorStateList, context.getResources().getConfiguration()));
        }
    }

    // true if the resource is a plain color value
    private static boolean isColorInt(Context context, int id) {
        Resources r = context.getResources();

        // This TypedValue is shared per thread and overwritten on each call, so it must not be
        // held across calls.
        TypedValue value = getTypedValue();
        // Passing true resolves references, so a reference that leads to a color literal is still
        // seen as a color.
        r.getValue(id, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Each thread gets its own TypedValue, created on first use, so no lock is needed.
     */
    private static TypedValue getTypedValue() {
        TypedValue tv = TL_TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TL_TYPED_VALUE.set(tv);
        }
        return tv;
    }

    // cache entry: a color state list and the configuration it was inflated for
    private static class ColorStateListCacheItem {
        final ColorStateList value;
        final Configuration configuration;

        ColorStateListCacheItem(ColorStateList colorStateList, Configuration configuration) {
            this.value = colorStateList;
            this.configuration = configuration;
        }
    }
}
