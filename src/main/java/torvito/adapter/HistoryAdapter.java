/*
 * Feeds a RecyclerView a flat list of history rows built from a HistoryResponse and per-app
 * SyncTable entries. setData stores both, and rebuildItems posts the rebuild to the main thread.
 * Mode 1 shows each pending ad as its own row. Other modes show the newest pending ads in a
 * horizontal scroll under a header, followed by a header and the completed ads. Each row model
 * maps to a view type and layout, and clicks find their row from the view tag and pass it to the
 * Listener.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.holder.HistoryViewHolder;
import torvito.adapter.model.HistoryCompletedApp;
import torvito.adapter.model.HistoryMore;
import torvito.adapter.model.HistoryOverflowScroll;
import torvito.adapter.model.HistoryPendingApp;
import torvito.adapter.model.OfferHeader;
import torvito.adapter.model.OfferMore;
import torvito.adapter.model.OfferOverflowScroll;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.common.AppUsageStateManager;
import torvito.core.Logger;
import torvito.database.SyncTable;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moolocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> implements View.OnClickListener, HistoryOverflowScrollAdapter.Listener {

    /**
     * Mixed row models; the runtime class of each entry decides its view type. They are only
     * changed inside runnables posted to the main thread.
     */
    private List<Object> items = new ArrayList<>();

    private Context context;
    private Listener listener;

    /**
     * Keyed by app_id; when the map is null, every pending row gets a null SyncTable.
     */
    private Map<String, SyncTable> syncTables;

    private HistoryResponse response;

    /**
     * 1 shows only pending rows; any other value shows the pending scroll plus the completed list.
     */
    private int mode;

    /**
     * onUnqualifiedApps receives pids joined with commas.
     */
    public interface Listener {
        void onOfferSectionTapped(int type);

        void onAdOpened(Ad ad);

        void onFocusRequested(String focus);

        void onAdCoinClaimed(Ad ad);

        void onUnqualifiedApps(String ids);
    }

    public HistoryAdapter(Context context, Listener listener, int mode) {
        this.context = context;
        this.listener = listener;
        this.mode = mode;
    }

    /**
     * The posted rebuild reads these fields when it runs, so if setData is called twice before
     * then, both rebuilds use the newer data.
     */
    public void setData(HistoryResponse response, Map<String, SyncTable> syncTables) {
        this.response = response;
        this.syncTables = syncTables;
        rebuildItems();
    }

    private void rebuildItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();
                notifyDataSetChanged();

                if (mode == 1) {
                    if (response != null && response.pending != null && response.pending.length > 0) {
                        List<Ad> rawPendingApps = new ArrayList<>();
                        // Only Ad entries are kept; anything else in pending is ignored.
                        for (Object obj : response.pending) {
                            if (obj instanceof Ad) {
                                rawPendingApps.add((Ad) obj);
                            }
                        }
                        // Newest first: for timestamps 200 and 100 the comparator returns 100 -
                        // 200 = -100, so 200 sorts ahead.
                        Collections.sort(rawPendingApps, new Comparator() {
                            public int compareByTimestamp(Ad lhs, Ad rhs) {
                                return rhs.timestamp - lhs.timestamp;
                            }

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByTimestamp((Ad) lhs, (Ad) rhs);
                            }
                        });

                        ArrayList<String> unqualifiedApps = new ArrayList<>();
                        for (Ad ad : rawPendingApps) {
                            SyncTable syncTable = syncTables != null ? syncTables.get(ad.app_id) : null;
                            // A retention ad with a pid whose app is not available is reported
                            // instead of shown; a retention ad with no pid is shown even if its
                            // app is missing.
                            if (ad.retention && ad.pid != null && !Utils.isAppAvailable(ad.app_id, ad.title)) {
                                unqualifiedApps.add(ad.pid);
                            } else {
                                AppUsageStateManager appUsageStateManager = new AppUsageStateManager(context);
                                // Each row gets its app's SyncTable, a true flag and the usage
                                // check of the app against the ad's timestamp.
                                items.add(new HistoryPendingApp(ad, syncTable, true, appUsageStateManager.isAppUsedRecently(ad.app_id, ad.timestamp)));
                            }
                        }

                        // The report needs a listener; without one, these ads are dropped from the
                        // list with no report.
                        if (unqualifiedApps.size() > 0 && listener != null) {
                            Logger.log("unqualifiedApps:" + TextUtils.join(",", unqualifiedApps));
                            listener.onUnqualifiedApps(TextUtils.join(",", unqualifiedApps));
                        }
                    }
                } else {
                    // Collects pending retention ads whose app is gone so they can be moved to the
                    // completed list below.
                    ArrayList<Ad> unavailableRetentionAds = new ArrayList<>();

                    if (response != null && response.pending != null && response.pending.length > 0) {
                        List<Ad> unorderedAds = new ArrayList<>();
                        for (Object obj : response.pending) {
                            if (obj instanceof Ad) {
                                Ad ad = (Ad) obj;
                                if (ad.retention && ad.pid != null && !Utils.isAppAvailable(ad.app_id, ad.title)) {
                                    unavailableRetentionAds.add(ad);
                                } else {
                                    unorderedAds.add(ad);
                                }
                            }
                        }
                        if (!unorderedAds.isEmpty()) {
                            Collections.sort(unorderedAds, new Comparator() {
                                public int compareByTimestamp(Ad lhs, Ad rhs) {
                                    return rhs.timestamp - lhs.timestamp;
                                }

                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareByTimestamp((Ad) lhs, (Ad) rhs);
                                }
                            });

                            // At most the five newest ads go into the scroll. For example, 7 ads
                            // show the first 5 with hasMore true, while exactly 5 show all of them
                            // with hasMore false.
                            final boolean hasMore = unorderedAds.size() > 5;
                            final List<Ad> adList = hasMore ? unorderedAds.subList(0, 5) : unorderedAds;
                            if (!adList.isEmpty()) {
                                items.add(new OfferHeader(1, hasMore));
                                items.add(new HistoryOverflowScroll(context, adList, hasMore, HistoryAdapter.this, syncTables));
                            }
                        }
                    }

                    // Retention offers whose app is gone are moved to the completed list
                    if (unavailableRetentionAds.size() > 0 && listener != null) {
                        // This move only happens while a listener is set; with none, as after
                        // release, these ads are shown nowhere. response.completed is replaced, so
                        // the moved ads stay in it for later rebuilds, which add each only once.
                        ArrayList<String> unqualifiedApps = new ArrayList<>();
                        // Starts from the current completed array, or from an empty list when it
                        // is null.
                        ArrayList<Object> newCompletedList = new ArrayList<>(response.completed != null ? Arrays.asList(response.completed) : Collections.emptyList());
                        for (Ad ad : unavailableRetentionAds) {
                            if (!newCompletedList.contains(ad)) newCompletedList.add(ad);
                            unqualifiedApps.add(ad.pid);
                        }
                        response.completed = newCompletedList.toArray(new Object[newCompletedList.size()]);

                        Logger.log("unqualifiedApps:" + TextUtils.join(",", unqualifiedApps));
                        listener.onUnqualifiedApps(TextUtils.join(",", unqualifiedApps));
                    }

                    // The header is added whenever the array has entries, before non-Ad entries
                    // are filtered out.
                    if (response != null && response.completed != null && response.completed.length > 0) {
                        items.add(new OfferHeader(4));
                        List<Object> rawCompletedApps = new ArrayList<>();
                        for (Object obj : response.completed) {
                            if (obj instanceof Ad) {
                                rawCompletedApps.add(new HistoryCompletedApp((Ad) obj));
                            }
                        }
                        // Also newest first; an entry of any other class would count as timestamp
                        // 0.
                        Collections.sort(rawCompletedApps, new Comparator<Object>() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                int ls = lhs instanceof HistoryCompletedApp ? ((HistoryCompletedApp) lhs).getAd().timestamp : 0;
                                int rs = rhs instanceof HistoryCompletedApp ? ((HistoryCompletedApp) rhs).getAd().timestamp : 0;
                                return rs - ls;
                            }
                        });
                        items.addAll(rawCompletedApps);
                    }
                }

                // Second notify, after the rebuilt rows are in place.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions.
        return position;
    }

    /**
     * Returns null when the list is empty or the position is past the end.
     */
    public Object getItem(int position) {
        int size = items.size();
        if (size > 0 && position < size) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Clears and notifies together on the main thread. With the listener gone, clicks do nothing
     * and a later rebuild reports no unqualified apps.
     */
    public void release() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();
                HistoryAdapter.this.notifyDataSetChanged();
            }
        });
        // Cleared right away, while the item clear runs later on the main thread.
        listener = null;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = 0;
        // Types 2 and 7 share the overflow-scroll layout; the other types each have their own
        // layout.
        switch (viewType) {
            case 1:
                layout = R.layout.layout_history_header;
                break;
            case 2:
            case 7:
                layout = R.layout.layout_history_overflow_scroll;
                break;
            case 11:
                layout = R.layout.layout_history_more;
                break;
            case 3:
                layout = R.layout.layout_history_complete_app;
                break;
            case 5:
                layout = R.layout.layout_history_pending_app;
                break;
        }
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        // The checks below attach ripple listeners only to views present in the inflated layout.
        HistoryViewHolder holder = new HistoryViewHolder(itemView);

        // Ripple completion, not a plain click, calls onClick, so the action runs after the ripple
        // finishes.
        if (holder.offerHeader.tap != null) holder.offerHeader.tap.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });
        if (holder.historyPendingApp.openContainer != null) holder.historyPendingApp.openContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });
        if (holder.historyPendingApp.helpContainer != null) holder.historyPendingApp.helpContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Object item = items.get(position);
        // The type comes from the item's class, so the cast in each branch matches the model.
        int type = getItemViewType(position);
        if (type == 1) {
            ((OfferHeader) item).bind(holder.offerHeader, position);
        } else if (type == 2) {
            ((HistoryOverflowScroll) item).bind(holder.historyOverflowScroll, position);
        } else if (type == 3) {
            ((HistoryCompletedApp) item).bind(holder.historyCompletedApp, position);
        } else if (type == 5) {
            ((HistoryPendingApp) item).bind(holder.historyPendingApp, position);
        } else if (type == 7) {
            ((OfferOverflowScroll) item).bind(holder.offerOverflowScroll, position);
        } else if (type == 11) {
            ((HistoryMore) item).bind(holder.historyMore, position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof OfferHeader)
            return 1;
        else if (item instanceof HistoryOverflowScroll)
            return 2;
        else if (item instanceof HistoryCompletedApp)
            return 3;
        else if (item instanceof HistoryPendingApp)
            return 5;
        else if (item instanceof OfferOverflowScroll) {
            return 7;
        } else if (item instanceof HistoryMore) {
            return 11;
        }
        // Any other class falls back to the default view type, 0.
        return super.getItemViewType(position);
    }

    /**
     * Same clear as release, but the listener stays set.
     */
    public void clearItems() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                items.clear();
                HistoryAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        // Clickable views carry their row position as an Integer tag; views with no tag are
        // ignored.
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }
        int position = (int) tag;
        // A position past the end gives null here, so none of the instanceof checks match and
        // nothing happens.
        Object item = getItem(position);
        switch (v.getId()) {
            case R.id.tap:
                if (item instanceof OfferHeader) {
                    listener.onOfferSectionTapped(((OfferHeader) item).getType());
                } else if (item instanceof HistoryMore) {
                    listener.onOfferSectionTapped(((HistoryMore) item).getType());
                }
                break;
            // help_container and spin both ask for focus, action 2; open_container opens the app,
            // action 1.
            case R.id.help_container:
            case R.id.spin:
                if (item instanceof HistoryPendingApp) {
                    onPendingAppAction((HistoryPendingApp) item, 2);
                }
                break;
            case R.id.open_container:
                if (item instanceof HistoryPendingApp) {
                    onPendingAppAction((HistoryPendingApp) item, 1);
                }
                break;

        }
    }

    /**
     * Called from the overflow-scroll rows and forwarded like a header tap.
     */
    @Override
    public void onOfferHeaderAction(OfferHeader header) {
        if (listener != null) {
            listener.onOfferSectionTapped(header.getType());
        }
    }

    @Override
    public void onOfferMoreAction(OfferMore more) {
        if (listener != null) {
            listener.onOfferSectionTapped(more.getType());
        }
    }

    @Override
    public void onPendingAppAction(HistoryPendingApp pendingApp, int action) {
        if (listener != null) {
            // 1: open the app, 2: focus on the related section
            if (action == 1) {
                Ad ad = pendingApp.getAd();
                // Without usage access, and unless the ad was already opened, the tap only opens
                // the usage access settings.
                if (!AppUsageStateManager.isUsageAccessGranted(context) && !ad.opened) {
                    AppUsageStateManager.openUsageAccessSettings(context);
                    return;
                }
                // An unqualified pending app claims its coins instead of opening the ad.
                if (pendingApp.isUnqualified()) {
                    listener.onAdCoinClaimed(ad);
                } else {
                    listener.onAdOpened(ad);
                }
            } else if (action == 2) {
                // Focus target: focus_pending_coin for unqualified apps, an empty string while
                // tips are pending, and focus_retention otherwise.
                if (pendingApp.isUnqualified()) {
                    listener.onFocusRequested("focus_pending_coin");
                } else if (pendingApp.isTipsPending()) {
                    listener.onFocusRequested("");
                } else {
                    listener.onFocusRequested("focus_retention");
                }
            }
        }
    }
}
