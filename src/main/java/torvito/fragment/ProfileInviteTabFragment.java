/*
 * Shows the profile's referrer history page in a WebView and refreshes it when a
 * "webview.receiver" local broadcast arrives. onCreateView builds the page address, and
 * onViewCreated wires up a client that loads it and a JavaScript bridge exposed as "invite". The
 * receiver is registered in onAttach and unregistered in onDetach. When a page finishes loading,
 * the client may set the "invite" badge on the parent tab.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import torvito.backend.Link;
import torvito.core.Config;

import com.moolocker.R;

public class ProfileInviteTabFragment extends ExtendWebViewFragment {

    private View rootView;
    private WebView webView;
    private String url;

    public static ProfileInviteTabFragment newInstance(Bundle args) {
        ProfileInviteTabFragment fragment = new ProfileInviteTabFragment();
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_redeem_tab, container, false);
        webView = (WebView) rootView.findViewById(R.id.web);
        url = buildUrl();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so webView and url are already assigned.
        webView.setWebViewClient(new InviteCustomWebViewClient(rootView, url, "profile_invite_webview.init"));
        // Page scripts reach the bridge under the name "invite".
        webView.addJavascriptInterface(new InviteCustomJavascriptInterface(), "invite");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach, so broadcasts reach the fragment for as long as it stays attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("webview.receiver"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    private String buildUrl() {
        // With debug off, the result is Link.profileUrl followed by
        // "ty=history&htype=referrer&ll=1"; debug adds "&dbg=1" before "&ll=1".
        String url = Link.profileUrl + "ty=history" + "&htype=referrer" + (Config.debug ? "&dbg=1" : "");
        url += "&ll=1";

        return url;
    }

    private class InviteCustomWebViewClient extends CustomWebViewClient {

        InviteCustomWebViewClient(View rootView, String initUrl, String initString) {
            super(rootView, initUrl, initString);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // The badge is set only while the activity is alive, a parent fragment exists and the
            // "invite_chart" timer has expired. The parent must be a ProfileFragment for the cast
            // to hold.
            if (getActivity() != null && !getActivity().isFinishing() && getParentFragment() != null
                    && isTimeExpired("invite_chart")) {
                ((ProfileFragment) getParentFragment()).setTabBadge("invite", true, "invite_chart");
            }
        }
    }

    /**
     * Adds nothing to CustomJavascriptInterface; it only gives the bridge its own type.
     */
    private class InviteCustomJavascriptInterface extends CustomJavascriptInterface {

    }

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while the fragment is attached to a context.
            if (getContext() != null) {
                onRefresh();
            }
        }
    };
}
