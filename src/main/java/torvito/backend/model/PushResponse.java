/*
 * Holds a push payload as public fields: routing page and tag, display text, links, a refresh flag
 * and cashout details. The four getter and setter pairs read and write the same public fields, so
 * either path sees the same value.
 */
package torvito.backend.model;

public class PushResponse {
    public String page;
    public String tag;

    public String title;
    public String contentText;
    public String share;
    public String app_name;
    public String bg_link;
    public String button;
    public String link;
    public String js_callback;
    public String promote_type;
    public boolean refresh;
    public String cashout_name;
    public String cashout_image;
    public String cashout_share;
    /**
     * Coin and gem amounts are kept as strings, not numbers.
     */
    public String cashout_coins;
    public String cashout_gem;
    public String new_share;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }
}
