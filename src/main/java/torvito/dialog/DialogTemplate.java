package torvito.dialog;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.model.DialogButtonResponse;
import torvito.backend.model.DialogResponse;
import torvito.core.App;
import torvito.core.Logger;
import moo.locker.util.AppResources;
import moo.locker.util.ScreenSize;
import torvito.util.Utils;

import com.moolocker.R;

import ru.noties.markwon.Markwon;

public class DialogTemplate extends AppCompatDialogFragment implements View.OnClickListener {

    public interface Listener {
        void onCallback(String callback);
    }

    private DialogResponse response;
    private ImageView closeButton;

    /**
     * Static, so every instance shares one listener and each newInstance call replaces it for
     * dialogs already showing.
     */
    private static Listener listener;

    /**
     * The arguments are expected to carry the dialog JSON under "dialog_data"; the theme is set
     * here so it applies before the dialog is created.
     */
    public static DialogTemplate newInstance(Bundle data, Listener callback) {
        DialogTemplate fragment = new DialogTemplate();
        fragment.setArguments(data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            fragment.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        }
        listener = callback;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // A missing key leaves response null, and onCreateView then falls back to the default
            // view.
            String json = bundle.getString("dialog_data");
            if (json != null) {
                Logger.debug("json:" + json);
                this.response = App.getGson().fromJson(json, DialogResponse.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle instance) {
        View view = layoutInflater.inflate(R.layout.dialog_template, container);
        if (view != null && response != null) {
            View cover = view.findViewById(R.id.cover_container);
            if (response.cover != null) {
                ImageView coverImageView = (ImageView) view.findViewById(common.R.id.cover);
                App.getHttpClient().load(response.cover).into(coverImageView);
                cover.setVisibility(View.VISIBLE);
                // The close button is looked up only when a cover is shown, so without a cover it
                // stays null and onResume and onPause skip it.
                closeButton = (ImageView) view.findViewById(R.id.close);
            }

            TextView titleView = (TextView) view.findViewById(common.R.id.title);
            // Null or empty titles and content keep their views in the layout's default
            // visibility.
            if (response.title != null && !response.title.isEmpty()) {
                Markwon.setMarkdown(titleView, response.title);
                titleView.setVisibility(View.VISIBLE);
            }

            TextView contentView = (TextView) view.findViewById(R.id.content);
            if (response.content != null && !response.content.isEmpty()) {
                Markwon.setMarkdown(contentView, response.content);
                contentView.setVisibility(View.VISIBLE);
            }

            TableLayout list = (TableLayout) view.findViewById(R.id.list);
            if (response.list != null && response.list.size() > 0) {
                // Rows appear in the key iteration order of response.list, and each value is
                // rendered as markdown beside its key.
                for (String label : response.list.keySet()) {
                    TableRow rowContainer = new TableRow(this.getContext());
                    TableRow row = (TableRow) LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_template_row, rowContainer, false);
                    TableLayout.LayoutParams containerParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    containerParams.setMargins(0, 0, 0, Utils.dpToPx(8));
                    rowContainer.setLayoutParams(containerParams);
                    TextView numberView = (TextView) row.findViewById(R.id.number);
                    RelativeLayout numberContainer = (RelativeLayout) row.findViewById(R.id.number_container);
                    // Keys made only of digits, such as "3", get a fixed 22dp red circle. Other
                    // keys, such as "A1", wrap their text with 4dp padding on a red fill.
                    if (label.matches("^[0-9]*$")) {
                        TableRow.LayoutParams numberParams = new TableRow.LayoutParams(Utils.dpToPx(22), Utils.dpToPx(22));
                        numberContainer.setLayoutParams(numberParams);
                        numberContainer.setBackground(AppResources.getDrawable(R.drawable.red_circle));
                    } else {
                        TableRow.LayoutParams numberParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        numberContainer.setLayoutParams(numberParams);
                        int p = Utils.dpToPx(4);
                        numberContainer.setPadding(p,p,p,p);
                        numberContainer.setBackgroundColor(AppResources.getColor(R.color.red));
                    }
                    numberView.setText(label);
                    TextView messageView = (TextView) row.findViewById(common.R.id.message);
                    Markwon.setMarkdown(messageView, response.list.get(label));
                    // Passing containerParams gives every row an 8dp bottom margin.
                    list.addView(row, containerParams);
                }
                list.setVisibility(View.VISIBLE);
            }

            if (response.buttons != null && response.buttons.length > 0) {
                ViewGroup buttons = (ViewGroup) view.findViewById(R.id.buttons);
                for (final DialogButtonResponse buttonResponse : response.buttons) {
                    Button button = (Button) LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_template_button, buttons, false);
                    button.setText(buttonResponse.name);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // With no listener set, a button tap does nothing: no callback, no
                            // action and no dismiss. Otherwise the callback runs first, then the
                            // action, then dismiss.
                            if (listener != null) {
                                if (buttonResponse.callback != null && !buttonResponse.callback.isEmpty()) {
                                    listener.onCallback(buttonResponse.callback);
                                }
                                handleAction(buttonResponse.type, buttonResponse.message);
                                dismiss();
                            }
                        }
                    });
                    buttons.addView(button);
                }
                buttons.setVisibility(View.VISIBLE);
            }

            final Window w = this.getDialog().getWindow();
            if (w != null) {
                // Transparent, so only the inflated layout draws a visible background behind the
                // content.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    w.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
                }
            }
            return view;
        }
        // Reached when the layout failed to inflate or no dialog JSON was parsed.
        return super.onCreateView(layoutInflater, container, instance);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (closeButton != null) {
            // Attached on resume and removed on pause, so taps made while paused are ignored.
            closeButton.setOnClickListener(this);
        }
        final Window w = this.getDialog().getWindow();
        if (w != null) {
            // Forces the host activity into portrait each time the dialog resumes.
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            WindowManager.LayoutParams layoutParams = w.getAttributes();
            // Dialog takes 80% of the screen width
            layoutParams.width = ScreenSize.getWidth() - (int) (ScreenSize.getWidth() * 0.2);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            w.setAttributes(layoutParams);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                dismiss();
                break;
        }
    }

    private void handleAction(String type, String message) {
        // Only "share" with a non-empty message does anything. Other types, and none, are ignored.
        if (type == null) {
            return;
        }
        switch (type) {
            case "share":
                if (message != null && !message.isEmpty()) {
                    Utils.shareText(this.getContext(), message);
                }
                break;
        }
    }

}
