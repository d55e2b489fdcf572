package torvito.adapter.model;

import android.view.View;

import com.moolocker.R;

/**
 * "More" row under a history section. Its type is the section to open in full.
 */
public class HistoryMore {

    private int type;

    public HistoryMore(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void bind(ViewHolder holder, int position) {
        // The adapter position is stored as the tag on the tap view.
        if (holder.tap != null)
            holder.tap.setTag(position);
    }

    public static class ViewHolder {
        public View tap;

        public ViewHolder(View v) {
            tap = v.findViewById(R.id.tap);
        }
    }
}
