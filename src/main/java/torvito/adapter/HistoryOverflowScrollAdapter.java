/*
 * Builds a RecyclerView list from played ads and turns taps on its rows into Listener callbacks.
 * The constructor wraps each Ad in a HistoryPendingApp, along with its SyncTable entry (looked up
 * by app_id) and a recent-usage flag. RecyclerView calls onCreateViewHolder and onBindViewHolder,
 * which hand off to createHolder and bindItem. Both of those key off getItemViewType, where 1
 * marks a pending app and 3 an offer-more row. The offer button and the ripple completions on the
 * open and help containers all reach onClick, which finds the row from the view's tag and picks
 * the action from the view's id.
 */
package torvito.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.HistoryOverflowScrollViewHolder;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.backend.model.Ad;
import torvito.common.AppUsageStateManager;
import torvito.database.SyncTable;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One adapter instance is the click handler for every holder it creates, so onClick has to work
 * out the row from the clicked view rather than from a per-row listener.
 */
public class HistoryOverflowScrollAdapter extends RecyclerView.Adapter
        implements View.OnClickListener {

    /**
     * Only the constructor adds to this list, so getItemCount stays fixed for the adapter's life.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * May be null, in which case onClick ignores every tap.
     */
    private Listener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HistoryOverflowScrollViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public interface Listener {
        void onPendingAppAction(HistoryPendingApp app, int type);

        void onOfferHeaderAction(OfferHeader header);

        void onOfferMoreAction(OfferMore more);
    }

    /**
     * Entries that are not Ad instances are skipped, so a list of [adA, "x", adB] yields two rows.
     * If appFromDB is null or has no key for an ad's app_id, that row gets a null SyncTable.
     */
    public HistoryOverflowScrollAdapter(Context context, List playedAds, Listener listener, boolean replaceCampaignID, Map<String, SyncTable> appFromDB) {
        if (null != playedAds) {
            for (Object ad : playedAds) {
                if (!(ad instanceof Ad)) {
                    continue;
                }

                SyncTable adInfo = null;
                if (appFromDB != null) {
                    adInfo = appFromDB.get(((Ad) ad).app_id);
                }
                AppUsageStateManager manager = new AppUsageStateManager(context);

                // The third argument is always false. The fourth is the answer isAppUsedRecently
                // gives for this ad's app_id and timestamp, stored with the row.
                items.add(new HistoryPendingApp(((Ad) ad), adInfo,
                        false, manager.isAppUsedRecently(((Ad) ad).app_id, ((Ad) ad).timestamp)));
            }
        }
        this.listener = listener;
    }

    public HistoryOverflowScrollAdapter(Context context, List playedAds, Listener listener, boolean replaceCampaignID) {
        // Passes no database map, so every row's SyncTable is null.
        this(context, playedAds, listener, replaceCampaignID, null);
    }

    public Object getItem(int pos) {
        int count = items.size();
        // Out-of-range positions and an empty list give null, which bindItem treats as
        // nothing to bind.
        if (count > 0 && pos < count) {
            return items.get(pos);
        } else
            return null;
    }

    /**
     * Only types 1 and 3 choose a layout. Each click hookup below is guarded by a null check, so a
     * holder without that view simply gets no listener.
     */
    public HistoryOverflowScrollViewHolder createHolder(ViewGroup parent, int type) {
        int layoutResID = 0;

        // 1: pending app, 3: offer more
        if (type == 1) {
            layoutResID = R.layout.layout_history_pending_app;
        } else if (type == 3) {
            layoutResID = R.layout.layout_offer_more;
        }

        View row = LayoutInflater.from(parent.getContext()).inflate(layoutResID, parent, false);

        HistoryOverflowScrollViewHolder vh = new HistoryOverflowScrollViewHolder(row);

        if (null != vh.offerMore.button) {
            vh.offerMore.button.setOnClickListener(this);
        }

        if (null != vh.historyPendingApp.openContainer) {
            // The ripple callback passes back the RippleView itself, so onClick reads its id
            // (open_container or help_container) and its tag once the ripple completes.
            vh.historyPendingApp.openContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onComplete(RippleView view) {
                    onClick(view);
                }
            });
        }

        if (null != vh.historyPendingApp.helpContainer) {
            vh.historyPendingApp.helpContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {

                @Override
                public void onComplete(RippleView view) {
                    onClick(view);
                }
            });
        }

        return vh;
    }

    /**
     * Casts the item to the class its view type implies. For example, a HistoryPendingApp at
     * position 0 gives type 1 and binds into vh.historyPendingApp.
     */
    public void bindItem(HistoryOverflowScrollViewHolder vh, int pos) {
        Object item = getItem(pos);

        if (null == item)
            return;

        int type = getItemViewType(pos);

        if (type == 1) {
            ((HistoryPendingApp) item).bind(vh.historyPendingApp, pos);
        } else if (type == 3) {
            ((OfferMore) item).bind(vh.offerMore, pos);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item != null) {
            if (item instanceof HistoryPendingApp) {
                return 1;
            }
            if (item instanceof OfferMore) {
                return 3;
            }
        }
        // Any other item falls back to the base adapter's default type 0, which bindItem leaves
        // unbound.
        return super.getItemViewType(position);
    }

    // The view's tag holds the item position
    @Override
    public void onClick (View v) {
        if (null == listener)
            return;

        Object tag = v.getTag();

        if (null == tag) {
            return;
        }

        // The tag must be an Integer position. A position past the end gives null, which matches
        // no instanceof branch, so nothing is reported.
        Object item = getItem((Integer) tag);

        switch (v.getId()) {
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    listener.onOfferHeaderAction((OfferHeader) item);
                } else if (item instanceof OfferMore) {
                    listener.onOfferMoreAction((OfferMore) item);
                }

                break;

            case R.id.open_container:
                if (item instanceof HistoryPendingApp) {
                    // The listener tells the two pending-app actions apart by this code: 1 for the
                    // open container, 2 for the help container.
                    listener.onPendingAppAction((HistoryPendingApp) item, 1);
                }

                break;

            case R.id.help_container:
                if (item instanceof HistoryPendingApp) {
                    listener.onPendingAppAction((HistoryPendingApp) item, 2);
                }
                break;

            default:
                break;
        }
    }
}
