/*
 * Wraps one featured gigs entry for a list card. bind shows its title and maximum coin reward and
 * tags the container with the adapter position. getUrl, isPageOpen and isVideoOpen let the caller
 * decide whether the entry's URL opens as a page or as a video.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.TextView;

import torvito.backend.model.GigsFeaturedResponse;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

public class OfferGigs {

    private GigsFeaturedResponse featured;

    public OfferGigs(GigsFeaturedResponse featured) {
        this.featured = featured;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.title != null)
            holder.title.setText(featured.title);

        if (holder.coin != null)
            holder.coin.setText(NumberFormat.getNumberInstance(Locale.US).format(featured.max_coin));

        if (holder.container != null)
            holder.container.setTag(position);
    }

    public String getUrl() {
        return featured.url;
    }

    /**
     * The comparison is exact and case-sensitive. A null open value, or any value other than
     * "page" or "video", makes both checks false.
     */
    public boolean isPageOpen() {
        return (featured.open != null && featured.open.equals("page"));
    }

    public boolean isVideoOpen() {
        return (featured.open != null && featured.open.equals("video"));
    }

    public static class ViewHolder {
        public RippleView container;
        public TextView title;
        private TextView coin;

        public ViewHolder(View v) {
            container = (RippleView) v.findViewById(R.id.gig_tasks_container);
            title = (TextView) v.findViewById(common.R.id.title);
            coin = (TextView) v.findViewById(R.id.coin);
        }
    }
}
