/*
 * A single keypad key that inflates a layout holding a label, an optional icon and a RippleView
 * into itself, configured from XML attributes. Clicks on the key go to whatever OnClickListener
 * its parent sets. The end of the ripple animation goes as onRelease to the
 * KeyboardButtonClickedListener given by setOnRippleAnimationEndListener. Without attributes, or
 * in the layout editor, nothing is inflated and the key stays empty.
 */
package moo.locker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andexert.library.RippleView;

import common.R;

import moo.locker.gesture.KeyboardButtonClickedListener;

public class KeyboardButtonView extends RelativeLayout implements RippleView.OnRippleCompleteListener {
    private KeyboardButtonClickedListener rippleListener;
    private TextView labelView;
    private ImageView iconView;

    public KeyboardButtonView(Context context) {
        this(context, null);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr) {
        // Skipping this block leaves labelView and iconView null, which makes setColor do nothing.
        if (attrs != null && !isInEditMode()) {
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.KeyboardButtonView, defStyleAttr, 0);
            String label = typedArray.getString(R.styleable.KeyboardButtonView_lp_keyboard_button_text);
            Drawable drawable = typedArray.getDrawable(R.styleable.KeyboardButtonView_lp_keyboard_button_image);
            boolean rippleEnabled = typedArray.getBoolean(R.styleable.KeyboardButtonView_lp_keyboard_button_ripple_enabled, true);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as root attaches the layout to this view and returns this view,
            // which is why the cast holds.
            KeyboardButtonView keyboardButton = (KeyboardButtonView) inflater.inflate(R.layout.view_keyboard_button, this);

            if (label != null) {
                labelView = (TextView) keyboardButton.findViewById(R.id.keyboard_button_textview);
                if (labelView != null) {
                    labelView.setText(label);
                }
            }

            if (drawable != null) {
                iconView = (ImageView) keyboardButton.findViewById(R.id.keyboard_button_imageview);
                if (iconView != null) {
                    iconView.setImageDrawable(drawable);
                    iconView.setVisibility(VISIBLE);
                }
            }

            RippleView ripple = (RippleView) keyboardButton.findViewById(R.id.pin_code_keyboard_button_ripple);
            ripple.setOnRippleCompleteListener(this);
            if (!rippleEnabled) {
                // A disabled ripple is only hidden; its completion listener was still set just
                // above.
                ripple.setVisibility(INVISIBLE);
            }
        }
    }

    public void setColor(int color) {
        // Only one child is tinted: a key with a label gets the text color and any icon is left as
        // it is, while the icon gets an SRC_IN filter only when no label was set.
        if (labelView != null) {
            labelView.setTextColor(color);
        } else if(iconView != null) {
            iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setOnRippleAnimationEndListener(KeyboardButtonClickedListener rippleListener) {
        this.rippleListener = rippleListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is fed to this view's own onTouchEvent so its click listener can fire, and
        // returning false still lets children such as the ripple receive the same events.
        onTouchEvent(event);
        return false;
    }

    @Override
    public void onComplete(RippleView rippleView) {
        if (rippleListener != null) {
            rippleListener.onRelease();
        }
    }
}
