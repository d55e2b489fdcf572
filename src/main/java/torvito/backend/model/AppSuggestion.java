/*
 * Carries one search suggestion for the floating search view and lets Android pass it between
 * components as a Parcel. writeToParcel and the Parcel constructor must handle the four fields in
 * the same order, id, title, json, then the history flag, or a read picks up the wrong values.
 */
package torvito.backend.model;

import android.os.Parcel;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {
    private Long id;
    private String title;
    private String json;
    private boolean isHistory = false;

    public AppSuggestion(Long id, String title, String json, boolean isHistory) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.isHistory = isHistory;
    }

    public AppSuggestion(Parcel source) {
        this.id = source.readLong();
        this.title = source.readString();
        this.json = source.readString();
        // The boolean travels as a byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        this.isHistory = source.readByte() != 0;
    }

    @Override
    public String getBody() {
        return title;
    }

    public String getJson() {
        return json;
    }

    public Long getId() {
        return id;
    }

    public boolean isHistory() {
        return isHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes id, so a null id throws NullPointerException here.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(json);
        dest.writeByte((byte) (isHistory ? 1 : 0));
    }

    public static final Creator<AppSuggestion> CREATOR = new Creator<AppSuggestion>() {
        @Override
        public AppSuggestion createFromParcel(Parcel in) {
            return new AppSuggestion(in);
        }

        @Override
        public AppSuggestion[] newArray(int size) {
            return new AppSuggestion[size];
        }
    };
}
