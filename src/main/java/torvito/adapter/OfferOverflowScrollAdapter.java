/*
 * Feeds a RecyclerView strip of offer cards that is built once, at construction. The cards are
 * either partner cards taken from a Bundle or tall ad cards taken from a list, and can be followed
 * by a trailing "more" card. Each row object's class picks its view type, which in turn picks the
 * layout inflated in createHolder and the cast used in bindItem. Every holder shares this adapter
 * as its click listener, and onClick finds a clicked card's row through the view's tag before
 * calling the OfferAdapter listener.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.OfferOverflowScrollViewHolder;
import torvito.adapter.model.OfferAdTall;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferPartner;
import torvito.backend.model.Ad;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class OfferOverflowScrollAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Row models in display order; only the private constructor adds to this list, so its contents
     * are fixed once construction ends.
     */
    private List<Object> items = new ArrayList<>();
    private OfferAdapter.Listener listener;

    /**
     * A non-null bundle takes priority and the list is then ignored. For example, a bundle with
     * "trialpay" true gives the rows [OfferPartner(1), OfferPartner(2)], while a list holding two
     * Ads and one String gives two OfferAdTall rows and skips the String.
     */
    private OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List items, boolean showMore, Bundle bundle, Context context) {
        // Passed to OfferMore; it stays 0 unless at least one Ad was found, and then becomes 5.
        int type = 0;
        if (bundle != null) {
            if (bundle.getBoolean("trialpay")) {
                this.items.add(new OfferPartner(1));
            }
            this.items.add(new OfferPartner(2));
        } else if (items != null) {
            for (Object object : items) {
                if (object instanceof Ad) {
                    type = 5;
                    this.items.add(new OfferAdTall(context, (Ad) object));
                }
            }
        }
        if (showMore) {
            this.items.add(new OfferMore(type));
        }
        this.listener = listener;
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, Bundle bundle) {
        // Passes showMore as false, so the bundle path never gets a trailing "more" row.
        this(listener, null, false, bundle, null);
    }

    public OfferOverflowScrollAdapter(OfferAdapter.Listener listener, List items, boolean showMore) {
        this(listener, items, showMore, null, null);
    }

    public OfferOverflowScrollViewHolder createHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case 1:
                layoutId = R.layout.layout_offer_ad_tall;
                break;
            case 3:
                layoutId = R.layout.layout_offer_partner;
                break;
            case 4:
                layoutId = R.layout.layout_offer_more;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        OfferOverflowScrollViewHolder holder = new OfferOverflowScrollViewHolder(view);
        // All three sub-holders are built from the same view, so these null checks attach this
        // adapter only to the sub-holder views that are non-null for the inflated layout.
        if (holder.offerAdTall.container != null) {
            holder.offerAdTall.container.setOnClickListener(this);
        }
        if (holder.offerPartner.container != null) {
            holder.offerPartner.container.setOnClickListener(this);
        }
        if (holder.offerMore.button != null) {
            holder.offerMore.button.setOnClickListener(this);
        }
        return holder;
    }

    public void bindItem(OfferOverflowScrollViewHolder holder, int position) {
        Object object = getItem(position);
        int itemViewType = getItemViewType(position);
        if (itemViewType == 1) {
            ((OfferAdTall) object).bind(holder.offerAdTall, position);
        } else if (itemViewType == 3) {
            ((OfferPartner) object).bind(holder.offerPartner, position);
        } else if (itemViewType == 4) {
            ((OfferMore) object).bind(holder.offerMore, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The row's class decides its type: OfferAdTall is 1, OfferPartner is 3 and OfferMore is
        // 4. The constructor adds only these three classes, so the super fallback is not reached
        // for rows in the list.
        Object object = getItem(position);
        if (object instanceof OfferAdTall) {
            return 1;
        } else if (object instanceof OfferPartner) {
            return 3;
        } else if (object instanceof OfferMore) {
            return 4;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        int size = items.size();
        // An empty list, or a position at or past the end, yields null instead of throwing.
        if (size > 0 && position < size) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((OfferOverflowScrollViewHolder) holder, position);
    }

    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        // The tag must hold the row position as an Integer. Untagged views are ignored, and the
        // unboxing cast below fails on a tag of any other type.
        Object tag = view.getTag();
        if (tag == null) {
            return;
        }
        int position = (int) tag;
        Object object = getItem(position);
        // Only views with the card id act. An OfferMore row at the clicked position, or a view
        // with another id, does nothing here.
        switch (view.getId()) {
            case R.id.card:
                if (object instanceof OfferAdTall) {
                    listener.onAdClick(((OfferAdTall) object).getAd());
                } else if (object instanceof OfferPartner) {
                    listener.onItemIdClick(((OfferPartner) object).getPartnerType());
                }
                break;
        }
    }

}
