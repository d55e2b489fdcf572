/*
 * Binds a horizontally scrolling RecyclerView row. Its adapter is built once, from the first
 * non-null source among ads, cashbacks and a Bundle, checked in that order. Later binds reuse that
 * adapter and reapply the layout manager, a height converted from dp, and nested-scrolling
 * settings.
 */
package torvito.adapter.model;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import torvito.adapter.OfferAdapter;
import torvito.adapter.OfferOverflowScrollAdapter;
import torvito.backend.model.Ad;
import torvito.backend.model.Cashback;
import torvito.common.CustomLinearLayoutManager;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.List;

public class OfferOverflowScroll {
    /**
     * A dp value chosen by API level: 180 from API 21 on, 186 below.
     */
    private static final int cardHeight = Build.VERSION.SDK_INT >= 21 ? 180 : 186;

    private List<Ad> ads;
    private List<Cashback> cashbacks;
    private Bundle args;
    private Context context;
    private OfferAdapter.Listener listener;
    private int height;
    private OfferOverflowScrollAdapter adapter;
    private boolean showSubtitle;

    public void bind(ViewHolder holder, int position) {
        // Built once per instance and reused on rebinds; if all three sources are null, no adapter
        // is made and the list is left untouched.
        if (adapter == null) {
            if (ads != null) {
                adapter = new OfferOverflowScrollAdapter(listener, ads, showSubtitle);
            } else if (cashbacks != null) {
                adapter = new OfferOverflowScrollAdapter(listener, cashbacks, showSubtitle);
            } else if (args != null) {
                adapter = new OfferOverflowScrollAdapter(listener, args);
            }
        }

        if (holder.list != null && adapter != null) {
            holder.list.setAdapter(adapter);
            holder.list.setLayoutManager(new CustomLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // height is in dp and is converted by Utils.dpToPx before being written into the
            // list's existing layout params.
            holder.list.getLayoutParams().height = Utils.dpToPx(height);
            holder.list.setHasFixedSize(true);
            // The horizontal list does not take part in nested scrolling with its parent.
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
