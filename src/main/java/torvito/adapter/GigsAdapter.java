/*
 * Builds the tabs of a gigs pager: two tabs for everyone, and two more for staff as read from the
 * cached notice. Each tab is a GigsTabFragment made from a shared bundle whose gigs_type selects
 * the list: 0 for the first tab, 3 for submitted, then 1 and 2 for the staff tabs. Titles and
 * fragments are added under the same staff check, so both lists have the same count and
 * getPageTitle stays in range.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.GigsTabFragment;
import moo.locker.util.AppResources;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class GigsAdapter extends FragmentPagerAdapter {

    private ArrayList<String> titles = new ArrayList<>();

    private List<Fragment> fragments;

    public GigsAdapter(FragmentManager fm, String filter) {
        super(fm);

        fragments = new ArrayList<>();

        titles.add(AppResources.getString(R.string.gigs_all));
        titles.add(AppResources.getString(R.string.gigs_submitted));

        NoticeResponse notice = NoticeBackend.getCachedNotice();
        if (notice != null && notice.is_staff) {
            titles.add(AppResources.getString(R.string.gigs_created));
            titles.add(AppResources.getString(R.string.gigs_ended));
        }

        fragments.clear();

        Bundle bundle = new Bundle();
        // Only the first tab receives the filter link.
        if (filter != null) {
            bundle.putString("filter_link", filter);
        }

        bundle.putInt("gigs_type", 0);
        fragments.add(GigsTabFragment.newInstance(bundle));

        // The remaining tabs are created after filter_link is removed, each with its own gigs_type
        // value.
        bundle.remove("filter_link");
        bundle.putInt("gigs_type", 3);
        fragments.add(GigsTabFragment.newInstance(bundle));

        if (notice != null && notice.is_staff) {
            bundle.putInt("gigs_type", 1);
            fragments.add(GigsTabFragment.newInstance(bundle));

            bundle.putInt("gigs_type", 2);
            fragments.add(GigsTabFragment.newInstance(bundle));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for an empty list or a position past the end instead of throwing.
        if (fragments.size() == 0)
            return null;
        else if (position >= fragments.size())
            return null;
        else
            return fragments.get(position);
    }

    public Fragment getFragment(int position) {
        return getItem(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
