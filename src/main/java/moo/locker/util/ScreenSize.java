package moo.locker.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;

/**
 * This class will help you to get screen size of any sort of android's devices that long
 * as API 14 or above.
 */
public class ScreenSize {
    /**
     * Both stay 0 until measure runs, and only width has a getter.
     */
    private static int width;
    private static int height;

    public static void measure(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        // getMetrics can leave out system decoration, so the real size is read below when it is
        // available. If reflection fails, these values remain.
        display.getMetrics(displayMetrics);
        int realWidth = displayMetrics.widthPixels;
        int realHeight = displayMetrics.heightPixels;

        // getRealSize is called through reflection. Any failure keeps the getMetrics size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new pleasant way to get real metrics
            try {
                Point realSize = new Point();
                (Display.class.getMethod("getRealSize", Point.class)).invoke(display, realSize);
                realWidth = realSize.x;
                realHeight = realSize.y;
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //reflection for this weird in-between time
            try {
                // API 14 to 16 expose the raw size only through getRawWidth and getRawHeight,
                // reached by reflection.
                realWidth = (Integer) (Display.class.getMethod("getRawWidth")).invoke(display);
                realHeight = (Integer) (Display.class.getMethod("getRawHeight")).invoke(display);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            }
        }

        width = realWidth;
        height = realHeight;
    }

    public static int getWidth() {
        return width;
    }
}
