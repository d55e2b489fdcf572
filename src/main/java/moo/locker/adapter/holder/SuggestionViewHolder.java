/*
 * Wraps one row view in both item holder kinds, so a single holder class serves search and app
 * rows, and bindHolder picks which one to fill by view type.
 */
package moo.locker.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import moo.locker.adapter.item.AppSuggestionItem.AppItemHolder;
import moo.locker.adapter.item.SearchSuggestionItem.SearchItemHolder;

public class SuggestionViewHolder extends RecyclerView.ViewHolder {

    public final SearchItemHolder searchItemHolder;
    public final AppItemHolder appItemHolder;

    public SuggestionViewHolder(View itemView) {
        super(itemView);
        searchItemHolder = new SearchItemHolder(itemView);
        appItemHolder = new AppItemHolder(itemView);
    }
}
