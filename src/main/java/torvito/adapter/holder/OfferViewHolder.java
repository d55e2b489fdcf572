/*
 * Holds one row of the main offer list, building one sub-holder per offer row kind over the same
 * item view, so a single holder class serves every view type. Each sub-holder is created for every
 * row, whichever layout that row uses. The sub-holder that matches the row's type is then
 * reachable directly as a public field, with no further view lookup.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigs;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferHeaderCountDown;
import torvito.adapter.model.OfferLoading;
import torvito.adapter.model.OfferMisc;
import torvito.adapter.model.OfferPartner;
import torvito.adapter.model.OfferQuest;
import torvito.adapter.model.OfferVip;

public class OfferViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder offerHeader;
    public OfferHeaderCountDown.ViewHolder offerHeaderCountDown;
    public OfferMisc.ViewHolder offerMisc;
    public OfferVip.ViewHolder offerVip;
    public OfferAdTall.ViewHolder offerAdTall;
    public OfferPartner.ViewHolder offerPartner;
    public OfferLoading.ViewHolder offerLoading;
    public OfferGigs.ViewHolder offerGigs;
    public OfferGigsCategory.ViewHolder offerGigsCategory;
    public OfferQuest.ViewHolder offerQuest;

    public OfferViewHolder(View itemView) {
        super(itemView);
        offerHeader = new OfferHeader.ViewHolder(itemView);
        offerHeaderCountDown = new OfferHeaderCountDown.ViewHolder(itemView);
        offerMisc = new OfferMisc.ViewHolder(itemView);
        offerVip = new OfferVip.ViewHolder(itemView);
        offerAdTall = new OfferAdTall.ViewHolder(itemView);
        offerPartner = new OfferPartner.ViewHolder(itemView);
        offerLoading = new OfferLoading.ViewHolder(itemView);
        offerGigs = new OfferGigs.ViewHolder(itemView);
        offerGigsCategory = new OfferGigsCategory.ViewHolder(itemView);
        offerQuest = new OfferQuest.ViewHolder(itemView);
    }
}
