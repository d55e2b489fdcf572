package moo.locker.keyboard;

/** The PIN keyboard keys; CLEAR has the value -1. */
public enum KeyboardButton {
    BUTTON_0(0), BUTTON_1(1), BUTTON_2(2), BUTTON_3(3), BUTTON_4(4),
    BUTTON_5(5), BUTTON_6(6), BUTTON_7(7), BUTTON_8(8), BUTTON_9(9), BUTTON_CLEAR(-1);

    private final int value;

    KeyboardButton(int value) {
        this.value = value;
    }

    public int getButtonValue() {
        return value;
    }

    public int getValue() {
        return value;
    }
}
