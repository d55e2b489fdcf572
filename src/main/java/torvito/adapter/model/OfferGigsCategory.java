/*
 * Wraps one gigs category for a grid tile, which OfferSpanSizeLookup sizes at 3 spans. bind shows
 * the title, icon and maximum coin reward and tags the container with the adapter position. getUrl
 * and isPageOpen give the caller the category's link and whether it should open as a page.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.GigsCatResponse;
import torvito.core.App;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.text.NumberFormat;
import java.util.Locale;

public class OfferGigsCategory {

    /**
     * Set once in the constructor, so a tile always shows the category it was created with.
     */
    private final GigsCatResponse category;

    public OfferGigsCategory(GigsCatResponse category) {
        this.category = category;
    }

    public void bind(ViewHolder holder, int position) {
        if (holder.title != null)
            holder.title.setText(category.title);

        if (holder.icon != null)
            App.getHttpClient().load(category.icon).fit().into(holder.icon);

        // The position tag lets a tap on the tile be traced back to this category.
        if (holder.container != null)
            holder.container.setTag(position);

        // US grouping regardless of locale, so a max_coin of 1200 shows as "1,200".
        if (holder.maxCoin != null)
            holder.maxCoin.setText(NumberFormat.getNumberInstance(Locale.US).format(category.max_coin));
    }

    public String getUrl() {
        return category.url;
    }

    /**
     * True only for exactly "page"; a null or any other value gives false.
     */
    public boolean isPageOpen() {
        return (category.open != null && category.open.equals("page"));
    }

    public static class ViewHolder {
        public RippleView container;
        public TextView title;
        public ImageView icon;
        public TextView maxCoin;

        public ViewHolder(View v) {
            container = (RippleView) v.findViewById(R.id.gig_cat_container);
            title = (TextView) v.findViewById(common.R.id.title);
            icon = (ImageView) v.findViewById(common.R.id.icon);
            maxCoin = (TextView) v.findViewById(R.id.coin_max);
        }
    }
}
