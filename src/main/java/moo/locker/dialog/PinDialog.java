/*
 * onCreate picks the starting state from whether SharedBackend already holds a key, and onStart
 * wires up the keypad and the text watcher that drive the flow. Each keypad press edits pinInput.
 * afterTextChanged resets the prompt after an error and, at four characters, calls onPinEntered,
 * which stores, compares or checks the PIN. Success dismisses the dialog and notifies the static
 * listener that newInstance sets. In the verify state, setupFingerprint may also start a
 * FingerprintHelper whose onAuthenticated callback verifies without any typing.
 */
package moo.locker.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.backend.SharedBackend;
import moo.locker.common.FingerprintHelper;
import moo.locker.gesture.KeyboardButtonClickedListener;
import moo.locker.keyboard.KeyboardButton;
import moo.locker.core.Logger;
import moo.locker.util.AppResources;
import moo.locker.util.PrefsStore;
import moo.locker.view.KeyboardView;

/**
 * Four-digit PIN dialog. With no stored key it creates a PIN and asks for it twice; otherwise it
 * verifies the PIN, with fingerprint as an alternative. Digits arrive only through onKeyboardClick.
 */
public class PinDialog extends AppCompatDialogFragment implements TextWatcher, FingerprintHelper.FingerprintListener, KeyboardButtonClickedListener {

    private PrefsStore prefs;

    /**
     * Re-created in onPinEntered before each store or check, so the key is read fresh each time.
     */
    private SharedBackend pinRepository;

    // 0: create, 1: confirm, 2: verify
    private int pinState;

    /**
     * Set by the first four-digit entry and compared against the second entry while pinState is 1.
     */
    private String firstPin;

    private TextView tutorialText, fingerprintTextView;

    private ImageView fingerprintImageView;

    private EditText pinInput;

    /**
     * Static, so each call to newInstance replaces it for every PinDialog instance.
     */
    private static PinDialogListener listener;

    private KeyboardView keyboard;

    public PinDialog() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PinDialog.
     */
    public static PinDialog newInstance(Bundle bundle, PinDialogListener listener) {
        PinDialog fragment = new PinDialog();
        if (bundle == null) {
            // Guarantees the fragment always gets a non-null arguments bundle.
            bundle = new Bundle();
        }
        PinDialog.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        prefs = new PrefsStore(getContext());
        pinRepository = new SharedBackend(getContext());
        // getKey must not return null here; an empty key means no PIN exists yet, so the dialog
        // starts in create mode.
        if (pinRepository.getKey().isEmpty()) {
            this.pinState = 0;
        } else {
            this.pinState = 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_pin, container, false);
        tutorialText = view.findViewById(R.id.pin_tutorial);

        keyboard = view.findViewById(R.id.pin_keyboard);
        pinInput = view.findViewById(R.id.pin_password);
        pinInput.getBackground().setColorFilter(AppResources.getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        // A null KeyListener stops typed input, so the field's text changes only through code.
        pinInput.setKeyListener(null);
        // The fingerprint views are looked up only in the verify state, which is the only state in
        // which setupFingerprint uses them.
        if (pinState == 2) {
            fingerprintImageView = (ImageView) view.findViewById(R.id.pin_code_fingerprint_imageview);
            fingerprintTextView = (TextView) view.findViewById(R.id.pin_code_fingerprint_textview);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        switch (pinState) {
            case 0:
                tutorialText.setText(R.string.pin_code_create);
                break;
            case 2:
                tutorialText.setText(R.string.pin_code_validate);
                setupFingerprint();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both listeners are attached here and detached in onPause, so keypresses and text changes
        // drive the flow only while the fragment is active.
        keyboard.setKeyboardButtonClickedListener(this);
        pinInput.addTextChangedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        keyboard.setKeyboardButtonClickedListener(null);
        pinInput.removeTextChangedListener(this);
    }


    @Override
    public void afterTextChanged(Editable editable) {

        // The first digit after an error replaces the red "incorrect" message with the normal
        // prompt in black.
        if (pinState == 1 && pinInput.length() == 1) {
            tutorialText.setText(AppResources.getText(R.string.pin_code_confirm));
            tutorialText.setTextColor(AppResources.getColor(R.color.text_black));
        } else if (pinState == 2 && pinInput.length() == 1) {
            tutorialText.setText(AppResources.getText(R.string.pin_code_validate));
            tutorialText.setTextColor(AppResources.getColor(R.color.text_black));
        }
        // Fires at exactly four characters; for example, the fourth keypad digit calls
        // onPinEntered, which then clears the field or dismisses the dialog.
        if (pinInput.length() == 4 && !pinInput.getText().toString().isEmpty()) {
            onPinEntered(pinInput.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    private void onPinEntered(String entredPin) {
        if (pinState == 0) {
            firstPin = entredPin;
            tutorialText.setText(AppResources.getText(R.string.pin_code_confirm));
            // Clearing the field calls afterTextChanged again with length 0, which matches no
            // branch and does nothing.
            pinInput.setText("");

            pinState = 1;
        } else if (pinState == 1) {
            // On a mismatch the state stays 1 and firstPin is kept, so only the confirmation is
            // retried.
            if (!firstPin.equals(entredPin)) {
                tutorialText.setText(AppResources.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(AppResources.getColor(R.color.red));
                pinInput.setText("");
                return;
            }
            pinRepository = new SharedBackend(getContext());
            // The confirmed PIN is saved before the dialog is dismissed and the listener is told.
            pinRepository.updateKey(entredPin);
            dismiss();
            Logger.log("PinDialog:mListener:"+(listener==null?false:true));
            if (listener != null) {
                listener.onPinCreated();
            }
        } else if (pinState == 2) {
            pinRepository = new SharedBackend(getContext());
            // The empty-key check means an empty stored key never verifies, even against empty
            // input.
            if (!pinRepository.getKey().isEmpty() && pinRepository.getKey().equals(entredPin)) {
                dismiss();
                if (listener != null) {
                    listener.onPinVerified();
                }
            } else {
                // A wrong PIN stays in the verify state and clears the field for another try.
                tutorialText.setText(AppResources.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(AppResources.getColor(R.color.red));
                pinInput.setText("");
            }
        }
    }

    private void setupFingerprint() {
        // FingerprintManager exists only from API 23, so older devices hide the fingerprint views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager manager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            FingerprintHelper fingerprint = new FingerprintHelper.FingerprintHelperBuilder(manager).build(fingerprintImageView, fingerprintTextView, this);
            try {
                // Listening starts only when the manager exists, the hardware is present and the
                // helper reports itself available; otherwise both views are hidden.
                if (manager != null && manager.isHardwareDetected() && fingerprint != null && fingerprint.isAvailable()) {
                    fingerprintImageView.setVisibility(View.VISIBLE);
                    fingerprintTextView.setVisibility(View.VISIBLE);
                    fingerprint.startListening();
                } else {
                    fingerprintImageView.setVisibility(View.GONE);
                    fingerprintTextView.setVisibility(View.GONE);
                }
            } catch (SecurityException e) {
                fingerprintImageView.setVisibility(View.GONE);
                fingerprintTextView.setVisibility(View.GONE);
            }
        } else {
            fingerprintImageView.setVisibility(View.GONE);
            fingerprintTextView.setVisibility(View.GONE);
        }
    }

    public interface PinDialogListener {

        void onPinCreated();

        void onPinVerified();
    }

    @Override
    public void onKeyboardClick(KeyboardButton button) {
        // -1 is the delete key: it removes the last character and does nothing when the field is
        // empty.
        if (button.getValue() == -1) {
            int position = pinInput.getText().length();
            if (position > 0) {
                pinInput.getText().delete(position - 1, position);
            }
        } else {
            if (pinInput != null && pinInput.getText() != null) {
                // Inserts the digit at the cursor; for example, pressing 7 with "12" and the
                // cursor at the end gives "127".
                pinInput.getText().insert(pinInput.getSelectionStart(), String.valueOf(button.getValue()));
            }
        }
    }

    @Override
    public void onAuthenticated() {
        // Fingerprint success takes the same path as a correct PIN: dismiss, then onPinVerified.
        dismiss();
        if (listener != null) {
            listener.onPinVerified();
        }
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onRelease() {

    }
}
