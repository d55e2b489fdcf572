package torvito.fragment;

import android.os.Bundle;

/**
 * Shop tab of the profile: the cashback store page (Link.cashbackUrl) with its search menu.
 */
public class ProfileShopTabFragment extends CashbackWebViewFragment {

    public static ProfileShopTabFragment newInstance() {
        ProfileShopTabFragment fragment = new ProfileShopTabFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
