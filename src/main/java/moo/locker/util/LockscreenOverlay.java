package moo.locker.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import moo.locker.core.AppConfig;
import moo.locker.core.Logger;
import moo.locker.service.LockscreenService;

/**
 * Full-screen overlay window. A view must be set before show does anything, and show and hide are
 * synchronized so the attached flag matches the window manager.
 */
public class LockscreenOverlay {
    /**
     * This field is static, so each new overlay replaces the activity for all instances, and hide
     * clears it for all of them.
     */
    private static Activity activity;

    // Window manager.
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private View overlayView;

    private boolean attached;

    public LockscreenOverlay(Activity activity) {
        LockscreenOverlay.activity = activity;
        this.attached = false;

        if (this.windowManager == null) {
            this.windowManager = (WindowManager)LockscreenOverlay.activity.getSystemService(activity.WINDOW_SERVICE);
        }

        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        this.layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.layoutParams.type = AppUtils.getOverlayWindowType();
        // Only FLAG_LAYOUT_IN_SCREEN is set, with no not-focusable or not-touchable flag, so the
        // overlay takes key and touch input.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        this.layoutParams.windowAnimations = android.R.style.Animation_Toast;
    }

    public static synchronized LockscreenOverlay create(Activity activity) {
        return new LockscreenOverlay(activity);
    }

    /**
     * Stop service.
     *
     * @param context
     */
    public static void stopService(Context context) {
        if (context == null) {
            return;
        }

        if (AppUtils.isLockscreenRunning(context)) {
            Intent serviceIntent = new Intent(context, LockscreenService.class);
            context.stopService(serviceIntent);
        }
    }

    /**
     * Start service is background or not.
     *
     * @param context      An instance of {@link Context}.
     * @param isBackground Boolean value of background or not? Compatibility with Oreo app.
     */
    public static void startService(Context context, boolean isBackground) {
        if (context == null) {
            return;
        }

        // If the service is already running in the foreground, it is stopped and restarted as a
        // plain service. The recursive call passes false, so it never uses startForegroundService.
        if (!AppUtils.isLockscreenRunning(context)) {
            Intent serviceIntent = new Intent(context, LockscreenService.class);
            serviceIntent.putExtra("service_is_background", isBackground);
            serviceIntent.setPackage(AppUtils.getPackageName(context));
            Logger.log("openLockScreenService:" + (isBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
            // From Android O, a service started from the background has to be started with
            // startForegroundService.
            if (isBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else {
            if (AppUtils.isServiceForeground(context, LockscreenService.class, AppUtils.getPackageName(context))) {
                context.stopService(new Intent(context, LockscreenService.class));
                startService(context, false);
            }
        }
    }

    public synchronized void show() {
        // The attached check stops the same view from being added twice; AppConfig.lockscreenShown
        // follows the attached state.
        if (overlayView != null && !this.attached) {
            windowManager.addView(overlayView, layoutParams);
            this.attached = true;
            AppConfig.lockscreenShown = true;
        }
    }

    public synchronized void hide() {
        if (windowManager != null && this.attached) {
            try {
                // removeView throws IllegalArgumentException when the view is not attached to this
                // window manager. In that case the flags stay unchanged.
                windowManager.removeView(overlayView);
                this.attached = false;
                AppConfig.lockscreenShown = false;
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The activity is cleared even when nothing was attached.
        activity = null;
    }

    public synchronized void setView(View view) {
        this.overlayView = view;
    }
}
