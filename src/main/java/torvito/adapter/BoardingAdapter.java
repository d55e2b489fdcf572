/*
 * Builds the fixed list of onboarding pages from the cached notice. Non-police users get
 * BoardingFragment pages 0 and 1, then WelcomeFragment 2. Police users get only WelcomeFragment 2.
 * With no cached notice the list is just WelcomeFragment 0.
 */
package torvito.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

import java.util.ArrayList;

public class BoardingAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = new ArrayList<>();

    public BoardingAdapter(FragmentManager fm) {
        super(fm);
        NoticeResponse notice = NoticeBackend.getCachedNotice();
        // For police users, passes 0 and 1 add nothing, so the single page still carries index 2.
        for (int i = 0; i < 3; i++) {
            // The welcome page always ends the list
            if (i == 2 || notice == null) {
                fragments.add(WelcomeFragment.newInstance(i));
                break;
            } else if (notice != null && !notice.is_police) {
                fragments.add(BoardingFragment.newInstance(i));
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed when the data set changes.
        return POSITION_NONE;
    }
}
