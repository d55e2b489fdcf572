/*
 * A search suggestion for the floating search view that carries an id, a display title, a JSON
 * payload and a history flag, and can be passed between Android components as a Parcelable. The
 * Parcel constructor reads the fields in the same order writeToParcel writes them: the long id,
 * the title, the json, then one byte for the flag.
 */
package moo.locker.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {

    /**
     * Boxed, but writeToParcel unboxes it through writeLong, so it must be non-null by the time
     * the suggestion is parceled.
     */
    private Long id;

    private String title;

    private String json;

    private boolean isHistory;

    public AppSuggestion(Long id, String title, String json, boolean isHistory) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.isHistory = isHistory;
    }

    public AppSuggestion(Parcel parcel) {
        this.id = parcel.readLong();
        this.title = parcel.readString();
        this.json = parcel.readString();
        // Any non-zero byte reads back as true; writeToParcel writes 1 for true and 0 for false.
        this.isHistory = parcel.readByte() != 0;
    }

    @Override
    public String getBody() {
        // The library takes getBody as the suggestion's text, so the title is what it uses.
        return this.title;
    }

    public String getJson() {
        return this.json;
    }

    public Long getId() {
        return this.id;
    }

    public boolean isHistory() {
        return this.isHistory;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<AppSuggestion> CREATOR = new Parcelable.Creator<AppSuggestion>() {
        @Override
        public AppSuggestion createFromParcel(Parcel parcel) {
            return new AppSuggestion(parcel);
        }

        @Override
        public AppSuggestion[] newArray(int i) {
            return new AppSuggestion[i];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.json);
        parcel.writeByte((byte) (this.isHistory ? 1 : 0));
    }
}
