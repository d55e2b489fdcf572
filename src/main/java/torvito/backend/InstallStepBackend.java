/*
 * Shows localized install-step tutorial text from a local table, with a formatted resource string
 * as the fallback, and refreshes that table from the profile endpoint at most once an hour. The
 * three lookup methods each find a row by unique_Id, parse its JSON as LangItems and read the
 * entry for the current language code. showTutorialText can append a clickable video label and
 * pass the TextView to applyCollapsibleText. That method truncates the text with a clickable
 * suffix whose click restores the full text kept in the view's tag and then re-applies the
 * opposite state. syncInstallSteps uses row id 1 as its sync timestamp and upserts every returned
 * step on a background executor.
 */
package torvito.backend;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import torvito.backend.model.InstallStepResponse;
import torvito.backend.model.LangItems;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Http;
import torvito.core.Result;
import torvito.database.InstallStepTable;
import moo.locker.util.AppResources;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.google.gson.JsonSyntaxException;
import com.moolocker.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import moo.locker.common.AppExecutors;

public class InstallStepBackend {

	/**
	 * The row with this id holds no step text (its JSON is null); only its timestamp is used, to
	 * record when the last sync started.
	 */
	private final Long recordId = 1L;
	/**
	 * Minimum gap between syncs: 3600 seconds, one hour.
	 */
	private final int cacheSeconds = 3600;

	/**
	 * Returns the stored text for the current language, or the tutorial resource string formatted
	 * with a minute count that defaults to 10 and comes from the cached notice when there is one.
	 */
	public static String getTutorialText(final String unique_Id) {
		InstallStepTable installStepTable = Select.from(InstallStepTable.class)
				.where(Condition.prop("unique_Id").eq(unique_Id)).first();
		if (installStepTable != null) {
			LangItems langItems = App.getGson().fromJson(
					installStepTable.getJson(), LangItems.class);
			// The language key must be present and its value non-null; a key mapped to null falls
			// through to the formatted default.
			if (langItems.lang.containsKey(Utils.getLanguageCode()) &&
					langItems.lang.get(Utils.getLanguageCode()) != null) {
				return langItems.lang.get(Utils.getLanguageCode());
			}
		}
		int min_use_minute = 10;
		NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
		if (noticeResponse != null){
			min_use_minute = noticeResponse.fail_postback_gem.min_use_minute;
		}
		String originalStr = AppResources.getString(R.string.open_app_register_tutorial);
		return String.format(originalStr,min_use_minute);
	}

	/**
	 * Unlike the text getters, this checks only that the language key exists, so a key mapped to
	 * null still returns true.
	 */
	public static boolean hasTutorialText(final String unique_Id){
		InstallStepTable installStepTable = Select.from(InstallStepTable.class)
				.where(Condition.prop("unique_Id").eq(unique_Id)).first();
		if (installStepTable != null) {
			LangItems langItems = App.getGson().fromJson(
					installStepTable.getJson(), LangItems.class);
			if (langItems.lang.containsKey(Utils.getLanguageCode())) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * maxLines > 0 truncates to that many lines when the text is longer; a negative value shows
	 * everything with the suffix on a new line; otherwise the text is only re-set. The work is
	 * posted so that getLineCount and getLayout read the laid-out text.
	 */
	public static void applyCollapsibleText(final TextView view, final ClickableSpan span, final int maxLines, final String suffix, final boolean expanded) {

		view.post(new Runnable() {
			@Override
			public void run() {
				// Save the original text
				if (view.getTag() == null) {
					view.setTag(view.getText());
				}
				if (maxLines > 0 && view.getLineCount() > maxLines) {
					// End offset of the last visible line. The cut makes room for the suffix: with
					// the line ending at 80 and a 7-character suffix, characters 0 to 73 are kept,
					// followed by a space and the suffix.
					final int lineEndIndex = view.getLayout()
							.getLineEnd(maxLines - 1);
					String remString =
							view.getText()
									.subSequence(0, lineEndIndex - suffix.length() + 1)
									+ " " + suffix;
					view.setText(remString);
					view.setMovementMethod(LinkMovementMethod.getInstance());
					view.setLinkTextColor(AppResources.getColor(R.color.primary));
					// The second setText swaps the plain string for a spannable carrying the
					// toggle span and, when the video label survived the cut, the video span.
					view.setText(
							buildCollapsibleSpannable(
								view.getText(), span, view, maxLines, suffix, expanded),
							TextView.BufferType.SPANNABLE);
				} else if (maxLines < 0) {
					// The expanded case keeps everything up to the end of the last laid-out line
					// and puts the suffix on its own line.
					final int lineEndIndex = view.getLayout().getLineEnd(
							view.getLayout().getLineCount() - 1);
					String remString = view.getText().subSequence(0, lineEndIndex) + "\n" + suffix;
					view.setText(remString);
					view.setMovementMethod(LinkMovementMethod.getInstance());
					view.setLinkTextColor(AppResources.getColor(R.color.primary));
					view.setText(buildCollapsibleSpannable(view.getText(), span, view,
							lineEndIndex, suffix, expanded),
							TextView.BufferType.SPANNABLE);
				} else{
					view.setText(view.getText());
					view.setMovementMethod(LinkMovementMethod.getInstance());
					view.setLinkTextColor(AppResources.getColor(R.color.primary));
				}
			}
		});
	}

	/**
	 * Spans are placed on the first occurrence of the video label and of the suffix, so if the
	 * body text already contains either string earlier, the span lands there instead.
	 */
	private static SpannableStringBuilder buildCollapsibleSpannable(final CharSequence text,final ClickableSpan span,
	  final TextView view, final int maxLines, final String suffix, final boolean expanded) {
		String originalString = text.toString();
		final SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		String video = AppResources.getString(R.string.install_step_video);
		if(originalString.contains(video)&&span != null){
			ssb.setSpan(span, originalString.indexOf(video),
					originalString.indexOf(video) + video.length(),
					android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (originalString.contains(suffix)) {
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The flag describes the next click: true restores the full text with a "less"
					// suffix (maxLines -1) and passes false; false collapses back to two lines
					// with "...more" and passes true.
					if (expanded) {
						ViewGroup.LayoutParams params = view.getLayoutParams();
						// Setting the same layout params again makes the view request a new layout
						// before the restored text is measured.
						view.setLayoutParams(params);
						view.setText((CharSequence)view.getTag(),TextView.BufferType.SPANNABLE);
						view.invalidate();
						applyCollapsibleText(view, span, -1, AppResources.getString(R.string.less), false);
					} else {
						ViewGroup.LayoutParams params = view.getLayoutParams();
						view.setLayoutParams(params);
						view.setText((CharSequence)view.getTag(),TextView.BufferType.SPANNABLE);
						view.invalidate();
						applyCollapsibleText(view, span, 2, "..." + AppResources.getString(R.string.more), true);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					// Keeps the link colour but drops the default underline.
					ds.setUnderlineText(false);
				}
			};
			ssb.setSpan(
					clickableSpan,
					originalString.indexOf(suffix),
					originalString.indexOf(suffix) + suffix.length(),
					android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}

	/**
	 * Same lookup as getTutorialText, but writes straight into the view, optionally adds a
	 * clickable video link and starts the view collapsed when isCollapsible is set.
	 */
	public static void showTutorialText(final String unique_Id, final TextView view, final boolean isCollapsible){
		InstallStepTable installStepTable = Select.from(InstallStepTable.class)
				.where(Condition.prop("unique_Id").eq(unique_Id)).first();
		if (installStepTable != null) {
			LangItems langItems = App.getGson().fromJson(
					installStepTable.getJson(), LangItems.class);
			if (langItems.lang.containsKey(Utils.getLanguageCode()) &&
					langItems.lang.get(Utils.getLanguageCode()) != null) {
				String text = langItems.lang.get(Utils.getLanguageCode());
				final String video_url = langItems.video;
				if (video_url != null) {
					String video = AppResources.getString(R.string.install_step_video);
					// The label follows a single space, so the span runs from text.length() + 1 to
					// the end: for "Open app" (8 chars) it starts at offset 9.
					String spanned_text = text + " " + video;
					final SpannableStringBuilder ssb = new SpannableStringBuilder(spanned_text);
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View view) {
							Utils.openUrl(video_url);
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(false);
						}
					};
					ssb.setSpan(clickableSpan, text.length() + 1, text.length() + 1 + video.length(),
							android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					view.setText(ssb);
					view.setMovementMethod(LinkMovementMethod.getInstance());
					view.setLinkTextColor(AppResources.getColor(R.color.primary));
					if (isCollapsible) {
						// Handing over the same span keeps the video label clickable after the
						// collapsible text is rebuilt.
						applyCollapsibleText(view, clickableSpan, 2, "..." + AppResources.getString(R.string.more), true);
					}
				} else{
					view.setText(text);
					if (isCollapsible) {
						applyCollapsibleText(view, null, 2, "..." + AppResources.getString(R.string.more), true);
					}
				}
				// Returning here skips the formatted fallback below, which only runs when no row
				// or language text was found.
				return;
			}
		}
		int min_use_minute = 10;
		NoticeResponse noticeResponse = NoticeBackend.getCachedNotice();
		if (noticeResponse != null){
			min_use_minute = noticeResponse.fail_postback_gem.min_use_minute;
		}
		String originalStr = AppResources.getString(R.string.open_app_register_tutorial);
		view.setText(String.format(originalStr,min_use_minute));
		if (isCollapsible) {
			applyCollapsibleText(view, null, 2, "..." + AppResources.getString(R.string.more), true);
		}
	}

	/**
	 * The row 1 timestamp is written before the request, so a failed or empty response still
	 * blocks another attempt for an hour.
	 */
	public void syncInstallSteps()
	{
		InstallStepTable installStepTable = InstallStepTable
				.findById(InstallStepTable.class, recordId);
		if (installStepTable != null){
			Calendar calendar = Utils.calendarFromUnixTime(installStepTable.getTimeStamp());
			calendar.add(Calendar.SECOND, cacheSeconds);
			// Skips when now is earlier than the last sync plus cacheSeconds.
			if (Calendar.getInstance().before(calendar)){
				return;
			}
			installStepTable.setTimeStamp(Utils.currentUnixTime());
		}else {
			installStepTable = new InstallStepTable(
					Long.toString(recordId), null, Utils.currentUnixTime());
			installStepTable.setId(recordId);
		}
		installStepTable.save();
		Result result = Http.getInstance().url(Link.profileUrl).params(buildQueryParams()).post();
		if(result.isSuccess()){
			String responseText = (String)result.getData();
			InstallStepResponse installSteps;
			try{
				installSteps = App.getGson().fromJson(responseText, InstallStepResponse.class);
			}catch(JsonSyntaxException e){
				e.printStackTrace();
				installSteps = null;
			}

			// A failed request, unparsable JSON or an empty list leaves the stored steps
			// unchanged.
			if (installSteps != null && installSteps.list != null && installSteps.list.size() > 0){
				final InstallStepResponse loadedSteps = installSteps;
                AppExecutors.getInstance().backgroundExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (Map.Entry<String, LangItems> entry: loadedSteps.list.entrySet()){
                            // Keys are trimmed before lookup and storage, so " step1 " and "step1"
                            // address the same row.
                            String unique = entry.getKey().trim();
                            LangItems langItems = entry.getValue();
                            InstallStepTable foundStepTable = Select.from(InstallStepTable.class)
                                    .where(Condition.prop("unique_Id").eq(unique)).first();
                            // Inserts a new row per unseen key, otherwise overwrites the JSON and
                            // timestamp of the existing row.
                            if (foundStepTable == null){
                                InstallStepTable newInstallStepTable = new InstallStepTable(
                                        unique, App.getGson().toJson(langItems, LangItems.class), Utils.currentUnixTime());
                                newInstallStepTable.save();
                            }else{
                                foundStepTable.setTimeStamp(Utils.currentUnixTime());
                                foundStepTable.setJson(App.getGson().toJson(langItems, LangItems.class));
                                foundStepTable.update();
                            }
                        }
                    }
                });
			}
		}
	}

	/**
	 * Fixed parameters of the install-step list request; they carry no device or language data.
	 */
	private HashMap<String, String> buildQueryParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("op", "gsl");
		params.put("view", "json");
		params.put("ao", "1");
		return params;
	}
}
