package moo.locker.gesture;

import moo.locker.keyboard.GestureTarget;

/**
 * Callers pass the gesture target that was hit, and signal release separately.
 */
public interface GestureCallback {

    void onGesture(GestureTarget target);

    void onRelease();
}
