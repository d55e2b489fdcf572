package torvito.backend.model;

/**
 * Reports a created gig: title, app id, coin values, automated flag, minimum install and usage
 * times, callback and ids.
 */
public class GigsCreatedResponse {
    public String title;
    public String app_id;
    public int coin;
    public boolean automated;
    public long min_installed_time;
    public long min_app_usage_time;
    public String callback;
    public String submitted_id;
    public int task_id;
    public int current_coin;
}
