/*
 * Holds one RecyclerView row of the history list and builds one sub-holder for every row kind over
 * the same item view. This lets the adapter bind through whichever sub-holder matches the row's
 * view type. All six sub-holders are created for every row, whichever layout the row was inflated
 * from.
 */
package torvito.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferOverflowScroll;

public class HistoryViewHolder extends RecyclerView.ViewHolder {
    public OfferHeader.ViewHolder offerHeader;
    public HistoryOverflowScroll.ViewHolder historyOverflowScroll;
    public HistoryCompletedApp.ViewHolder historyCompletedApp;
    public HistoryPendingApp.ViewHolder historyPendingApp;
    public OfferOverflowScroll.ViewHolder offerOverflowScroll;
    public HistoryMore.ViewHolder historyMore;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        offerHeader = new OfferHeader.ViewHolder(itemView);
        historyOverflowScroll = new HistoryOverflowScroll.ViewHolder(itemView);
        historyCompletedApp = new HistoryCompletedApp.ViewHolder(itemView);
        historyPendingApp = new HistoryPendingApp.ViewHolder(itemView);
        offerOverflowScroll = new OfferOverflowScroll.ViewHolder(itemView);
        historyMore = new HistoryMore.ViewHolder(itemView);
    }
}
