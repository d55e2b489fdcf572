/*
 * Binds a list row that shows either a spinner or a message: a null message means loading, and a
 * non-null one hides the spinner and shows the text. For type 5 or 10, a clickable action phrase
 * from resources is appended to the message, and tapping it passes the type to the listener.
 */
package torvito.adapter.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moolocker.R;

import moo.locker.util.AppResources;

public class OfferLoading {
    /**
     * Receives the type given to the three-argument constructor when the appended action phrase is
     * tapped.
     */
    public interface OnClickListener {
        void onActionClick(int type);
    }

    private String message;
    private int type;
    private OnClickListener listener;

    public OfferLoading() {
        // With no message, the row stays in the loading state.
        this(null);
    }

    public OfferLoading(String message) {
        this.message = message;
    }

    public OfferLoading(OnClickListener listener, String message, int type) {
        this.listener = listener;
        this.message = message;
        this.type = type;
    }

    public void bind(ViewHolder holder, int position) {
        // If both views are present, exactly one ends up VISIBLE, decided only by whether message
        // is null.
        if (holder.progress != null)
            holder.progress.setVisibility(
                    message == null ? View.VISIBLE : View.GONE);

        if (holder.messageText != null) {
            if (message != null) {
                String action = null;
                // A positive type other than 5 or 10 leaves action null, and then no setText runs,
                // so the TextView keeps whatever text it had.
                if (type > 0) {
                    // The leading space in each action string separates it from the message once
                    // it is appended.
                    if (type == 5)
                        action = " " + AppResources.getString(R.string.ebook_offer);
                    else if (type == 10)
                        action = " " + AppResources.getString(R.string.no_gigs_redirect);
                    if (action != null) {
                        SpannableString spannedString = new SpannableString(action);
                        // The span covers the whole action string, from 0 to its length.
                        spannedString.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                listener.onActionClick(type);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // Keeps the link behaviour but drops the underline; the colour
                                // comes from setLinkTextColor below.
                                ds.setUnderlineText(false);
                            }
                        }, 0, action.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.messageText.setText(message);
                        holder.messageText.append(spannedString);

                        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
                        holder.messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.messageText.setLinkTextColor(AppResources.getColor(R.color.primary));
                    }
                } else {
                    holder.messageText.setText(message);
                }
            }
            holder.messageText.setVisibility(
                    message != null ? View.VISIBLE : View.GONE);
        }
    }

    public static class ViewHolder {
        public ProgressBar progress;
        public TextView messageText;

        public ViewHolder(View view) {
            progress = (ProgressBar) view.findViewById(R.id.loading);
            // The message id comes from the common.R class, not the app's own R.
            messageText = (TextView) view.findViewById(common.R.id.message);
        }
    }
}
