/*
 * Represents a history or search row in the suggestion list. History rows show the stored body
 * with a history icon. Other rows pick an icon by search type and show the title with the part
 * matching the query highlighted, and both kinds are then rendered as HTML.
 */
package moo.locker.adapter.item;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.core.AppConfig;
import moo.locker.backend.model.AppSuggestion;
import moo.locker.backend.model.Search;

public class SearchSuggestionItem {

    public static final int LAYOUT_RES = R.layout.search_suggestion_item;
    public static final int SEARCH_TYPE = 1;

    private final AppSuggestion suggestion;
    private final Search search;
    private boolean history;

    private final String query;

    public SearchSuggestionItem(AppSuggestion suggestion, boolean isHistory, String query) {
        this.search = AppConfig.getJsonParser().fromJson(suggestion.getJson(), Search.class);
        this.suggestion = suggestion;
        this.query = query;
        this.history = isHistory;
    }

    public void bindView(SearchItemHolder holder, int position) {
        String body = null;

        if (history) {
            body = suggestion.getBody();
            AppConfig.getImageLoader().load(R.drawable.ico_history).into(holder.leftIcon);

        } else {
            // Only offer and web have their own icons, and every other type shares the cashback
            // one.
            switch (search.type) {

                case "offer":
                    AppConfig.getImageLoader().load(R.drawable.ico_playstore).into(holder.leftIcon);
                    break;

                case "web":
                    AppConfig.getImageLoader().load(R.drawable.ico_google).into(holder.leftIcon);
                    break;

                default:
                    AppConfig.getImageLoader().load(R.drawable.ico_cashback).into(holder.leftIcon);
                    break;
            }

            // highlight the part of the title that matches the query, ignoring case
            String title = search.title;
            body = title;
            int matchIndex = title.toLowerCase().indexOf(query.toLowerCase());

            if (matchIndex >= 0) {

                // The word is cut from the title, not taken from the query, so it keeps the
                // title's case: title Maps Go with query map gives highlightWord Map.
                String highlightWord = search.title.substring(matchIndex, matchIndex + query.length());
                // String.replace wraps every occurrence of that exact-case word, not only the
                // first match.
                body = search.title.replace(highlightWord, "<font color=\"#787878\">" + highlightWord + "</font>");
            }
        }

        // Both branches end as HTML here, so markup characters in a body or title are interpreted
        // rather than shown as text.
        holder.body.setText(Html.fromHtml(body));
        holder.content.setTag(position);
    }

    public AppSuggestion getSuggestion() {
        return suggestion;
    }

    public static class SearchItemHolder {
        public View content;
        public TextView body;
        public ImageView leftIcon;

        public SearchItemHolder(View itemView) {
            content = itemView.findViewById(R.id.content);
            body = (TextView) itemView.findViewById(R.id.body);
            leftIcon = (ImageView) itemView.findViewById(R.id.left_icon);
        }
    }
}
