package torvito.adapter.model;

import android.view.View;

import com.moolocker.R;

/**
 * "See more" card at the end of a horizontal strip. The type is handed back with the tap so the
 * listener knows which list to open.
 */
public class OfferMore {

    private int type;

    public OfferMore(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void bind(ViewHolder holder, int position) {
        // The adapter position is stored as the tag on the button, which the click handler reads.
        if (holder.button != null)
            holder.button.setTag(position);
    }

    public static class ViewHolder {
        public View button;

        public ViewHolder(View v) {
            button = v.findViewById(R.id.tap);
        }
    }
}
