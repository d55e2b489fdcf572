/*
 * Shows a screen with two actions: a floating button that opens a dialog for entering a video
 * link, and a ripple container that opens YoutubeActivity. Both actions go through onClick, which
 * picks the action by view id. onResume attaches the listeners and onPause clears them, so clicks
 * are only handled while the fragment is in the foreground. The dialog checks the entered text and
 * reports the outcome in a snackbar. The link is not stored or sent anywhere in this class.
 */
package torvito.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;

import torvito.activity.YoutubeActivity;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.moolocker.R;

public class FameIsPoliceFragment extends Fragment implements View.OnClickListener {
    private FloatingActionButton addVideoButton;
    private RippleView watchVideoContainer;

    /**
     * Attaches an empty argument bundle, and nothing in this class reads from it.
     */
    public static FameIsPoliceFragment newInstance() {
        Bundle args = new Bundle();
        FameIsPoliceFragment fragment = new FameIsPoliceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_fame_is_police, container, false);

        addVideoButton = (FloatingActionButton) rootView.findViewById(R.id.add_video);
        watchVideoContainer = (RippleView) rootView.findViewById(R.id.watch_video_container);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here rather than in onCreateView, so they are only active between
        // onResume and onPause.
        addVideoButton.setOnClickListener(this);
        // Delegates to onClick once the ripple animation has finished, so the activity opens after
        // the animation rather than on touch. The ripple view's id matches the
        // watch_video_container case.
        watchVideoContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        addVideoButton.setOnClickListener(null);
        watchVideoContainer.setOnClickListener(null);
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();

        // Ids other than the two handled cases are ignored.
        switch (viewId) {
            case R.id.add_video:
                showAddVideoDialog();
                break;
            case R.id.watch_video_container:
                Intent videoIntent = new Intent(getContext(), YoutubeActivity.class);
                startActivity(videoIntent);
                break;
        }
    }

    private void showAddVideoDialog() {
        // A detached fragment has no context to build the dialog from, so the method returns
        // without showing anything.
        if(getContext() == null) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
        dialogBuilder.setTitle("Add video");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_edit_text_video, null);
        final TextInputEditText input = (TextInputEditText) dialogLayout.findViewById(common.R.id.input);
        dialogBuilder.setView(dialogLayout);
        // The positive button gets no listener here. AlertDialog only creates its buttons when the
        // dialog is shown, so the click handler is attached to the button after show().
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String videoLink = input.getText().toString();
                Activity activity = getActivity();
                if (videoLink.length() > 0 && URLUtil.isNetworkUrl(videoLink)) {
                    Utils.showSnackbar("Your video will be added to the list shortly!", activity);
                } else {
                    Utils.showSnackbar("Input must be valid network url.", activity);
                }
                // The dialog is dismissed after both outcomes, so an invalid entry means the user
                // has to open the dialog again.
                dialog.dismiss();
            }
        });
    }
}
