/*
 * Shows one onboarding page chosen by the index given to newInstance. onCreate reads the index
 * from the arguments, onCreateView binds the views and tags the root view with the index, and
 * onViewCreated fills in the colour, image and texts. Only indexes 0 and 1 get content; the sub
 * view is visible only on page 1, and any other index keeps the layout defaults with the sub view
 * hidden.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import torvito.core.App;
import moo.locker.util.AppResources;

import com.moolocker.R;

public class BoardingFragment extends Fragment {

  private View container;
  private ImageView mainImage;
  private TextView titleText;
  private TextView descriptionText;
  private View subView;
  private View referralLayout;
  private ImageView referralAvatar;
  private ProgressBar referralAvatarProgress;
  /**
   * Stays 0 when no arguments are present, so a fragment created without newInstance shows the
   * first page.
   */
  private int pageIndex;

  public static BoardingFragment newInstance(int index) {
    BoardingFragment fragment = new BoardingFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("page", index);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    if (bundle != null) {
      pageIndex = bundle.getInt("page", 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
    this.container = view.findViewById(R.id.container);
    mainImage = (ImageView) view.findViewById(R.id.main_image);
    titleText = (TextView) view.findViewById(common.R.id.title);
    descriptionText = (TextView) view.findViewById(common.R.id.description);
    subView = view.findViewById(R.id.sub);
    referralLayout = view.findViewById(R.id.referral_layout);
    referralAvatar = (ImageView) view.findViewById(R.id.referral_avatar);
    referralAvatarProgress = (ProgressBar) view.findViewById(R.id.referral_avatar_progress);
    // Tags the root view with its index so code holding only the view can read the page back with
    // getTag.
    view.setTag(pageIndex);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Hidden before the switch so only the case that shows it, page 1, ends with it visible.
    subView.setVisibility(View.GONE);
    switch (pageIndex) {
      case 0:
        container.setBackgroundColor(AppResources.getColor(R.color.green));
        App.getHttpClient().load(R.drawable.img_onboard_3).into(mainImage);
        titleText.setText(R.string.on_boarding_3_title);
        descriptionText.setText(R.string.on_boarding_3_description);
        break;
      case 1:
        container.setBackgroundColor(AppResources.getColor(R.color.blue));
        App.getHttpClient().load(R.drawable.img_onboard_4).into(mainImage);
        titleText.setText(R.string.on_boarding_4_title);
        descriptionText.setText(R.string.on_boarding_4_description);
        subView.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Only defers to the framework; the fragment holds no page state to save or release.
   */
  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
