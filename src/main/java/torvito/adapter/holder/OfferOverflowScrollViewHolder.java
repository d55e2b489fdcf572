/*
 * Holds one row of OfferOverflowScrollAdapter, building the tall ad, partner and "more"
 * sub-holders over the same view. The adapter null-checks their views before attaching its click
 * listener, and it binds through the sub-holder that matches the row type.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;

public class OfferOverflowScrollViewHolder extends RecyclerView.ViewHolder {
    public OfferAdTall.ViewHolder offerAdTall;
    public OfferPartner.ViewHolder offerPartner;
    public OfferMore.ViewHolder offerMore;

    public OfferOverflowScrollViewHolder(View itemView) {
        super(itemView);
        offerAdTall = new OfferAdTall.ViewHolder(itemView);
        offerPartner = new OfferPartner.ViewHolder(itemView);
        offerMore = new OfferMore.ViewHolder(itemView);
    }
}
