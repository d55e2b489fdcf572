/*
 * Drives the app's self-update and migration flow. A server notice response decides whether to
 * send the user to the store, launch an already installed replacement app, or download an APK into
 * a flavor-named update folder and hand it to the system installer. handleResponse makes that
 * choice and is fed by checkUpdate and promptUpdate. DownloadTask writes to a temporary file,
 * renames it only after a complete download, and reports progress and result through the shared
 * Listener. All state is static and shared across calls (listener, open dialogs, the downloading
 * guard and apkName), and the upgrade file names read apkName, so it must be extracted before
 * those paths are built.
 */
package torvito.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Config;
import torvito.core.Http;
import torvito.core.Logger;
import moo.locker.util.AppResources;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.dialog.MigrateDialog;

import okhttp3.Call;
import okhttp3.Response;

public class Update {
    /**
     * Downloads response.update on a background thread into a .tmp file and moves it to the final
     * .apk name only when every byte arrived. upgrade selects the apkName-based upgrade names
     * instead of the response.app-based ones. Progress and result reach the static listener on the
     * UI thread.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private NoticeResponse response;
        private long contentLength;
        /**
         * Throttle state: progress is published only after more than 10000 new bytes and only when
         * the rounded percent has grown, so the listener gets at most about one call per percent.
         */
        private int lastPercent = 0;
        private long lastReportedBytes = 0;
        private boolean upgrade;

        public DownloadTask(NoticeResponse response, boolean upgrade) {
            this.response = response;
            this.upgrade = upgrade;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            String url = response.update;
            Call call = Http.client().request(url).build();

            InputStream is = null;
            OutputStream os = null;
            File tmp = null;

            try {
                File dir = updateDir();

                // mkdirs creates the flavor folder and the update folder together; its result is
                // not checked, so a failure shows up as an IOException when the output stream is
                // opened.
                if (!dir.exists()) dir.mkdirs();

                if (upgrade)
                    tmp = upgradeTmpFile(response);
                else
                    tmp = tmpFile(response);

                // Removes a leftover temp file from an earlier run before writing.
                if (tmp.exists()) tmp.delete();

                os = new FileOutputStream(tmp);

                // execute() blocks this background thread until the response arrives; network
                // failures throw IOException and land in the catch below.
                Response resp = call.execute();
                int code = resp.code();

                // Any status other than 200 ends the task as failed; downloading is cleared on
                // every return path so a later call can start a new download.
                if (code != HttpURLConnection.HTTP_OK) {
                    downloading = false;
                    return false;
                }

                is = resp.body().byteStream();
                // contentLength is -1 when the server sends no length; size can then never match
                // it, and the download is treated as failed.
                contentLength = resp.body().contentLength();

                byte[] buf = new byte[4096];
                int len = 0;
                long size = 0;

                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                    size += len;

                    // Example: with contentLength 409600, after 20480 bytes the percent is
                    // round(0.05 × 100) = 5; if the last published value was 4, the listener
                    // receives (20480, 409600).
                    if ((size - lastReportedBytes) > 10000) {
                        lastReportedBytes = size;
                        int percent = (int) Math.round(((float) size / contentLength) * 100.0);

                        if (percent > lastPercent) {
                            lastPercent = percent;
                            publishProgress(size, contentLength);
                        }
                    }
                }

                os.flush();

                // Completeness is judged only by the byte count matching the declared length.
                boolean success = contentLength == size;

                if (success) {
                    File file = null;

                    if (upgrade) {
                        file = upgradeApkFile(response);
                    } else {
                        file = apkFile(response);
                    }

                    // The rename result is not used; the check below confirms instead that the
                    // final file exists with the expected length.
                    tmp.renameTo(file);

                    success = file.exists() && file.length() == contentLength;
                } else {
                    // A short download is deleted, so no partial temp file remains.
                    if (tmp.exists()) tmp.delete();
                }

                downloading = false;

                return success;
            } catch (IOException ex) {
                // An I/O failure removes the partial temp file, and control falls through to clear
                // downloading and return false.
                if (tmp != null && tmp.exists()) tmp.delete();
            } finally {
                // Streams are closed on every path; close failures are ignored because the result
                // is already decided.
                try {
                    if (is != null) is.close();
                    if (os != null) os.close();
                } catch (IOException ex) {

                }
            }

            downloading = false;

            return false;
        }

        /**
         * Runs on the UI thread; both hooks delegate so the listener calls live in one place.
         */
        protected void onProgressUpdate(Long... progress) {
            reportProgress(progress);
        }

        protected void onPostExecute(Boolean result) {
            reportResult(result);
        }

        protected void reportProgress(Long... progress) {
            super.onProgressUpdate(progress);

            // progress[0] is the bytes so far and progress[1] the total, narrowed to int for the
            // listener.
            int _progress = progress[0].intValue();
            int maxProgress = progress[1].intValue();

            if (listener != null) {
                listener.onProgress(_progress, maxProgress, upgrade);
            }
        }

        protected void reportResult(Boolean result) {
            super.onPostExecute(result);

            if (listener != null) {
                // inStore is always false here because a download never takes the store route.
                listener.onResult(result.booleanValue(), upgrade, false);
            }
        }
    }

    /**
     * Callbacks the flow reports through. onCancel fires when another app is launched, when the
     * migrate dialog's upgrade is chosen, or when a forced migrate dialog is destroyed. onProgress
     * runs during a download. onResult's upgrade flag separates the migrate and upgrade path from
     * the plain update path, and inStore is true only for the store route.
     */
    public interface Listener {
        public void onCancel();

        public void onProgress(int progress, int maxProgress, boolean upgrade);

        public void onResult(boolean isSuccess, boolean upgrade, boolean inStore);
    }

    /**
     * Folder name under the storage root, taken from the build flavor, so each flavor keeps its
     * own update directory.
     */
    private static final String appDir = Config.getFlavorName();
    private static final String separator = File.separator;
    /**
     * True while a DownloadTask runs; checked before starting another so a second download doesn't
     * start over the same files.
     */
    private static boolean downloading;
    /**
     * Shared by every call; each handleResponse replaces it, so only the most recent caller
     * receives download progress and results.
     */
    private static Listener listener;
    private static AlertDialog dialog;
    private static SharedPreferencesUtil prefs;
    private static MigrateDialog migrateDialog;
    /**
     * Name taken from the last URL segment. It is empty until handleResponse runs and is read by
     * redirect, upgradeApkFile and upgradeTmpFile.
     */
    private static String apkName = "";

    /**
     * Entry point for a fresh server check; it passes isSearch true, which is the only way the
     * forced-migration branch in handleResponse can run.
     */
    public static void checkUpdate(Context context, NoticeResponse response, Listener _listener) {
        handleResponse(context, response, _listener, true);
    }

    private static void handleResponse(Context context, NoticeResponse response, Listener _listener, boolean isSearch) {
        listener = _listener;

        if (response.force_migrate != null && response.migrate != null && isSearch) {
            apkName = extractApkName(response.migrate);
            response.update = response.migrate;

            if (isNonApkUrl(response)) {
                listener.onResult(true, true, false);
                return;
            }

            // redirect runs first: when apkName names a different installed app, that app is
            // launched and nothing is downloaded.
            if (!redirect(context) && response.update != null) {
                installOrDownloadUpgrade(response);
            }
        } else if (NoticeBackend.isNewerVersion(Utils.getVersionName(), response.version)) {
            // When the store app is absent, nothing is reported at all.
            if (response.in_store && response.update != null && response.update.startsWith("market://")) {
                if (hasPlayStore(context)) {
                    listener.onResult(true, false, true);
                }
            } else if (!response.in_store && response.upgrade != null) {
                response.update = response.upgrade;

                if (isNonApkUrl(response)) {
                    listener.onResult(true, false, false);
                    return;
                }

                apkName = extractApkName(response.upgrade);

                // A URL whose last segment has no dot yields a null apkName and stops the flow
                // here.
                if (redirect(context) || response.update == null || apkName == null)
                    return;

                installOrDownloadUpdate(response);
            }
        }
    }

    /**
     * Hands over to another installed app whose package equals apkName. It launches that app's
     * torvito.activity.LoginActivity with the current package in the from_hydra extra and
     * NEW_TASK, because the context may not be an Activity. It returns true only when a listener
     * received onCancel; with no listener the app is still launched but false is returned.
     */
    private static boolean redirect(Context context) {
        Logger.debug("Update redirect(), sApkName=" + apkName);
        Logger.debug("Update redirect(), Utils.getAppId()=" + Utils.getPackageName());

        // A null, empty or own-package name means no hand-over, because the update belongs to this
        // app.
        if (apkName == null || apkName.isEmpty() || Utils.getPackageName().equalsIgnoreCase(apkName)) return false;

        boolean appInstalled = Utils.isAppInstalled(apkName);

        if (appInstalled) {
            Intent intent = new Intent(Intent.ACTION_MAIN);

            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(apkName, "torvito.activity.LoginActivity"));
            intent.putExtra("from_hydra", Utils.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            if (listener != null) {
                listener.onCancel();
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the last '/'-separated segment and strips everything from its last dot; for example,
     * a/b/foo.bar.apk gives foo.bar. A segment without a dot, or starting with one such as .apk,
     * gives null, and a null URL is caught and also gives null.
     */
    private static String extractApkName(String migrateUrl) {
        String result = null;

        try {
            String[] array = migrateUrl.split("/");
            int pos = array.length - 1;

            String lastSegment = array[pos];

            if (lastSegment.indexOf(".") > 0) {
                result = lastSegment.substring(0, lastSegment.lastIndexOf("."));
            }
        } catch (NullPointerException e) {

        }

        return result;
    }

    /**
     * Reuses an already downloaded upgrade APK by reporting success at once; otherwise starts an
     * upgrade download unless one is already running. Returns true only when a download was
     * started.
     */
    private static boolean installOrDownloadUpgrade(NoticeResponse response) {
        if (response == null) return false;

        boolean result = false;

        File file = upgradeApkFile(response);

        if (file.exists()) {
            computeMd5(file.getAbsolutePath());

            if (listener != null) {
                listener.onResult(true, true, false);
            }
        } else {
            if (!downloading) {
                downloading = true;
                DownloadTask task = new DownloadTask(response, true);

                // From API 11 on, execute() runs tasks one after another on a shared serial
                // executor; the thread pool keeps the download from waiting behind other
                // AsyncTasks.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(DownloadTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Same as installOrDownloadUpgrade but for the plain update file named after response.app and
     * version, and without a return value.
     */
    private static void installOrDownloadUpdate(NoticeResponse response) {
        if (response == null) return;

        File file = apkFile(response);

        if (file.exists()) {
            computeMd5(file.getAbsolutePath());

            if (listener != null) {
                listener.onResult(true, false, false);
            }
        } else {
            if (!downloading) {
                downloading = true;

                DownloadTask task = new DownloadTask(response, false);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    task.executeOnExecutor(DownloadTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        }
    }

    /**
     * Only builds the alert and stores it in the static dialog; the caller shows it. bNewer adds a
     * Cancel button, otherwise the non-cancelable dialog can only be left through Update. force
     * makes Update open response.update as a link instead of installing the downloaded file.
     */
    private static void showUpdateDialog(final Context context, boolean bNewer, final boolean force, final NoticeResponse response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog))
                .setMessage(String.format(AppResources.getString(R.string.new_version_available), response.version))
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (force) {
                            Update.openUrl(context, response.update);
                        } else {
                            if (isNonApkUrl(response)) {
                                Update.openUrl(context, response.update);
                            } else {
                                Update.installApk(context, response, false);
                            }
                        }
                    }
                });

        if (bNewer) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        dialog = builder.create();
    }

    /**
     * With isNewUpdate, it shows the migrate dialog at most once every five days unless
     * force_migrate is true. Otherwise it falls back to handleResponse with isSearch false, so
     * only the version-update branch can run. Without isNewUpdate, it shows the plain update alert
     * unless one is already on screen.
     */
    public static void promptUpdate(final Activity activity, final NoticeResponse response, final boolean isNewUpdate, boolean isPromptForced, final Listener _listener) {
        if (isNewUpdate) {
            if (prefs == null) {
                prefs = new SharedPreferencesUtil(activity);
            }

            // The stored Unix seconds are cast to int, and a missing value reads as 0, so the
            // first prompt is always due. Five days are 5 × 86400 = 432000 seconds after the
            // stored time.
            Calendar cal = Utils.calendarFromUnixTime((int) prefs.getLong("preft_prompt_update_timestamp", 0));
            cal.add(Calendar.SECOND, 5 * (60 * 60 * 24));   // move calendar forward for five days

            Calendar now = Calendar.getInstance();

            // An already open migrate dialog also takes the fallback, so two are never stacked.
            if (migrateDialog != null || !(now.after(cal) || Boolean.TRUE.equals(response.force_migrate))) {
                handleResponse(activity, response, _listener, false);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean(MigrateDialog.dialogTypeKey, true);

            // onUpgrade drops the dialog reference before leaving, so a later prompt can build a
            // new one. onClose and onCancel switch the same dialog to its forced or optional text
            // through showMigrateDialog.
            migrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateDialogListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;
                    if (listener != null) {
                        listener.onCancel();
                    }

                    if (isNonApkUrl(response)) {
                        openUrl(activity, response.migrate != null ? response.migrate : response.upgrade);
                    } else {
                        installApk(activity, response, isNewUpdate);
                    }
                }

                @Override
                public void onDestroyed() {

                }

                @Override
                public void onClose(boolean isClosed) {
                    if (_listener != null && response.force_migrate != null) {
                        showMigrateDialog(activity, response, response.force_migrate.booleanValue(), _listener);
                    }
                }

                @Override
                public void onCancel() {
                    if (_listener != null && response.force_migrate != null) {
                        showMigrateDialog(activity, response, response.force_migrate.booleanValue(), _listener);
                    }
                }
            }, bundle);

            // Showing needs the support FragmentManager. When activity is not an AppCompatActivity
            // the cast fails, and the dialog is not shown and the timestamp is not recorded.
            try {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                FragmentManager fragmentManager = appCompatActivity.getSupportFragmentManager();

                migrateDialog.show(fragmentManager, "migrate");
                // The timestamp is written only after show succeeds, which starts the five-day
                // wait.
                prefs.putLong("preft_prompt_update_timestamp", Utils.currentUnixTime());
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        } else {
            if (dialog != null) {
                Log.d("Update", "alertDialog.isShowing():" + dialog.isShowing());
            }

            if (dialog != null && dialog.isShowing()) return;

            if (activity != null) {
                // force_upgrade removes the Cancel button.
                boolean bNewer = !response.force_upgrade;
                showUpdateDialog(activity, bNewer, isPromptForced, response);
                dialog.show();
            }
        }
    }

    /**
     * Decides whether a link should be opened rather than installed. migrate wins over upgrade,
     * and the chosen URL counts as non-APK unless it ends in .apk. With neither set, the answer is
     * false.
     */
    private static boolean isNonApkUrl(NoticeResponse response) {
        String url = null;

        if (response.migrate != null) {
            url = response.migrate;

            if (url.endsWith(".apk"))
                return false;
            else
                return true;
        } else if (response.upgrade != null) {
            url = response.upgrade;

            if (url.endsWith(".apk"))
                return false;
            else
                return true;
        } else
            return false;
    }

    /**
     * Reuses the open migrate dialog and swaps in the forced or optional text built from the
     * upper-case app label; does nothing when no migrate dialog exists. The listener parameter
     * shadows the static field, which is why onUpgrade names Update.listener explicitly.
     */
    private static void showMigrateDialog(final Context context, final NoticeResponse response, final boolean force, final Listener listener) {
        if (migrateDialog == null) return;

        String content = force
                ? String.format(AppResources.getString(R.string.migrate_dialog_content_force), Utils.getAppLabel().toUpperCase(), Utils.getAppLabel().toUpperCase())
                : String.format(AppResources.getString(R.string.migrate_dialog_content_optional), Utils.getAppLabel().toUpperCase());

        migrateDialog.showContent(force, content, new MigrateDialog.MigrateDialogListener() {
            @Override
            public void onCancel() {
                migrateDialog.dismiss();
            }

            @Override
            public void onUpgrade() {
                migrateDialog.dismiss();
                migrateDialog = null;
                if (Update.listener != null) {
                    Update.listener.onCancel();
                }

                if (isNonApkUrl(response)) {
                    openUrl(context, response.migrate != null ? response.migrate : response.upgrade);
                } else {
                    installApk(context, response, true);
                }
            }

            // For a forced migration, a destroyed dialog notifies the caller's listener with
            // onCancel.
            @Override
            public void onDestroyed() {
                migrateDialog = null;

                if (force && listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onClose(boolean isClosed) {
                // Besides dismissing, isClosed decides whether the page from Utils is opened as
                // well.
                migrateDialog.dismiss();
                if (isClosed) {
                    Utils.openFacebookPage(context);
                }
            }
        });
    }

    /**
     * Replaces the static dialog with a non-cancelable prompt whose button starts the system
     * uninstall screen for packageName.
     */
    public static void showUninstallDialog(final Context context, final String packageName) {
        dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog))
                .setCancelable(false)
                .setMessage(common.R.string.upgrade_uninstalled_message)
                .setPositiveButton(common.R.string.uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the static field, which points at this dialog unless
                        // another has been created since.
                        if (Update.dialog != null) {
                            Update.dialog.dismiss();
                        }

                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                        uninstallIntent.setData(Uri.parse("package:" + packageName));
                        context.startActivity(uninstallIntent);
                    }
                }).create();

        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Example: app x and version 1.2 give x_1.2.apk in the update folder; the .tmp sibling shares
     * the base name, so a rename swaps one for the other.
     */
    private static File apkFile(NoticeResponse response) {
        String apkFilename = String.format("%s_%s.apk", response.app, response.version);

        return new File(updateDir(), apkFilename);
    }

    private static File tmpFile(NoticeResponse response) {
        String tmpFilename = String.format("%s_%s.tmp", response.app, response.version);

        return new File(updateDir(), tmpFilename);
    }

    private static File updateDir() {
        return new File(storageRoot(), "update");
    }

    /**
     * Named from the static apkName, not response.app, so apkName must already be set; apkName foo
     * with version 2.0 gives foo_2.0_upgrade.apk.
     */
    private static File upgradeApkFile(NoticeResponse response) {
        String apkFilename = String.format("%s_%s_upgrade.apk", apkName, response.version);

        return new File(updateDir(), apkFilename);
    }

    private static File upgradeTmpFile(NoticeResponse response) {
        String apkFilename = String.format("%s_%s_upgrade.tmp", apkName, response.version);

        return new File(updateDir(), apkFilename);
    }

    /**
     * Uses the external storage root when it is mounted, otherwise the system data directory, then
     * appends the flavor folder.
     */
    private static String storageRoot() {
        String storageType = isExternalStorageMounted() ? "external" : "internal";
        String rootPath;

        if (storageType.equals("external")) {
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            rootPath = Environment.getDataDirectory().getAbsolutePath();
        }

        return rootPath + separator + appDir;
    }

    /**
     * Probes the store package by name; a lookup failure or a null context gives false.
     */
    private static boolean hasPlayStore(Context context) {
        boolean result = false;

        try {
            if (context != null) {
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
                result = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return result;
    }

    public static void installApk(Context context, NoticeResponse response, boolean upgrade) {
        File file = null;

        if (upgrade) {
            file = upgradeApkFile(response);
        } else {
            file = apkFile(response);
        }

        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.moo.booster.provider", file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (context != null) {
            context.getApplicationContext().startActivity(intent);
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Drops the static listener and dialog references; downloading, apkName, prefs and
     * migrateDialog are kept.
     */
    public static void reset() {
        listener = null;
        dialog = null;
    }

    /**
     * Reads the file in 1024-byte chunks into an MD5 digest and returns it as upper-case hex; any
     * failure is printed and yields an empty string.
     */
    public static String computeMd5(String path) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0)
                    md5Hash.update(buffer, 0, numRead);
            }
            input.close();

            byte[] md5Bytes = md5Hash.digest();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Adding 0x100 before formatting keeps a leading zero: byte 0x0A becomes 10a, and
                // substring(1) leaves 0a.
                returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.debug("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }
}
