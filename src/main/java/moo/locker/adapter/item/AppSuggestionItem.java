/*
 * Represents an installed app row in the suggestion list. It parses the suggestion's JSON into a
 * Search once at construction and, when bound, shows the search's icon and title.
 */
package moo.locker.adapter.item;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.core.AppConfig;
import moo.locker.backend.SearchBackend;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;

public class AppSuggestionItem {
    public static final int LAYOUT_RES = R.layout.app_suggestion_item;
    /**
     * This must differ from SearchSuggestionItem.SEARCH_TYPE, since the adapter picks layout and
     * binding by this value.
     */
    public static final int APP_SEARCH_TYPE = 2;

    private final AppSuggestion suggestion;
    private final Search search;

    public AppSuggestionItem(AppSuggestion suggestion) {
        this.suggestion = suggestion;
        this.search = AppConfig.getJsonParser().fromJson(suggestion.getJson(), Search.class);
    }

    public void bindView(AppItemHolder holder, int position) {
        // An icon given in the search data is loaded through the image loader. Otherwise the icon
        // is looked up from app_id.
        if(search.getIcon()!=null) {
            AppConfig.getImageLoader().load(search.getIcon()).into(holder.leftIcon);
        }else {
            holder.leftIcon.setImageDrawable(SearchBackend.getAppIcon(search.getApp_id()));
        }

        holder.body.setText(search.getTitle());
        // The adapter's onClick reads this position back to find the item.
        holder.content.setTag(position);
    }

    public AppSuggestion getSuggestion() {
        return suggestion;
    }

    public static class AppItemHolder {

        public View content;
        public TextView body;
        public ImageView leftIcon;

        public AppItemHolder(View itemView) {
            content = itemView.findViewById(R.id.content);
            body = (TextView) itemView.findViewById(R.id.body);
            leftIcon = (ImageView) itemView.findViewById(R.id.left_icon);
        }
    }
}
