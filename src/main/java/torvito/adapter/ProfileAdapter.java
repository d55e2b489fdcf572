/*
 * Builds the profile screen's ViewPager tabs as two parallel lists, one of fragments and one of
 * titles, with each fragment paired with the title at the same index. loadTabs fills both lists
 * from the cached notice response and the flavor flags in Config, then notifies the pager;
 * clearFragments empties them before a rebuild. instantiateItem records each fragment the pager
 * actually creates, so callers can reach live instances by position. getTabIndex turns a tab name
 * into a pager position by looking up its title text.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Config;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.ProfileCommunityTabFragment;
import torvito.fragment.ProfileDrawHistoryTabFragment;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.fragment.ProfileInviteTabFragment;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.fragment.ProfilePlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.fragment.ProfileShopTabFragment;
import moo.locker.util.AppResources;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    //keep fragment to manage
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ProfileAdapter(FragmentManager fm) {
        super(fm);
        fragments.clear();
        tabTitles.clear();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null instead of throwing when no fragment exists at the position.
        if (fragments.size() == 0) {
            return null;
        }
        if (position >= fragments.size()) {
            return null;
        }
        return fragments.get(position);
    }

    public Fragment getFragment(int position) {
        // Holds only fragments that passed through instantiateItem, so a page the pager has not
        // created yet gives null.
        return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return a fragment the FragmentManager already holds rather than the
        // one in the list, so recording its result keeps the map pointing at the live instance.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws IndexOutOfBoundsException for a position past the end of the title list.
        return tabTitles.get(position);
    }

    public SparseArray<Fragment> getRegisteredFragments() {
        return registeredFragments;
    }

    /**
     * Does not notify the pager or touch registeredFragments; loadTabs sends the notification
     * after the lists are refilled.
     */
    public void clearFragments() {
        fragments.clear();
        tabTitles.clear();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Appends to the existing lists without clearing them, so calling it twice without
     * clearFragments doubles every tab. With no cached notice it returns before changing anything
     * or notifying the pager.
     */
    public void loadTabs() {
        final NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        if (noticeResponse == null) {
            return;
        }
        Bundle bundle;
        // At most one flavor branch runs, and inserts by index put tabs ahead of the ones already
        // appended. Tracing the Luck flavor: with is_police false, Winners and History are
        // appended and Draws is then inserted at 0, giving [Draws, Winners, History]; with
        // is_police true, Redeem goes to 0 and Draws to 1, giving [Redeem, Draws].
        if (Config.isLuckFlavor) {
            if (noticeResponse.is_police) {
                fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
                tabTitles.add(0, AppResources.getString(R.string.redeem_tab_title));
            } else {
                bundle = new Bundle();
                tabTitles.add(AppResources.getString(R.string.winners));
                bundle.putInt("lucky_draw_tab_type", 2);
                fragments.add(LuckyDrawTabFragment.newInstance(bundle));

                tabTitles.add(AppResources.getString(R.string.history));
                bundle.putInt("lucky_draw_tab_type", 1);
                fragments.add(LuckyDrawTabFragment.newInstance(bundle));
            }
            int index = (noticeResponse.is_police) ? 1 : 0;
            tabTitles.add(index, AppResources.getString(R.string.draws));
            bundle = new Bundle();
            bundle.putInt("lucky_draw_tab_type", 0);
            fragments.add(index, LuckyDrawTabFragment.newInstance(bundle));
        } else if (Config.isJoyFlavor) {
            if (!noticeResponse.is_police) {
                tabTitles.add(0, AppResources.getString(R.string.redeem_tab_title));
                fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
            }
            // With is_police false, Redeem already sits at 0, so Play goes to 1 and the list is
            // [Redeem, Play]; otherwise Play is the only tab, at 0.
            int index = (!noticeResponse.is_police) ? 1 : 0;
            tabTitles.add(index, AppResources.getString(R.string.play_tab_title));
            fragments.add(index, ProfilePlayTabFragment.newInstance(new Bundle()));
        } else if (Config.isBucksFlavor) {
            // Gives [Redeem, Shop], plus History when is_police is false.
            tabTitles.add(0, AppResources.getString(R.string.redeem_tab_title));
            fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
            tabTitles.add(AppResources.getString(R.string.shop));
            fragments.add(ProfileShopTabFragment.newInstance());
            if (!noticeResponse.is_police) {
                tabTitles.add(AppResources.getString(R.string.history));
                fragments.add(ProfileDrawHistoryTabFragment.newInstance(null));
            }
        } else if (Config.isThorOrMainFlavor) {
            tabTitles.add(AppResources.getString(R.string.redeem_tab_title));
            fragments.add(ProfileRedeemTabFragment.newInstance(null));
            tabTitles.add(AppResources.getString(R.string.offers));
            fragments.add(ProfileOfferTabFragment.newInstance(null));
        }
        // Adds tabs common to all flavors after each flavor's own tabs, and adds none of them when
        // is_police is true, so the Joy flavor then ends with only [Play]. Thor or main adds
        // History here and the other flavors add Earn. Invite is added only when the notice allows
        // it, and Community always comes last.
        if (!noticeResponse.is_police) {
            if (Config.isThorOrMainFlavor) {
                tabTitles.add(AppResources.getString(R.string.history));
                fragments.add(ProfileHistoryTabFragment.newInstance(null));
            } else {
                tabTitles.add(AppResources.getString(R.string.earn));
                fragments.add(ProfileOfferTabFragment.newInstance(null));
            }
            if (noticeResponse.allow_invite) {
                tabTitles.add(AppResources.getString(R.string.notification_invite));
                fragments.add(ProfileInviteTabFragment.newInstance(null));
            }
            tabTitles.add(AppResources.getString(R.string.community));
            fragments.add(ProfileCommunityTabFragment.newInstance(null));
        }
        // Tells the pager that the page count and contents changed once the lists are rebuilt.
        notifyDataSetChanged();
    }

    /**
     * The lookup is by title text, so the result is the position of the first tab with that title,
     * or -1 when the flavor and notice did not add that tab. "cashback" and "shop" both lead to
     * the Shop tab, while "offer" and "earn" lead to Offers on Thor or main and to Earn on other
     * flavors.
     */
    public int getTabIndex(String name) {
        String title = "";
        switch (name) {
            case "cashback":
            case "shop":
                title = AppResources.getString(R.string.shop);
                break;
            case "offer":
            case "earn":
                if (Config.isThorOrMainFlavor) {
                    title = AppResources.getString(R.string.offers);
                } else {
                    title = AppResources.getString(R.string.earn);
                }
                break;
            case "redeem":
                title = AppResources.getString(R.string.redeem_tab_title);
                break;
            case "history": {
                title = AppResources.getString(R.string.history);
                break;
            }
            case "winners": {
                title = AppResources.getString(R.string.winners);
                break;
            }
            case "draws": {
                title = AppResources.getString(R.string.draws);
                break;
            }
            case "play": {
                title = AppResources.getString(R.string.play_tab_title);
                break;
            }
            case "invite": {
                title = AppResources.getString(R.string.notification_invite);
                break;
            }
            case "community": {
                title = AppResources.getString(R.string.community);
                break;
            }
            default:
                break;
        }
        return tabTitles.indexOf(title);
    }

    /**
     * Inflates with no parent, so the custom view's root layout parameters are not applied; a null
     * tab is skipped.
     */
    public void setTabView(TabLayout.Tab tab, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (tab != null) {
            tab.setCustomView(inflater.inflate(R.layout.custom_tab_view, null));
        }
    }
}
