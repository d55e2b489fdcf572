/*
 * Unlock view whose content depends on the lock mode stored by SharedBackend: mode 0 shows a
 * default layout, mode 1 a PIN entry with keypad and fingerprint hints, and any other value leaves
 * the view empty. In PIN mode the keypad calls onKeyboardClick, which edits a field that accepts
 * no typed input. afterTextChanged resets the prompt on the first digit and checks the PIN at
 * four. A matching PIN or a successful fingerprint both call onPinCorrect on the listener from
 * setListener, which must be set before either can happen.
 */
package moo.locker.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import common.R;

import moo.locker.backend.SharedBackend;
import moo.locker.common.FingerprintHelper;
import moo.locker.gesture.KeyboardButtonClickedListener;
import moo.locker.keyboard.KeyboardButton;
import moo.locker.util.AppResources;
import moo.locker.util.PrefsStore;

public class SecurityView extends RelativeLayout implements TextWatcher, FingerprintHelper.FingerprintListener, KeyboardButtonClickedListener {
    private PinVerifiedListener pinListener;
    /**
     * tutorialText, fingerprintIcon, fingerprintText and passwordField are set only by
     * addPinLayout and stay null in the other modes.
     */
    private TextView tutorialText;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    private EditText passwordField;

    private final SharedBackend passwordStore;
    private PrefsStore settings;

    public SecurityView(Context context) {
        this(context, null, 0);
    }

    public SecurityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecurityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        settings = new PrefsStore(context);
        passwordStore = new SharedBackend(context);

        // Load respective layout for the current lockscreen mode.
        switch (passwordStore.getValue()) {
            case 0:
                addDefaultLayout();
                break;
            case 1:
                addPinLayout();
                break;
            default:
                break;
        }
    }

    private void addDefaultLayout() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.fragment_lockscreen_default, this, false);
        addView(layout);
    }

    private void addPinLayout() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_lockscreen, this, false);

        tutorialText = (TextView) layout.findViewById(R.id.pin_tutorial);
        tutorialText.setText(AppResources.getString(R.string.pin_code_validate));

        KeyboardView keyboard = (KeyboardView) layout.findViewById(R.id.pin_keyboard);
        // This view is the listener for both key clicks and ripple ends; ripple ends do nothing
        // here.
        keyboard.setKeyboardButtonClickedListener(this);

        passwordField = (EditText) layout.findViewById(R.id.pin_password);
        passwordField.getBackground().setColorFilter(AppResources.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // A null key listener blocks typed input, so digits enter only through onKeyboardClick.
        passwordField.setKeyListener(null);
        // Every edit, including the clearing done in checkPin, passes through afterTextChanged.
        passwordField.addTextChangedListener(this);

        fingerprintIcon = (ImageView) layout.findViewById(R.id.pin_code_fingerprint_imageview);
        fingerprintText = (TextView) layout.findViewById(R.id.pin_code_fingerprint_textview);

        addView(layout);
    }

    public void setListener(PinVerifiedListener listener) {
        this.pinListener = listener;
    }

    private void checkPin(String inputPin) {
        // A null or empty stored PIN never matches, so no entry unlocks until a PIN is stored.
        // Example: stored "1234" with input "1234" calls onPinCorrect, while input "1243" shows
        // the red incorrect message.
        String storedPin = passwordStore.getKey();
        // The field is cleared before comparing, whatever the result, so it never grows past four
        // digits; the afterTextChanged this triggers sees length 0 and does nothing.
        passwordField.setText("");

        if (storedPin != null && !storedPin.isEmpty() && storedPin.equals(inputPin)) {
            pinListener.onPinCorrect();
        } else {
            tutorialText.setText(AppResources.getString(R.string.pin_code_incorrect));
            tutorialText.setTextColor(AppResources.getColor(R.color.red));
        }
    }

    public void startFingerprint() {
        // Does nothing unless the PIN layout was added, since the hint views exist only there.
        if (fingerprintIcon != null && fingerprintText != null) {
            FingerprintHelper helper = null;
            // FingerprintManager exists from API 23 (M); older devices just hide the hints.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager manager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
                helper = new FingerprintHelper.FingerprintHelperBuilder(manager).build(fingerprintIcon, fingerprintText, SecurityView.this);

                // A SecurityException from the hardware check or from startListening is caught
                // below and treated like missing hardware: the hints are hidden and the PIN is the
                // only way in.
                try {
                    if (manager != null && manager.isHardwareDetected() && helper != null && helper.isAvailable()) {
                        fingerprintIcon.setVisibility(View.VISIBLE);
                        fingerprintText.setVisibility(View.VISIBLE);
                        // Start fingerprint listening if it's available
                        helper.startListening();
                    } else {
                        // Hide fingerprint hints, as they're pointless at this point
                        fingerprintIcon.setVisibility(View.GONE);
                        fingerprintText.setVisibility(View.GONE);
                    }
                } catch (SecurityException sEx) {
                    // Hide fingerprint hints, as they're pointless at this point
                    fingerprintIcon.setVisibility(View.GONE);
                    fingerprintText.setVisibility(View.GONE);
                }
            } else {
                // Hide fingerprint hints for older versions
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        }
    }

    // when fingerprint authentication verifies
    @Override
    public void onAuthenticated() {
        // Fingerprint success unlocks the same way a correct PIN does.
        pinListener.onPinCorrect();
    }

    // when fingerprint fails to authenticate
    @Override
    public void onFailed() {
    }

    // when a keyboard button is clicked
    @Override
    public void onKeyboardClick(KeyboardButton target) {
        // A button value of -1 means delete: it removes the last character, and does nothing on an
        // empty field.
        if (target.getButtonValue() == -1) {
            int start = passwordField.getText().length();
            if (start > 0) {
                passwordField.getText().delete(start - 1, start);
            }
            return;
        }

        // A digit goes in at the cursor position as its decimal string, so value 7 inserts "7".
        passwordField.getText().insert(passwordField.getSelectionStart(), String.valueOf(target.getButtonValue()));
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Length 1 means a new attempt has begun, so the prompt returns to the white validate text
        // after a red error.
        if (passwordField.length() == 1) {
            tutorialText.setText(AppResources.getString(R.string.pin_code_validate));
            tutorialText.setTextColor(AppResources.getColor(R.color.white));
        }

        // Exactly four characters trigger the check; shorter input waits for more digits.
        if (passwordField.length() == 4) {
            String inputPass = passwordField.getText().toString();
            if (!inputPass.isEmpty()) {
                checkPin(passwordField.getText().toString());
            }
        }
    }

    public interface PinVerifiedListener {
        void onPinCorrect();
    }
}
