/*
 * Handles the install referrer broadcast. It URL-decodes the referrer extra, parses it as query
 * parameters, and rebroadcasts any ivc value under login.referral.received. It then passes the
 * same intent to every other receiver in this package registered for INSTALL_REFERRER, creating
 * each one by reflection and calling its onReceive directly.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import torvito.core.Logger;
import torvito.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Logger.info("ReferralReceiver, referrer=" + referrer);

        if (referrer != null) {
            Map<String, String> params;

            try {
                // Decoding comes before parsing, so a referrer of ivc%3DAB12 becomes ivc=AB12 and
                // yields the pair ivc to AB12.
                referrer = URLDecoder.decode(referrer, "UTF-8");
                params = Utils.parseQueryParams(referrer);

                Iterator<String> iter = params.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Matching ignores case, so both IVC and ivc trigger a broadcast, one for each
                    // matching key.
                    if (key.equalsIgnoreCase("ivc")) {
                        Intent it = new Intent("login.referral.received");
                        it.putExtra("ivc", params.get(key));
                        context.sendBroadcast(it);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Forward to the other install referrer receivers of this package
        Intent it = new Intent("com.android.vending.INSTALL_REFERRER");

        // Limiting the query to this package means forwarding reaches only the app's own
        // receivers.
        it.setPackage(context.getApplicationContext().getPackageName());
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(it, 0);

        for (ResolveInfo rInfo : receivers) {
            try {
                // Trying to resolve PROPER reciever handling this intent.
                Class receiver = Class.forName(rInfo.activityInfo.name);

                // Skipping this class keeps it from calling itself in a loop.
                if (!getClass().equals(receiver)) {
                    // The receiver needs a public no-argument constructor; failures to load or
                    // construct it are ignored and the loop moves on.
                    BroadcastReceiver rcv = (BroadcastReceiver) receiver.newInstance();
                    if (rcv != null)
                        rcv.onReceive(context, intent);
                }
            } catch (ClassNotFoundException e) {
            } catch (java.lang.InstantiationException e) {
            } catch (IllegalAccessException e) {
            }

        }
    }

}
