/*
 * Supplies three lucky-draw tabs to a ViewPager. The constructor builds every LuckyDrawTabFragment
 * and its title up front, and getItem, getFragment, getCount and getPageTitle read these two
 * parallel lists by page index.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torvito.fragment.LuckyDrawTabFragment;
import moo.locker.util.AppResources;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class LuckyDrawAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles;
    private List<Fragment> fragments;

    public LuckyDrawAdapter(FragmentManager fm) {
        super(fm);

        titles = new ArrayList<>();
        titles.add(AppResources.getString(R.string.popular));
        titles.add(AppResources.getString(R.string.winners));
        titles.add(AppResources.getString(R.string.my_draw));

        // Tab types are added in the order 0, 2, 1. So page 0 (popular) gets type 0, page 1
        // (winners) gets type 2 and page 2 (my draw) gets type 1. Reordering one list without the
        // other would pair titles with the wrong content.
        fragments = new ArrayList<>();
        fragments.clear();
        Bundle bundle = new Bundle();
        bundle.putInt("lucky_draw_tab_type", 0);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));
        bundle.putInt("lucky_draw_tab_type", 2);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));
        bundle.putInt("lucky_draw_tab_type", 1);
        fragments.add(LuckyDrawTabFragment.newInstance(bundle));
    }

    /**
     * Returns a prebuilt instance, so repeated calls for the same position give the same object.
     * Positions at or past the list size give null.
     */
    @Override
    public Fragment getItem(int position) {
        if (fragments.size() == 0) {
            return null;
        }

        if (position >= fragments.size())
            return null;

        return fragments.get(position);
    }

    public Fragment getFragment(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Positions must lie between 0 and 2, since the title list is indexed directly.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
