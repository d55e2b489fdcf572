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
    public HistoryPendingApp.ViewHolder historyPendingApp;
    public OfferMore.ViewHolder offerMore;

    public HistoryOverflowScrollViewHolder(View itemView) {
        super(itemView);
        historyPendingApp = new HistoryPendingApp.ViewHolder(itemView);
        offerMore = new OfferMore.ViewHolder(itemView);
    }
}
