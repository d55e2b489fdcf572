package torvito.fragment;

import android.os.Bundle;

import torvito.backend.Link;

/**
 * Redeem (cashout) tab of the profile. It is the redeem page on Link.cashoutUrl without its own
 * toolbar, so the profile toolbar stays in place.
 */
public class ProfileRedeemTabFragment extends RedeemWebViewFragment {

    public static ProfileRedeemTabFragment newInstance(Bundle args) {
        ProfileRedeemTabFragment fragment = new ProfileRedeemTabFragment();
        Bundle data = args == null ? new Bundle() : args;
        if (!data.containsKey("url")) {
            data.putString("url", Link.cashoutUrl);
        }
        data.putBoolean("is_hide_toolbar", true);
        fragment.setArguments(data);
        return fragment;
    }
}
