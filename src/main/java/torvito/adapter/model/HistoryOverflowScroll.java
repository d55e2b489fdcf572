package torvito.adapter.model;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.HistoryOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.common.CustomLinearLayoutManager;
import torvito.database.SyncTable;

import com.moolocker.R;

import java.util.List;
import java.util.Map;

/**
 * Horizontal carousel of pending offers in the history tab. Each card is a HistoryPendingApp
 * matched with its sync row by app id.
 */
public class HistoryOverflowScroll {

    private Context context;
    private List<Ad> ads;
    private boolean hasMore;
    private HistoryOverflowScrollAdapter.Listener listener;
    private Map<String, SyncTable> syncTables;
    private HistoryOverflowScrollAdapter adapter;

    public HistoryOverflowScroll(Context context, List<Ad> ads, boolean hasMore, HistoryOverflowScrollAdapter.Listener listener, Map<String, SyncTable> syncTables) {
        this.context = context;
        this.ads = ads;
        this.hasMore = hasMore;
        this.listener = listener;
        this.syncTables = syncTables;
    }

    public void bind(ViewHolder holder, int position) {
        // The adapter is built once and reused on rebinds.
        if (adapter == null) {
            adapter = new HistoryOverflowScrollAdapter(context, ads, listener, false, syncTables);
        }

        if (holder.list != null) {
            holder.list.setAdapter(adapter);
            holder.list.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.list.setHasFixedSize(true);
            holder.list.setNestedScrollingEnabled(false);
        }
    }

    public static class ViewHolder {
        public RecyclerView list;

        public ViewHolder(View view) {
            list = (RecyclerView) view.findViewById(R.id.list);
        }
    }
}
