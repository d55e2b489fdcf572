/*
 * Supplies a ViewPager with three fixed pages, search, lockscreen and security, built once in the
 * constructor and kept in a list whose index is the page position. The pager attaches and detaches
 * those same view instances as pages come and go, and getPage hands out a page for direct access.
 */
package moo.locker.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import common.R;

import java.util.ArrayList;
import java.util.List;

import moo.locker.view.LockscreenView;
import moo.locker.view.SearchView;
import moo.locker.view.SecurityView;

public class LockscreenPagerAdapter extends PagerAdapter {

    public static int ITEM_TYPE_NONE = 0;
    public static int TYPE_SEARCH = 1;
    public static int TYPE_LOCKSCREEN = 2;
    // Position of the LockscreenView page (0 search, 1 lockscreen, 2 security).
    public static final int DEFAULT_PAGE = 1;

    private final Context appContext;
    private final Activity activity;
    private final LayoutInflater inflater;

    /**
     * The order of this list is the page order, and DEFAULT_PAGE assumes the lockscreen view stays
     * at index 1.
     */
    private List<ViewGroup> pages = new ArrayList<>();

    public LockscreenPagerAdapter(Activity activity) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.inflater = LayoutInflater.from(appContext);
        addPages();
    }

    private void addPages() {
        SearchView searchView = new SearchView(activity);
        searchView.setId(R.id.searchView);
        pages.add(searchView);

        LockscreenView lockscreenView = new LockscreenView(activity);
        lockscreenView.setId(R.id.lockscreenView);
        pages.add(lockscreenView);

        SecurityView securityView = new SecurityView(activity);
        securityView.setId(R.id.securityView);
        pages.add(securityView);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup page = pages.get(position);
        // Tags become lockscreen0, lockscreen1 and lockscreen2, one distinct tag for each attached
        // page.
        page.setTag("lockscreen" + position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view. It stays in pages and is re-added unchanged when the pager
        // asks for it again.
        container.removeView((View) object);
    }

    public View getPage(int position) {
        return pages.get(position);
    }
}
