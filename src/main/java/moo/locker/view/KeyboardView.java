/*
 * Builds the PIN keypad by inflating a keyboard layout into itself and collecting its eleven keys.
 * Each key gets this view as click listener and the color from the keyboard_button_color
 * attribute. onClick maps the clicked view id to a KeyboardButton and passes it to the registered
 * listener. setKeyboardButtonClickedListener also registers that listener on every key for ripple
 * ends. It needs buttons, and buttons exists only after inflation with attributes outside edit
 * mode.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import common.R;

import java.util.ArrayList;
import java.util.List;

import moo.locker.gesture.KeyboardButtonClickedListener;
import moo.locker.keyboard.KeyboardButton;

/**
 * Keypad of eleven KeyboardButtonViews, digits 0 to 9 plus clear. Clicks are translated into
 * KeyboardButton values for one listener.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {
    private int buttonColor;
    private List<KeyboardButtonView> buttons;
    private KeyboardButtonClickedListener buttonListener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.KeyboardView, defStyleAttr, 0);

            try {
                // Yields 0 when the attribute is absent, and that value is still passed to every
                // key's setColor.
                buttonColor = typedArray.getColor(R.styleable.KeyboardView_keyboard_button_color, 0);
            } finally {
                typedArray.recycle();
            }

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as root returns this view itself, so the keys are looked up in
            // the attached layout.
            KeyboardView keyboard = (KeyboardView) inflater.inflate(R.layout.view_keyboard, this);

            bindButtons(keyboard);
        }
    }

    private void bindButtons(KeyboardView keyboard) {
        // Indexes 0 to 9 hold the digit keys in order and index 10 holds the clear key; the order
        // matters only for iteration.
        buttons = new ArrayList<>();
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_0));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_1));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_2));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_3));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_4));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_5));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_6));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_7));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_8));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_9));
        buttons.add((KeyboardButtonView) keyboard.findViewById(R.id.pin_code_button_clear));

        // Handle click events
        for (KeyboardButtonView button : buttons) {
            button.setOnClickListener(this);
            // Color is applied once, here, so a later change to buttonColor does not reach keys
            // that are already bound.
            button.setColor(buttonColor);
        }
    }

    // when a keyboard button is clicked
    @Override
    public void onClick(View view) {
        // Clicks that arrive before a listener is set are dropped, not queued.
        if (buttonListener == null) {
            return;
        }

        int viewId = view.getId();
        // Matching is by view id rather than list position, so an id absent from these branches is
        // ignored without error.
        if (viewId == R.id.pin_code_button_0) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_0);
        } else if (viewId == R.id.pin_code_button_1) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_1);
        } else if (viewId == R.id.pin_code_button_2) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_2);
        } else if (viewId == R.id.pin_code_button_3) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_3);
        } else if (viewId == R.id.pin_code_button_4) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_4);
        } else if (viewId == R.id.pin_code_button_5) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_5);
        } else if (viewId == R.id.pin_code_button_6) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_6);
        } else if (viewId == R.id.pin_code_button_7) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_7);
        } else if (viewId == R.id.pin_code_button_8) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_8);
        } else if (viewId == R.id.pin_code_button_9) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_9);
        } else if (viewId == R.id.pin_code_button_clear) {
            buttonListener.onKeyboardClick(KeyboardButton.BUTTON_CLEAR);
        }
    }

    /**
     * The same listener gets onKeyboardClick for each click and onRelease for each ripple end, on every
     * key.
     */
    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        buttonListener = listener;
        // Each key reports its ripple end straight to this listener, not through this view.
        for (KeyboardButtonView key : buttons) {
            key.setOnRippleAnimationEndListener(buttonListener);
        }
    }
}
