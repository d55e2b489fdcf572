/*
 * Section header for the offer list, whose int type picks the title text and whether a more link
 * may appear. bind first hides the more view and clears the tap tag, then applies the type's
 * branch. For types 1, 2, 3, 6 and 10, setting showAction shows more and tags tap with the adapter
 * position. The one-argument constructor leaves showAction false, and a type with no case keeps
 * only the reset state.
 */
package torvito.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;

import moo.locker.util.AppResources;

import com.andexert.library.RippleView;
import com.moolocker.R;

public class OfferHeader {

    /**
     * Types 4, 5, 7, 8, 9 and 10 set a fixed title, and type 1 sets the pending title. Types 2, 3
     * and 6 leave the name text untouched.
     */
    private int type;
    private boolean showAction;

    public OfferHeader(int type) {
        this(type, false);
    }

    public OfferHeader(int type, boolean showAction) {
        this.type = type;
        this.showAction = showAction;
    }

    public int getType() {
        return type;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.more != null)
            holder.more.setVisibility(View.INVISIBLE);

        if (holder.tap != null)
            holder.tap.setTag(null);

        switch (type) {
            case 6:
                if (showAction) {
                    if (holder.more != null)
                        holder.more.setVisibility(View.VISIBLE);

                    if (holder.tap != null)
                        holder.tap.setTag(position);
                }
                break;
            case 1:
            case 2:
            case 3:
                // Only type 1 writes a title here, so types 2 and 3 keep whatever text the name
                // view already holds.
                if (holder.name != null && type == 1)
                    holder.name.setText(R.string.pending_app);

                if (showAction) {
                    if (holder.more != null)
                        holder.more.setVisibility(View.VISIBLE);

                    if (holder.tap != null)
                        holder.tap.setTag(position);
                }
                break;
            case 7:
                if (holder.name != null)
                    holder.name.setText(R.string.earn_title_more);
                break;
            case 8:
                if (holder.name != null)
                    holder.name.setText(R.string.earn_title_partner);
                break;
            case 9:
                if (holder.name != null)
                    holder.name.setText(R.string.fb_sponsored);
                break;
            case 5:
                // Type 5 resolves the text through AppResources, while the other types pass the
                // resource id straight to the view.
                if (holder.name != null)
                    holder.name.setText(AppResources.getString(R.string.earn_title_install));
                break;
            case 4:
                if (holder.name != null)
                    holder.name.setText(R.string.invite_header_complete);
                break;
            case 10:
                if (holder.name != null)
                    holder.name.setText(R.string.offer_gigs_header);

                if (showAction) {
                    if (holder.more != null)
                        holder.more.setVisibility(View.VISIBLE);

                    if (holder.tap != null)
                        holder.tap.setTag(position);
                }
                break;
        }
    }

    public static class ViewHolder {
        public RippleView tap;
        public TextView name;
        public AppCompatTextView more;

        public ViewHolder(View v) {
            tap = (RippleView) v.findViewById(R.id.tap);
            name = (TextView) v.findViewById(R.id.name);
            more = (AppCompatTextView) v.findViewById(R.id.more);
        }
    }
}
