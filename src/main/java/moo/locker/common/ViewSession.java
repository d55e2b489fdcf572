package moo.locker.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import moo.locker.gesture.ViewCallback;

/**
 * Watches system events while a view is attached: home / recent apps (ACTION_CLOSE_SYSTEM_DIALOGS)
 * call hide(), screen off calls show().
 */
public class ViewSession extends BroadcastReceiver {
    private final Context context;
    private ViewCallback listener;
    private boolean registered;

    public ViewSession(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(ViewCallback listener) {
        this.listener = listener;
    }

    public void start() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void stop() {
        if (!registered) return;
        context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) return;
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) listener.show();
        else listener.hide();
    }
}
