/*
 * Holds one row of the app table: an id that stays null until an insert assigns it, a name, a
 * package id, a history flag and a timestamp. AppTableDao builds it with the five-argument
 * constructor when reading a cursor, and reads the getters when binding insert statements.
 */
package moo.locker.database;

public class AppEntity {
    private Long id;
    private String name;
    private String packageId;
    private boolean isHistory;
    private Long timestamp;

    public AppEntity(Long id, String name, String packageId, boolean isHistory, Long timestamp) {
        this.id = id;
        this.name = name;
        this.packageId = packageId;
        this.isHistory = isHistory;
        this.timestamp = timestamp;
    }

    public AppEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public boolean isHistory() {
        return this.isHistory;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
