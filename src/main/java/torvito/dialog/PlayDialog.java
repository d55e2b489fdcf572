/*
 * Shows a dialog that offers either a rewarded video or an outside web page. The content switches
 * to video mode only when a video is ready and a notice is cached. onCreateView decides the mode
 * once and stores it in videoAvailable. onStart attaches the click listeners and sizes the window,
 * and onStop detaches them. onClick then acts on the stored mode: the main button starts the video
 * activity or opens a web address, the learn button opens a blog page in an in-app web view, and
 * close dismisses the dialog.
 */
package torvito.dialog;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.Ad;
import torvito.common.Update;
import torvito.core.App;
import moo.locker.util.AppResources;
import moo.locker.util.ScreenSize;

import com.moolocker.R;

public class PlayDialog extends AppCompatDialogFragment implements View.OnClickListener {
  private Button learnButton;
  private Button getButton;
  private ImageView closeButton;

  /**
   * Captured once in onCreateView so the main button's action in onClick matches the text shown,
   * even if ad readiness changes while the dialog is open.
   */
  private boolean videoAvailable;

  /**
   * Always sets arguments, using an empty Bundle when null is passed, so getArguments later
   * returns a Bundle.
   */
  public static PlayDialog newInstance(Bundle bundle) {
    PlayDialog fragment = new PlayDialog();
    fragment.setArguments(bundle == null ? new Bundle() : bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_play, container);
    closeButton = (ImageView) view.findViewById(R.id.close);
    learnButton = (Button) view.findViewById(R.id.learn_button);
    getButton = (Button) view.findViewById(R.id.get_button);

    videoAvailable = Ad.isRewardedVideoReady();
    TextView title = (TextView) view.findViewById(common.R.id.title);
    TextView content = (TextView) view.findViewById(R.id.content);
    TableLayout contentList = (TableLayout) view.findViewById(R.id.content_list);

    NoticeResponse notice = NoticeBackend.getCachedNotice();
    // Video mode needs both a ready video and a cached notice, because the text reads per_gem and
    // limit from notice.video; otherwise the layout's default content stays. With per_gem 5 and
    // limit 50 the format gets 5 and 50/5 = 10.
    if (videoAvailable && notice != null) {
      ImageView image = (ImageView) view.findViewById(common.R.id.image);
      App.getHttpClient().load(R.drawable.img_dialogue_nogem).into(image);
      title.setText(AppResources.getString(R.string.video_dialog_title));
      content.setText(String.format(AppResources.getString(R.string.video_dialog_content), notice.video.per_gem, notice.video.limit/notice.video.per_gem));

      // Hides the list and the learn button so the watch action is the only choice left.
      contentList.setVisibility(View.GONE);
      learnButton.setVisibility(View.GONE);
      getButton.setText(AppResources.getString(R.string.watch));
    }

    Window window = getDialog().getWindow();
    if (window != null) {

      // A transparent window background lets the layout's own shape show instead of the default
      // dialog frame.
      window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // These listeners are paired with the removal in onStop.
    learnButton.setOnClickListener(this);
    getButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);

    Window window = getDialog().getWindow();
    if (window != null) {
      WindowManager.LayoutParams params = window.getAttributes();

      // Width is 80% of the screen: on a 1080 px wide screen, 1080 - (int) 216.0 = 864; the height
      // follows the content.
      params.width = ScreenSize.getWidth() - (int) (ScreenSize.getWidth() * 0.2);
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      window.setAttributes(params);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // With the listeners cleared, taps arriving while the dialog is stopped never reach onClick.
    learnButton.setOnClickListener(null);
    getButton.setOnClickListener(null);
    closeButton.setOnClickListener(null);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.close:
        dismiss();
        break;

      case R.id.get_button:
        // The context check skips the launch when the fragment has no context, but the dialog is
        // dismissed in either case.
        if (getContext() != null) {
          if (videoAvailable) {
            Intent intent = new Intent(getContext(), PassiveVideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
          } else {
            Update.openUrl(getContext(), "http://www.app.example/");
          }
        }
        dismiss();
        break;

      case R.id.learn_button:
        // Unlike the other buttons this does not dismiss, so the dialog is still there when the
        // user comes back from the web page.
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("webview.type.page", "other_page");
        intent.putExtra("tracking_url", "http://www.blog.example/how-to-earn-money-playing-games/");
        intent.putExtra("webview.title", AppResources.getString(R.string.blog));
        startActivity(intent);
        break;
    }
  }

}
