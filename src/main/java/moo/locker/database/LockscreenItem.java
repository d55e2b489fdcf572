package moo.locker.database;

/**
 * Row holder for lockscreen_table: which installed sister app shows the lock screen. The backend
 * calls packageId "packageName".
 */
public class LockscreenItem {
    private Long id;
    private String packageId;
    private boolean display;
    private boolean active;
    private int priority;

    public LockscreenItem(Long id, String packageId, boolean display, boolean active, int priority) {
        this.id = id;
        this.packageId = packageId;
        this.display = display;
        this.active = active;
        this.priority = priority;
    }

    public LockscreenItem() {
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getPackageId() { return packageId; }

    public void setPackageId(String packageId) { this.packageId = packageId; }

    public String getPackageName() { return packageId; }

    public void setPackageName(String packageName) { this.packageId = packageName; }

    public boolean isDisplay() { return display; }

    public boolean getDisplay() { return display; }

    public void setDisplay(boolean display) { this.display = display; }

    public boolean isActive() { return active; }

    public boolean getActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }
}
