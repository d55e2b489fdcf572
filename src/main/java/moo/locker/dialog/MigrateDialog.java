/*
 * Shows a prompt that cannot be cancelled, offering an upgrade through close, cancel and upgrade
 * controls whose clicks are forwarded to a MigrateDialogListener. newInstance sets the listener, a
 * no-title dialog theme and the arguments. onCreate then reads the dialog_type flag, and when that
 * flag is false, onCreateDialog gives the window an overlay type. Click listeners are attached in
 * onResume and removed in onPause, and onResume also sizes the window to 80% of the screen width.
 * showContent can later replace the body text, add a clickable contact link and decide whether the
 * cancel button appears.
 */
package moo.locker.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import common.R;

import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.ScreenSize;

public class MigrateDialog extends AppCompatDialogFragment implements View.OnClickListener {

	private Button upgradeButton, cancelButton;

	private ImageView closeButton;

	/**
	 * Argument key for a boolean: true keeps the dialog as an ordinary window, while false or
	 * absent makes onCreateDialog set an overlay window type.
	 */
	public static String dialogTypeKey = "dialog_type";

	public interface MigrateDialogListener {

		void onUpgrade();

		/**
		 * shouldRemove is false when the close icon is tapped and true when the contact link built
		 * in showContent is tapped.
		 */
		void onClose(boolean shouldRemove);

		void onCancel();

		void onDestroyed();
	}
	private boolean activityMode;
	private MigrateDialogListener listener;
	public static MigrateDialog newInstance(MigrateDialogListener listener, Bundle arguments) {
		final MigrateDialog dialog = new MigrateDialog();
		dialog.setListener(listener);
		// The Material theme needs API 21; older devices fall back to the device-default light
		// dialog theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
		} else {
			dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		}
		dialog.setArguments(arguments);
		return dialog;
	}

	public void setListener(MigrateDialogListener migrateListener) {
		this.listener = migrateListener;
	}
	private TextView contentText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle arguments = getArguments();
		if (arguments != null) {
			// A missing key or null arguments leaves activityMode false, so the overlay path is
			// the default.
			activityMode = arguments.getBoolean(dialogTypeKey, false);
		}
		// AppResources is initialised here, before the getString and getColor calls made in
		// onCreateView and showContent.
		AppResources.init(getContext());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Back presses and outside touches do not dismiss the dialog, so it stays up until code
		// closes it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		final Window window = dialog.getWindow();
		if (window != null) {
			if (activityMode == false) {
				window.setType(AppUtils.getOverlayWindowType());
			}
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// requestFeature must run before the window gets its content, which is why it is
				// done here rather than in onCreateView.
				window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			}
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dialog_migrate, container);
		closeButton = (ImageView) view.findViewById(R.id.close);
		upgradeButton = (Button) view.findViewById(R.id.upgrade);
		cancelButton = (Button) view.findViewById(R.id.cancel);
		contentText = (TextView) view.findViewById(R.id.migrate_content);

		if (getContext() != null) {
			// Puts the upper-cased app name into the format string, then turns every "++" in the
			// result into "+".
			contentText.setText(String.format(AppResources.getString(R.string.migrate_dialog_content), AppUtils.getAppName(getContext()).toUpperCase()).replace("++", "+"));
		}

		if (getDialog() != null) {
			Window window = getDialog().getWindow();
			if (window != null) {
				// Clearing the window background leaves only the inflated layout drawn.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (closeButton != null) {
			closeButton.setOnClickListener(this);
		}
		if (upgradeButton != null) {
			upgradeButton.setOnClickListener(this);
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}
		Window window = getDialog().getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			// Width is the screen width minus 20% of it, truncated; for example, 1080 gives 1080 -
			// 216 = 864 pixels.
			params.width = ScreenSize.getWidth() - (int) (ScreenSize.getWidth() * 0.2);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (closeButton != null) {
			// Detaching here means button clicks reach the listener only while the dialog is
			// resumed.
			closeButton.setOnClickListener(null);
		}
		if (upgradeButton != null) {
			upgradeButton.setOnClickListener(null);
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listener != null) {
			// The listener hears of every destruction, whichever button, if any, was pressed.
			listener.onDestroyed();
		}
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.close) {
			// The listener must be set by now, because onClick calls it without a null check.
			listener.onClose(false);
		} else if (id == R.id.cancel) {
			listener.onCancel();
		} else if (id == R.id.upgrade) {
			listener.onUpgrade();
		}
	}

	public void showContent(boolean cancelable, String text, MigrateDialogListener listener) {
		// Replaces the listener from newInstance, so later button clicks and the contact link go
		// to this one.
		this.listener = listener;
		// Before onCreateView has run, contentText is null and the text step is skipped.
		if (contentText != null && getContext() != null) {
			// sub starts with a space and has every capital "U" lowered; the span below starts at
			// index 1, so the space stays unlinked.
			String sub = " " + AppResources.getString(R.string.contact_us).replace("U", "u");
			SpannableString ss = new SpannableString(sub);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					MigrateDialog.this.listener.onClose(true);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			};
			// The span covers indexes 1 to sub.length(); for example, an 11-character sub links
			// characters 1 through 10.
			ss.setSpan(clickableSpan, 1, sub.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentText.setText(text.replace("++", "+") + " ");
			contentText.append(ss);
			// LinkMovementMethod is needed so that taps on the ClickableSpan reach its onClick.
			contentText.setMovementMethod(LinkMovementMethod.getInstance());
			contentText.setLinkTextColor(AppResources.getColor(R.color.primary));
		}
		// The cancel button is shown with a "no thanks" label only when cancelable is false; when
		// it is true, the button is removed from the layout.
		if (cancelButton != null && cancelable == false) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(AppResources.getString(R.string.no_thanks));
		}else if(cancelButton != null){
			cancelButton.setVisibility(View.GONE);
		}
		if (upgradeButton != null) {
			upgradeButton.setText(AppResources.getString(R.string.upgrade));
		}
	}
}
