package moo.locker.gesture;

/**
 * Two-method contract; implementers decide what is shown or hidden.
 */
public interface ViewCallback {

    void show();

    void hide();
}
