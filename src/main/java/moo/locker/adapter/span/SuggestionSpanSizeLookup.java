/*
 * Sizes suggestion rows for a four-column GridLayoutManager by asking the adapter for the item at
 * each position, and getMaxSpan reports the same four so the grid and the full-width rows agree.
 */
package moo.locker.adapter.span;

import android.support.v7.widget.GridLayoutManager;

import moo.locker.adapter.SuggestionAdapter;
import moo.locker.adapter.item.AppSuggestionItem;

public class SuggestionSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final SuggestionAdapter adapter;
    private final int spanCount = 4;

    public SuggestionSpanSizeLookup(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    // app items take one cell, every other row spans the full width
    @Override
    public int getSpanSize(int position) {
        Object item = adapter.getItem(position);

        // A null item, as for a position past the end of the adapter's items, gets the full width.
        if (item != null && item instanceof AppSuggestionItem) {
            return 1;
        }

        return spanCount;
    }

    public int getMaxSpan() {
        return spanCount;
    }
}
