package moo.locker.database;

/**
 * Row holder for shared_table. The backend names the columns flagOne (fbShowSwipeDialog), flagTwo
 * (showTorvitoTutorial), flagThree (showFbTutorial), value (lockscreenSecurityType) and key
 * (pinPassword, encrypted).
 */
public class SharedRecord {
    private Long id;
    private boolean fbShowSwipeDialog;
    private boolean showTorvitoTutorial;
    private boolean showFbTutorial;
    private int lockscreenSecurityType;
    private String pinPassword;

    public SharedRecord(Long id, boolean fbShowSwipeDialog, boolean showTorvitoTutorial, boolean showFbTutorial, int lockscreenSecurityType, String pinPassword) {
        this.id = id;
        this.fbShowSwipeDialog = fbShowSwipeDialog;
        this.showTorvitoTutorial = showTorvitoTutorial;
        this.showFbTutorial = showFbTutorial;
        this.lockscreenSecurityType = lockscreenSecurityType;
        this.pinPassword = pinPassword;
    }

    public SharedRecord() {
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public boolean isFbShowSwipeDialog() { return fbShowSwipeDialog; }

    public void setFbShowSwipeDialog(boolean value) { this.fbShowSwipeDialog = value; }

    public boolean isShowTorvitoTutorial() { return showTorvitoTutorial; }

    public void setShowTorvitoTutorial(boolean value) { this.showTorvitoTutorial = value; }

    public boolean isShowFbTutorial() { return showFbTutorial; }

    public void setShowFbTutorial(boolean value) { this.showFbTutorial = value; }

    public int getLockscreenSecurityType() { return lockscreenSecurityType; }

    public void setLockscreenSecurityType(int value) { this.lockscreenSecurityType = value; }

    public String getPinPassword() { return pinPassword; }

    public void setPinPassword(String value) { this.pinPassword = value; }

    public boolean isFlagOne() { return fbShowSwipeDialog; }

    public void setFlagOne(boolean value) { this.fbShowSwipeDialog = value; }

    public boolean isFlagTwo() { return showTorvitoTutorial; }

    public void setFlagTwo(boolean value) { this.showTorvitoTutorial = value; }

    public boolean isFlagThree() { return showFbTutorial; }

    public void setFlagThree(boolean value) { this.showFbTutorial = value; }

    public int getValue() { return lockscreenSecurityType; }

    public void setValue(int value) { this.lockscreenSecurityType = value; }

    public String getKey() { return pinPassword; }

    public void setKey(String value) { this.pinPassword = value; }
}
