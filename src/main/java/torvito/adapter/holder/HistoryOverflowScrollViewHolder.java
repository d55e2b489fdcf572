package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferMore;

/**
 * Shared holder for the cards of the pending-offer strip. Both sub-holders bind to the same
 * itemView.
 */
public class HistoryOverflowScrollViewHolder extends RecyclerView.ViewHolder {
    public HistoryPendingApp.ViewHolder PendingAppVH;
    public OfferMore.ViewHolder ExpandVH;

    public HistoryOverflowScrollViewHolder(View itemView) {
        super(itemView);
        PendingAppVH = new HistoryPendingApp.ViewHolder(itemView);
        ExpandVH = new OfferMore.ViewHolder(itemView);
    }
}
