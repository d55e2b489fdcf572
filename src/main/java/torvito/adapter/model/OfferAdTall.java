package torvito.adapter.model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;
import moo.locker.util.AppResources;

import com.andexert.library.RippleView;
import com.moolocker.R;

/**
 * Model for a tall offer card. It keeps the holder it was last bound to, so setLoading can update
 * that card later while it still shows this offer.
 */
public class OfferAdTall {

    private Ad ad;
    /**
     * Null until the first bind, so setLoading does nothing before then.
     */
    private ViewHolder holder;

    public OfferAdTall(Context context, Ad ad) {
        // This runs on every construction, before bind uses AppResources for colors.
        AppResources.init(context);
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }

    public void setLoading(boolean loading) {
        if (holder != null) {
            if (holder.loading != null && holder.loading.getTag() == ad)
                holder.loading.setVisibility((loading ? ImageView.VISIBLE : ImageView.GONE));
        }
    }

    public void bind(ViewHolder holder, int position) {
        // Stored for setLoading. A later bind of this model replaces it. The loading view keeps
        // the ad it shows, so setLoading leaves a holder that has moved to another offer alone,
        // and that offer's card starts without the indicator.
        this.holder = holder;
        if (holder.loading != null && holder.loading.getTag() != ad) {
            holder.loading.setVisibility(View.GONE);
            holder.loading.setTag(ad);
        }

        // Store int to view tag
        if (holder.container != null)
            holder.container.setTag(position);

        // Load app icon
        if (holder.icon != null) {
            // A null or empty icon URL loads nothing and empties the image view.
            if (ad.icon != null && !ad.icon.isEmpty())
                App.getHttpClient().load(ad.icon).fit().into(holder.icon);
            else
                App.getHttpClient().load((String) null).into(holder.icon);
        }

        // Set app title
        if (holder.title != null)
            holder.title.setText(ad.title);

        // Set app coin
        if (holder.coin != null)
            holder.coin.setText(ad.coin);

        // Set coin icon
        if (holder.coinImage != null) {
            // low_performance swaps the add-coin icon for the unknown-coin icon.
            if (ad.low_performance)
                App.getHttpClient().load(R.drawable.img_coin_unknown).into(holder.coinImage);
            else
                App.getHttpClient().load(R.drawable.img_coin_add).into(holder.coinImage);
        }

        if (holder.options != null) {
            // SRC_ATOP tints only the opaque pixels grey, so the icon's shape is kept. The
            // position tag identifies the tapped item.
            holder.options.setColorFilter(AppResources.getColor(common.R.color.text_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
            holder.options.setTag(position);
        }

        // Double Bonus indicator
        if (holder.doubleBonusIndicator != null) {
            if (ad.double_bonus)
                holder.doubleBonusIndicator.setVisibility(View.VISIBLE);
            else
                holder.doubleBonusIndicator.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder {
        public RippleView container;
        public ImageView icon, coinImage;
        public TextView title, coin;
        public ImageView options;
        public View loading;
        public TextView doubleBonusIndicator;

        public ViewHolder(View v) {
            container = (RippleView) v.findViewById(R.id.offer_ad_container);
            icon = (ImageView) v.findViewById(common.R.id.icon);
            coinImage = (ImageView) v.findViewById(R.id.coin_image);
            title = (TextView) v.findViewById(common.R.id.title);
            coin = (TextView) v.findViewById(R.id.coin);
            options = (ImageView) v.findViewById(R.id.offer_ad_options);
            loading = v.findViewById(R.id.offer_ad_loading);
            doubleBonusIndicator = (TextView) v.findViewById(R.id.doble_bonus_indicator);
        }
    }
}
