/*
 * Reports ad events (new install, uninstall, skip, open) to the profile endpoint and keeps one
 * local SyncTable row per app whose status drives a background sync job. Every post method follows
 * one path: return OFFLINE without a network, build the parameters through buildRequestParams for
 * a numeric action, post, then map the JSON. A success flag gives a result carrying the response,
 * a failure with a message gives CUSTOM, any other body gives DATA, and a failed transport result
 * is returned as is. queueApp and queueAppById decide whether a status change is recorded.
 * queueSyncRow saves it and, for some statuses while online, schedules SyncService.
 */
package torvito.backend;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;

import torvito.backend.model.Ad;
import torvito.backend.model.Response;
import torvito.core.App;
import torvito.core.Config;
import torvito.core.Error;
import torvito.core.Http;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.database.SyncTable;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.service.SyncService;
import torvito.util.Utils;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class InstalledBackend {

	/**
	 * Created on the first scheduling with the context passed then, and reused by every later
	 * call.
	 */
	private static FirebaseJobDispatcher dispatcher = null;

    public static Result postUninstalledApp(final Ad ad) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);
        Logger.log("InstalledBackend postUninstalledApp, ad.app_id=" + ad.app_id);
        Bundle params = new Bundle();
		params.putString("aid", ad.ad_id);
		// The sid comes from the tracking link's query; without a link the key is never put, so
		// later reads of "sid" return null.
		if (ad.tracking_link != null) {
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(ad.tracking_link);
			String tracking_id = sanitizer.getValue("sid");
			params.putString("sid", tracking_id);
		}
		Result result = Http.getInstance().url(Link.profileUrl)
				.params(buildRequestParams(4, params))
				.tag(getActionTag(4))
				.post();
		if (result.isSuccess()) {
			String response = (String) result.getData();
			Response uninstallResponse = null;
			try {
				uninstallResponse = App.getGson().fromJson(response, Response.class);
			} catch (JsonSyntaxException e) {
				// Ignore parse error
			}

			// Unparsable JSON leaves this null, which ends in Error.DATA just like a failure
			// without a message.
			if (uninstallResponse != null) {
				if (uninstallResponse.success) {
					return new Result(null, uninstallResponse);
				} else if (uninstallResponse.message != null && !uninstallResponse.message.isEmpty()) {
					return new Result(Error.CUSTOM, uninstallResponse.message);
				}
			}

			return new Result(Error.DATA);
		} else {
			return result;
		}
	}

	/**
	 * Packs the ad fields shared by actions 3, 6 and 7; loadedDays is sent as text and an unknown
	 * country is sent as "-".
	 */
	private static Bundle buildParamBundle(Ad ad, int loadedDays){
		Bundle params = new Bundle();
		params.putString("aid", ad.ad_id);
		if (ad.tracking_link != null) {
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(ad.tracking_link);
			String tracking_id = sanitizer.getValue("sid");
			params.putString("sid", tracking_id);
		}
		params.putString("pt", ad.campaign_name);
		params.putString("dt", String.valueOf(loadedDays));
		String country2 = Utils.getCountryCode2();
		if (country2 == null) {
			country2 = "-";
		}
		params.putString("ct", country2);
		return params;
	}

    /**
     * Action 3; its request op is post_new_install_data.
     */
    public static Result postNewInstalledApp(final Ad ad, int loadedDays) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);

        Logger.log("InstalledBackend postNewInstalledApp, ad.app_id=" + ad.app_id);
		Result result = Http.getInstance().url(Link.profileUrl)
				.params(buildRequestParams(3, buildParamBundle(ad, loadedDays)))
				.tag(getActionTag(3))
				.post();
		if (result.isSuccess()) {
			String response = (String) result.getData();
			Response installedResponse = null;
			try {
				installedResponse = App.getGson().fromJson(response, Response.class);
			} catch (JsonSyntaxException e) {
				// Ignore parse error
			}

			if (installedResponse != null) {
				if (installedResponse.success) {
					return new Result(null, installedResponse);
				} else if (installedResponse.message != null && !installedResponse.message.isEmpty()) {
					return new Result(Error.CUSTOM, installedResponse.message);
				}
			}

			return new Result(Error.DATA);
		} else {
			return result;
		}
	}

    /**
     * Action 6 maps to op skip_ad and is the only action whose tag gets the ".skip" ending.
     */
    public static Result postSkippedApp(final Ad ad, int loadedDays) {
        if (!Utils.isNetworkConnected())
            return new Result(Error.OFFLINE);
        Logger.log("InstalledBackend postSkippedApp, ad.app_id=" + ad.app_id);
        Result result = Http.getInstance().url(Link.profileUrl)
                .params(buildRequestParams(6, buildParamBundle(ad, loadedDays)))
                .tag(getActionTag(6))
                .post();
        if (result.isSuccess()) {
            String response = (String) result.getData();
            Response skippedResponse = null;
            try {
                skippedResponse = App.getGson().fromJson(response, Response.class);
            } catch (JsonSyntaxException e) {
                // Ignore parse error
            }

            if (skippedResponse != null) {
                if (skippedResponse.success) {
                    return new Result(null, skippedResponse);
                } else if (skippedResponse.message != null && !skippedResponse.message.isEmpty()) {
                    return new Result(Error.CUSTOM, skippedResponse.message);
                }
            }

            return new Result(Error.DATA);
        } else {
            return result;
        }
    }

    public static Result postOpenedApp(final Ad ad, int loadedDays){
        return postOpenedAppWithRedirect(ad, loadedDays, false);
    }

    /**
     * rtn adds rtn=1 and a debug build adds dbg=1 to the map after it is built, so they are sent
     * alongside the usual action 7 parameters.
     */
    public static Result postOpenedAppWithRedirect(final Ad ad, int loadedDays, boolean rtn){
        if (!Utils.isNetworkConnected())
			return new Result(Error.OFFLINE);
		Logger.log("InstalledBackend postOpenedApp, ad.app_id=" + ad.app_id);
        Map<String, String> requestParams = buildRequestParams(7, buildParamBundle(ad, loadedDays));
        if (rtn) {
            requestParams.put("rtn", "1");
        }
        if (Config.debug) {
            requestParams.put("dbg", "1");
        }
        Result result = Http.getInstance().url(Link.profileUrl)
				.params(requestParams)
				.tag(getActionTag(7))
				.post();
		if (result.isSuccess()) {
			String response = (String) result.getData();
			Response openedResponse = null;
			try {
				openedResponse = App.getGson().fromJson(response, Response.class);
			} catch (JsonSyntaxException e) {
				// Ignore parse error
			}
            if (openedResponse != null) {
				if (openedResponse.success) {
					return new Result(null, openedResponse);
                }else if(openedResponse.message != null && !openedResponse.message.isEmpty()){
					return new Result(Error.CUSTOM, openedResponse.message);
				}
            }
			return new Result(Error.DATA);
        } else {
            return result;
        }
    }

    /**
     * Every action shares the tag "InstalledBackend." except action 6, which gets
     * "InstalledBackend.skip".
     */
    private static String getActionTag(int action){
        String tag = "InstalledBackend" + ".";
        if (action == 6)
            tag += "skip";
        return tag;
    }

    /**
     * Every request carries view, did and app. Actions 3, 6 and 7 also send the bundle fields plus
     * language, security status and device model; action 4 sends only aid and sid; any other
     * action gets just the common keys.
     */
    private static Map<String, String> buildRequestParams(int action, Bundle params) {
		Map<String, String> requestParams = new HashMap<>();
		requestParams.put("view", "json");
        requestParams.put("did", Utils.getAndroidId());
        // Inside this branch any action that is neither 3 nor 7 is 6, which gives op skip_ad.
        if (action == 3 || action == 6 || action == 7) {
            String op;
            if (action == 3)
                op = "post_new_install_data";
            else if (action == 7)
                op = "open_ad";
            else
                op = "skip_ad";
            requestParams.put("op", op);
            requestParams.put("aid", params.getString("aid"));
			requestParams.put("sid", params.getString("sid"));
            requestParams.put("pt", params.getString("pt"));
            requestParams.put("dt", params.getString("dt"));
            requestParams.put("ct", params.getString("ct"));
            requestParams.put("ln", Utils.getLanguageCode());
            requestParams.put("app_type", Utils.getSecurityStatus());
            requestParams.put("pm", Utils.getDeviceModel());
        } else if (action == 4) {
            requestParams.put("op", "delete_installed_ad");
			requestParams.put("aid", params.getString("aid"));
			requestParams.put("sid", params.getString("sid"));
        }
		requestParams.put("app", Utils.getPackageName());
		return requestParams;
	}

    // Looks up the stored ad of appId and queues it with the given status
    public static void queueAppById(final Context context, final String appId, final int status) {
        Logger.log("InstalledBackend queueApp, appId=" + appId + ", status=" + SyncTable.getStatusDescription(status));
        // A null appId is still logged before returning; an app with no stored row is silently not
        // queued.
        if (appId == null)
            return;
        SyncTable row = Select.from(SyncTable.class).where(Condition.prop("app_id").eq(appId)).first();
        if (row != null) {
            // Rebuilds the full ad from the row's stored JSON so queueApp sees the same fields
            // that were saved.
            Ad ad = App.getGson().fromJson(row.getJson(), Ad.class);
            queueApp(context, ad, status);
        }
    }

    // Creates or updates the row that matches ad.app_id and queues it with the given status
    public static void queueApp(final Context context, final Ad ad, final int status) {
		Logger.log("InstalledBackend queueApp, ad.app_id=" + ad.app_id + ", status=" + SyncTable.getStatusDescription(status));
		SyncTable row = Select.from(SyncTable.class)
				.where(Condition.prop("app_id").eq(ad.app_id))
				.first();
        // A new row gets the opened time set to now only when the ad is already opened; its status
        // and timestamp are set in queueSyncRow.
        if (row == null){
            row = new SyncTable();
            row.setAdId(ad.ad_id);
            row.setAppId(ad.app_id);
            if (ad.opened)
				row.setOpenedTimestamp(Utils.currentUnixTime());
			row.setJson(App.getGson().toJson(ad));
        } else {
            // Status 2 on an existing row is always requeued, bypassing the checks below.
            if (status == 2) {
				row.setTimestamp(Utils.currentUnixTime());
			} else {
				// Row already opened but its opened timestamp is still missing
				if (row.getStatus() == 5 && ad.opened && row.getOpenedTimestamp() == 0) {
					// Uses the ad's own timestamp, not the current time, and saves without
					// changing status or scheduling a job.
					row.setOpenedTimestamp(ad.timestamp);
					row.setJson(App.getGson().toJson(ad));
					row.save();
					return;
				} else if (status == 4 && row.getStatus() == 5) {
					return;
				} else if (status == 5 && row.getStatus() == 2
						&& Build.VERSION.SDK_INT >= 21) {
					return;
				}
			}
        }
        queueSyncRow(context, row, status);
    }

	public static void queueSyncRow(final Context context, SyncTable row, int status) {
		Logger.log("InstalledBackend queueApp 2, row.appId=" + row.getAppId()
				+ ", status=" + SyncTable.getStatusDescription(status));
		// Status and timestamp are saved even when offline; in that case no job is scheduled, so
		// the row waits until a later scheduling call runs the service.
		row.setStatus(status);
		row.setTimestamp(Utils.currentUnixTime());
		row.save();
		// Only these statuses schedule a sync job
		if (status == 2 || status == 3 || status == 5 || status == 7) {
			if (Utils.isNetworkConnected()) {
				if (dispatcher == null)
					dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
				// The fixed tag with setReplaceCurrent means repeated queues replace one pending
				// sync job instead of stacking; the execution window of 0 to 0 seconds asks for it
				// to run as soon as its constraint allows.
				Job myJob = dispatcher.newJobBuilder()
						.setService(SyncService.class)
						.setReplaceCurrent(true)
                        .setConstraints(new int[] { 2 })
                        .setTrigger(Trigger.executionWindow(0, 0))
                        .setTag("sync_service")
                        .build();
                dispatcher.mustSchedule(myJob);
				// Status 5 also asks the profile history tab to reload on its next resume.
				if (status == 5)
					ProfileHistoryTabFragment.setRefreshOnResume(true);
            }
        }
    }

	/**
	 * Changes only the status: no timestamp update and no job; an app without a row is ignored.
	 */
	public static void updateStatus(Ad ad, int status) {
		SyncTable row = Select.from(SyncTable.class)
				.where(Condition.prop("app_id").eq(ad.app_id))
				.first();
		if (row != null) {
			row.setStatus(status);
			row.save();
        }
    }
}
