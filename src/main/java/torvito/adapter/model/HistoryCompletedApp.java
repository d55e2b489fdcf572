/*
 * Binds one completed ad to a history card, showing its icon, its title and its reward as a coin
 * count plus an optional gem count. The ViewHolder looks up the card's views once, and bind fills
 * them from the ad, skipping each view the layout lacks. getAd returns the ad given to the
 * constructor.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;

import common.R;

import java.text.NumberFormat;
import java.util.Locale;

public class HistoryCompletedApp {

    private Ad ad;

    public HistoryCompletedApp(Ad ad) {
        this.ad = ad;
    }

    public void bind(ViewHolder holder, int position) {
        // App Icon
        if (holder.image != null)
            App.getHttpClient().load(ad.icon).into(holder.image);

        // App Title
        if (holder.message != null)
            holder.message.setText(ad.title);

        // The whole reward block depends on the coin text view existing; coinContainer, coinImage
        // and the gem views are then used without their own null checks.
        if (holder.coin != null) {
            // Made visible on every bind because the zero-coins case below hides it, and a holder
            // bound earlier to such an ad would otherwise stay hidden.
            holder.coinContainer.setVisibility(View.VISIBLE);
            App.getHttpClient().load(R.drawable.img_coin_completed).into(holder.coinImage);
            // US grouping is used whatever the device locale, so 12500 coins shows as "12,500".
            holder.coin.setText(NumberFormat.getNumberInstance(Locale.US).format(ad.coins));

            // gems is a boxed value, so null counts the same as zero and hides the gem block. With
            // gems 5 and coins 0, only the gem block stays visible.
            if (ad.gems != null && ad.gems > 0) {
                holder.gemContainer.setVisibility(View.VISIBLE);
                App.getHttpClient().load(com.moolocker.R.drawable.img_gem).into(holder.gemImage);
                holder.gem.setText(String.valueOf(ad.gems));

                // Gems but no coins, hide the coin container
                if (ad.coins == 0)
                    holder.coinContainer.setVisibility(View.GONE);
            } else {
                // Hidden here so that a holder that last showed an ad with gems does not keep
                // showing them.
                holder.gemContainer.setVisibility(View.GONE);
            }
        }
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * The view ids come from two resource classes, and any id missing from the inflated layout
     * leaves its field null.
     */
    public static class ViewHolder {
        public CardView card;
        public View gemContainer, coinContainer;
        public ImageView image;
        public TextView message, coin;
        public ImageView coinImage;
        public TextView gem;
        public ImageView gemImage;

        public ViewHolder(View v) {
            card = (CardView) v.findViewById(com.moolocker.R.id.card);
            gemContainer = v.findViewById(com.moolocker.R.id.gem_container);
            coinContainer = v.findViewById(com.moolocker.R.id.coin_container);
            image = (ImageView) v.findViewById(R.id.image);
            message = (TextView) v.findViewById(R.id.message);
            coin = (TextView) v.findViewById(com.moolocker.R.id.coin);
            coinImage = (ImageView) v.findViewById(com.moolocker.R.id.coin_image);
            gem = (TextView) v.findViewById(com.moolocker.R.id.gem);
            gemImage = (ImageView) v.findViewById(com.moolocker.R.id.gem_image);
        }
    }
}
