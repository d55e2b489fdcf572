/*
 * Binds an offer-partner row either to one of three built-in partner types or to an Affiliate,
 * choosing the icon and the coin estimate shown. Types 1 to 3 load a bundled drawable into the
 * wide icon. An Affiliate switches to the square icon and loads its image there. The coin estimate
 * comes from the section of the cached notice that matches the partner type, and the coin area is
 * hidden for an affiliate.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.Affiliate;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;

import com.andexert.library.RippleView;
import com.moolocker.R;

public class OfferPartner {
    /**
     * 1, 2 or 3 select a built-in partner; stays 0 when the row is built from an Affiliate.
     */
    private int partnerType = 0;
    private Affiliate affiliate;

    public OfferPartner(int type) {
        partnerType = type;
    }

    public OfferPartner(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    public void bind(ViewHolder holder, int position) {
        // Tagged so code handling the container can read the row position.
        if (holder.container != null)
            holder.container.setTag(position);

        if (holder.icon != null) {
            holder.icon.setVisibility(View.VISIBLE);
            // Defaults to the wide icon; only the affiliate branch swaps the two.
            holder.squareIcon.setVisibility(View.GONE);

            if (partnerType == 1) {
                App.getHttpClient().load(R.drawable.pt_trialpay).into(holder.icon);
            } else if (partnerType == 2) {
                App.getHttpClient().load(R.drawable.pt_peanutlabs).into(holder.icon);
            } else if (partnerType == 3) {
                App.getHttpClient().load(R.drawable.pt_adscend).into(holder.icon);
            } else if (affiliate != null) {
                // Reached only when partnerType is not 1, 2 or 3, so a built-in type takes
                // precedence over an affiliate.
                holder.squareIcon.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
                App.getHttpClient().load(affiliate.image).into(holder.squareIcon);
                App.getHttpClient().load(affiliate.image).into(holder.squareIcon);
            }
        }

        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && holder.coinText != null) {
            holder.coinContainer.setVisibility(View.VISIBLE);
            int estimate = 0;

            if (partnerType == 1 && notice.trialpay.coin_estimate > 0)
                estimate = notice.trialpay.coin_estimate;
            else if (partnerType == 2 && notice.peanutlab.coin_estimate > 0)
                estimate = notice.peanutlab.coin_estimate;
            else if (partnerType == 3 && notice.adscendmedia.coin_estimate > 0)
                estimate = notice.adscendmedia.coin_estimate;
            else if (affiliate != null)
                holder.coinContainer.setVisibility(View.GONE);

            // estimate stays 0 when the matching notice value is not positive, and then the coin
            // text keeps its earlier value while the coin area stays visible; only the affiliate
            // case hides that area.
            if (estimate > 0) {
                holder.coinText.setText(String.valueOf(estimate));
            }
        }
    }

    public int getPartnerType() {
        return partnerType;
    }

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public static class ViewHolder {
        public RippleView container;
        public ImageView icon;
        public ImageView squareIcon;

        public TextView coinText;
        public View coinContainer;

        public ViewHolder(View view) {
            container = (RippleView) view.findViewById(R.id.offer_partner_container);
            // icon comes from common.R, while the other ids come from the app's R.
            icon = (ImageView) view.findViewById(common.R.id.icon);
            squareIcon = (ImageView) view.findViewById(R.id.icon_square);
            coinText = (TextView) view.findViewById(R.id.coin);
            coinContainer = view.findViewById(R.id.coin_container);
        }
    }
}
