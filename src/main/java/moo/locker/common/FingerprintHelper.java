package moo.locker.common;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.util.AppResources;

/** Listens for a fingerprint (API 23+) and reports the result to a FingerprintListener. */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintListener {
        void onAuthenticated();

        void onFailed();
    }

    public static class FingerprintHelperBuilder {
        private final FingerprintManager manager;

        public FingerprintHelperBuilder(FingerprintManager manager) {
            this.manager = manager;
        }

        public FingerprintHelper build(ImageView icon, TextView text, FingerprintListener listener) {
            return new FingerprintHelper(manager, icon, text, listener);
        }
    }

    private final FingerprintManager manager;
    private final ImageView icon;
    private final TextView text;
    private final FingerprintListener listener;
    private CancellationSignal cancellationSignal;

    private FingerprintHelper(FingerprintManager manager, ImageView icon, TextView text, FingerprintListener listener) {
        this.manager = manager;
        this.icon = icon;
        this.text = text;
        this.listener = listener;
    }

    /** Throws SecurityException without the fingerprint permission. */
    public boolean isAvailable() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public void startListening() {
        if (!isAvailable()) return;
        cancellationSignal = new CancellationSignal();
        manager.authenticate(null, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        cancellationSignal = null;
        if (listener != null) listener.onAuthenticated();
    }

    @Override
    public void onAuthenticationFailed() {
        if (text != null) text.setText(AppResources.getString(R.string.pin_code_incorrect));
        if (listener != null) listener.onFailed();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (text != null && errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) text.setText(errString);
        if (listener != null) listener.onFailed();
    }
}
