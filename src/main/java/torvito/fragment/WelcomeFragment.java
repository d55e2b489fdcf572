/*
 * Renders one page of a welcome screen with a Facebook button, a mobile number button, an invite
 * link and an optional referral panel. Taps go to the hosting activity through the Listener
 * interface, provided the activity implements it. Click handlers are attached in onStart and
 * cleared in onDestroy. After the views exist, the host can switch the invite link to a redirect
 * text or replace the main image with referral details.
 */
package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.backend.NoticeBackend;
import torvito.backend.model.InviteResponse;
import torvito.backend.model.NoticeResponse;
import torvito.core.Analytics;
import torvito.core.App;
import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.squareup.picasso.Callback;
import com.moolocker.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {

    private RippleView facebookButton;
    private RippleView mobileButton;
    private TextView titleText;
    private TextView inviteLink;
    private boolean inviteAllowed = true;

    private ImageView mainImage;

    private View referralLayout;
    private ProgressBar avatarProgress;
    private ImageView referralAvatar;

    private int pageIndex;
    private Listener listener;

    /**
     * The page number is stored as the page argument and later set as the root view's tag.
     */
    public static WelcomeFragment newInstance(int page) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackScreen("WelcomeFragment");
        Bundle data = getArguments();
        if (data != null) {
            pageIndex = data.getInt("page", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        mainImage = rootView.findViewById(R.id.main_image);

        titleText = rootView.findViewById(common.R.id.title);

        facebookButton = rootView.findViewById(R.id.btn_fb);
        mobileButton = rootView.findViewById(R.id.btn_mobile_number);

        TextView tvSubText = rootView.findViewById(R.id.welcom_sub_text);
        tvSubText.setText(AppResources.getText(R.string.welcome_sub));
        inviteLink = rootView.findViewById(R.id.invite_link);

        referralLayout = rootView.findViewById(R.id.referral_layout);
        referralAvatar = rootView.findViewById(R.id.referral_avatar);
        avatarProgress = rootView.findViewById(R.id.referral_avatar_progress);

        // Code holding the root view can read which page it shows through getTag.
        rootView.setTag(pageIndex);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener leaves listener null, and onClick then ignores
        // every tap.
        if (context instanceof Listener)
            listener = (Listener) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The two ripple buttons report through the ripple-complete listener, so their taps reach
        // onClick only after the ripple animation ends.
        facebookButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });

        mobileButton.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });

        inviteLink.setOnClickListener(this);

        mainImage.setOnClickListener(this);

        NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
        // The invite link is hidden when no notice is cached or the notice has is_police set.
        // INVISIBLE keeps the link's space in the layout, so nothing around it shifts.
        if (noticeResponse == null || noticeResponse.is_police) {
            inviteLink.setVisibility(View.INVISIBLE);
        } else {
            inviteLink.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener and the handlers drops the references the views hold to the host
        // and to this fragment.
        this.listener = null;
        this.facebookButton.setOnRippleCompleteListener(null);
        this.mobileButton.setOnRippleCompleteListener(null);
        this.inviteLink.setOnClickListener(null);
        this.mainImage.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        if (listener == null)
            return;

        switch (view.getId()) {
            case R.id.btn_fb:
                listener.onFacebookClicked();
                break;

            case R.id.btn_mobile_number:
                listener.onMobileClicked();
                break;

            case R.id.invite_link:
                // inviteAllowed is true until showRedirectLink runs; after that, invite taps
                // report false.
                listener.onInviteClicked(inviteAllowed);
                break;
        }
    }

    public void showRedirectLink() {
        // Before onCreateView has bound the invite link this does nothing, so the flag stays true.
        if (inviteLink != null) {
            inviteAllowed = false;
            inviteLink.setText(String.format(AppResources.getString(common.R.string.welcome_redirect_link), Utils.getAppLabel()));
        }
    }

    /**
     * Each view is null-checked so this can be called before the views exist. The main image is
     * hidden and the referral panel shown even when referral is null.
     */
    public void showReferral(InviteResponse referral) {
        if (mainImage != null) {
            mainImage.setVisibility(View.GONE);
        }
        if (referralLayout != null) {
            referralLayout.setVisibility(View.VISIBLE);
        }
        if (referral != null && referral.avatar != null && referralAvatar != null) {
            // The avatar is loaded through the app's image client, and the progress indicator is
            // hidden whether the load succeeds or fails.
            App.getHttpClient().load(referral.avatar).into(referralAvatar, new Callback() {
                @Override
                public void onSuccess() {
                    if (avatarProgress != null)
                        avatarProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    if (avatarProgress != null)
                        avatarProgress.setVisibility(View.GONE);
                }
            });
        }

        // The title is formatted with the referrer's full name and coin count and is hidden when
        // no full name is given; with a null referral it is left as it was.
        if (titleText != null && referral != null) {
            if (referral.fullname != null) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(String.format(AppResources.getString(R.string.login_referral_title),
                        referral.fullname, referral.coin));
            } else {
                titleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the host activity, which onAttach picks up as the target of every tap.
     */
    public interface Listener {
        void onFacebookClicked();

        void onMobileClicked();

        void onInviteClicked(boolean inviteAllowed);
    }
}
