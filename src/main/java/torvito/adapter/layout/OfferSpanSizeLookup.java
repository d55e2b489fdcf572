/*
 * Tells the grid how many columns each list row spans, based on the item type at that position.
 * Tall offer and partner cards take 4, gig category tiles take 3, and every other item takes 12,
 * including a null item.
 */
package torvito.adapter.layout;

import android.support.v7.widget.GridLayoutManager;

import torvito.adapter.OfferAdapter;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferGigsCategory;
import torvito.adapter.model.OfferPartner;

public class OfferSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private OfferAdapter adapter;

    public OfferSpanSizeLookup(OfferAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getSpanSize(int position) {
        Object item = adapter.getItem(position);

        if (item != null) {
            if (item instanceof OfferAdTall)
                return 4;
            if (item instanceof OfferPartner)
                return 4;
            if (item instanceof OfferGigsCategory)
                return 3;
        }

        // Any item that is not one of the three checked types falls back to 12 spans, as does a
        // position where getItem returns null.
        return 12;
    }
}
