package moo.locker.database;

/**
 * Row holder for search_table. The backend calls the json column "data".
 */
public class SearchRecord {
    private Long id;
    private String title;
    private String json;
    private String type;
    private boolean isHistory;
    private Long timestamp;

    public SearchRecord(Long id, String title, String json, String type, boolean isHistory, Long timestamp) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.type = type;
        this.isHistory = isHistory;
        this.timestamp = timestamp;
    }

    public SearchRecord() {
    }

    public Long getId() { return id; }

    public void setId(Long id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getJson() { return json; }

    public void setJson(String json) { this.json = json; }

    public String getData() { return json; }

    public void setData(String data) { this.json = data; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public boolean isHistory() { return isHistory; }

    public void setIsHistory(boolean isHistory) { this.isHistory = isHistory; }

    public Long getTimestamp() { return timestamp; }

    public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
}
