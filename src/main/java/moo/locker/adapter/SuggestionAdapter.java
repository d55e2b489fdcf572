/*
 * Builds the rows of the search-suggestion list from a list of AppSuggestion values and serves
 * them to a RecyclerView. rebuildItems parses each suggestion's JSON into a Search and, guided by
 * the cached notice, turns it into an app item, a search item or nothing. getItemViewType,
 * createHolder and bindHolder then map each item to its layout and fill it. Each item's bindView
 * stores its position in the row's content view tag, which onClick reads back to find the item and
 * pass its suggestion to the listener.
 */
package moo.locker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import moo.locker.adapter.holder.SuggestionViewHolder;
import moo.locker.adapter.item.AppSuggestionItem;
import moo.locker.adapter.item.SearchSuggestionItem;
import moo.locker.core.AppConfig;
import moo.locker.core.Logger;
import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.backend.model.Search;
import moo.locker.util.AppUtils;

public class SuggestionAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface SuggestionClickListener {

        void onSuggestionClick(SearchSuggestion searchSuggestion);
    }

    private List<Object> items = new ArrayList<>();
    private int selectedIndex = -1;
    private List<AppSuggestion> suggestions = new ArrayList<>();
    private SuggestionClickListener clickListener;
    private String query;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SuggestionViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Keeps any query from an earlier call, so highlighted text still uses the last query given.
     */
    public void setSuggestions(List<AppSuggestion> suggestions) {
        items.clear();
        this.suggestions = suggestions;
        rebuildItems();
    }

    public void clearItems() {
        items.clear();
        // This empties the same list object last handed to setSuggestions, not a copy of it.
        suggestions.clear();
        rebuildItems();
    }

    public void setSuggestions(List<AppSuggestion> suggestions, String query) {
        items.clear();
        this.suggestions = suggestions;
        this.query = query;
        rebuildItems();
    }

    private void rebuildItems() {
        // With no suggestions the item list stays empty, but the change is still announced below.
        if (suggestions.size() > 0) {
            // true when one of the MooCash apps listed in the notice is installed
            boolean hasMooCash = false;
            NoticeResponse notice = NoticeBackend.getCachedNotice();
            if (notice != null && notice.moocash_id != null && notice.moocash_id.length > 0) {

                // Checks every listed package without stopping early, and one installed package is
                // enough to set the flag.
                for (String moocash : notice.moocash_id) {
                    if (AppUtils.isPackageInstalled(moocash)) {
                        hasMooCash = true;
                    }
                }
            }

            NoticeResponse rule = NoticeBackend.getCachedNotice();
            for (AppSuggestion suggestion : suggestions) {

                Search search = AppConfig.getJsonParser().fromJson(suggestion.getJson(), Search.class);

                boolean isHistory = suggestion.isHistory();

                if (search != null) {

                    // installed offer apps are shown first
                    if (AppUtils.isPackageInstalled(search.app_id) && search.getType().equals("offer")) {
                        // Inserting at index 0 reverses their order: installed offers A then B end
                        // up as B, A ahead of all other rows.
                        items.add(0, new AppSuggestionItem(suggestion));
                    } else if (!hasMooCash || notice.moocash_id == null || !Arrays.asList(notice.moocash_id).contains(search.app_id)) {
                        if (rule != null && rule.torvito.enable) {
                            items.add(new SearchSuggestionItem(suggestion, isHistory, query));
                        }
                    }

                } else if (isHistory) {
                    if (rule != null && rule.torvito.enable) {
                        items.add(new SearchSuggestionItem(suggestion, true, query));
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setClickListener(SuggestionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener == null) {
            return;
        }

        if (v.getTag() == null) {
            return;
        }

        // The tag is the Integer position set by the item's bindView. A position at or past the
        // end yields null from getItem, so no callback follows.
        int position = (int) v.getTag();
        Object target = getItem(position);

        if (v.getId() == R.id.content) {
            Logger.debug("search view onClick");
            if (target instanceof AppSuggestionItem) {
                clickListener.onSuggestionClick(((AppSuggestionItem) target).getSuggestion());

            } else if (target instanceof SearchSuggestionItem) {
                clickListener.onSuggestionClick(((SearchSuggestionItem) target).getSuggestion());
            }
        }
    }

    public SuggestionViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = null;
        int layout_res = 0;

        if (viewType == SearchSuggestionItem.SEARCH_TYPE) {
            layout_res = SearchSuggestionItem.LAYOUT_RES;
        } else if (viewType == AppSuggestionItem.APP_SEARCH_TYPE) {
            layout_res = AppSuggestionItem.LAYOUT_RES;
        }

        view = LayoutInflater.from(parent.getContext()).inflate(layout_res, parent, false);
        SuggestionViewHolder holder = new SuggestionViewHolder(view);

        // Both holders look up the same content id in the inflated view, so whichever layout was
        // used gets this adapter as its click listener.
        if (holder.searchItemHolder.content != null) {
            holder.searchItemHolder.content.setOnClickListener(this);
        }

        if (holder.appItemHolder.content != null) {
            holder.appItemHolder.content.setOnClickListener(this);
        }
        return holder;
    }

    public void bindHolder(SuggestionViewHolder holder, int position) {
        Object item = getItem(position);
        // The view type decides the cast, so it must agree with the class of the item at this
        // position.
        int viewType = getItemViewType(position);

        if (viewType == SearchSuggestionItem.SEARCH_TYPE) {
            SearchSuggestionItem searchItem = (SearchSuggestionItem) item;
            searchItem.bindView(holder.searchItemHolder, position);

        } else if (viewType == AppSuggestionItem.APP_SEARCH_TYPE) {
            AppSuggestionItem appItem = (AppSuggestionItem) item;
            appItem.bindView(holder.appItemHolder, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object convertedItem = getItem(position);

        if (convertedItem instanceof SearchSuggestionItem) {
            return SearchSuggestionItem.SEARCH_TYPE;
        } else if (convertedItem instanceof AppSuggestionItem) {
            return AppSuggestionItem.APP_SEARCH_TYPE;
        }

        // A null or unknown item falls back to RecyclerView's default type, which matches neither
        // layout above.
        return super.getItemViewType(position);
    }

    public Object getItem(int position) {
        // Returns null when the list is empty or the position is at or past its end.
        if (items.size() > 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
