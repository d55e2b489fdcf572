package moo.locker.gesture;

import moo.locker.keyboard.KeyboardButton;

/**
 * Callers pass the keyboard button that was clicked, and signal release separately.
 */
public interface KeyboardButtonClickedListener {

    void onKeyboardClick(KeyboardButton button);

    void onRelease();
}
