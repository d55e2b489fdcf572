/*
 * Decides from a server notice whether the app should update itself, migrate to another package,
 * or hand off to the Play Store, then drives that choice to an end. checkUpdate is the entry
 * point: it records the listener, works out the target package and link, and either launches an
 * already installed target, reports a ready file, or starts a background DownloadTask. All shared
 * state is static, so later calls depend on what checkUpdate stored: apkName, appName and the
 * listener. The host app shows dialogs through showUpdateDialog, and install or URL opening runs
 * only when the listener invokes the callbacks it is handed. Progress and results come back
 * through UpdateListener.
 */
package moo.locker.common;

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
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import common.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;

import moo.locker.backend.NoticeBackend;
import moo.locker.backend.model.NoticeResponse;
import moo.locker.core.AppConfig;
import moo.locker.core.ApiClient;
import moo.locker.core.Logger;
import moo.locker.dialog.MigrateDialog;
import moo.locker.util.AppResources;
import moo.locker.util.AppUtils;
import moo.locker.util.PrefsStore;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Helper class for handling in-app update process.
 */
public class UpdateHelper {

    /**
     * Overwritten on every checkUpdate call, and used as the folder name under the storage root.
     * File paths built before the first checkUpdate therefore use this default.
     */
    public static String appName = "MooCash";
    /**
     * Package name taken from the last path segment of the download link. It names the package to
     * launch in redirectToApp and is the prefix of the upgrade file names, so it must be set
     * before those files are looked up.
     */
    private static String apkName = "";

    /**
     * Set by checkUpdate and cleared by reset. Dialog buttons and the download task read it when
     * they fire, so they reach whichever listener is current at that moment, not the one that
     * existed when they were created.
     */
    private static UpdateListener listener;
    private static PrefsStore prefs;
    private static AlertDialog alertDialog;
    private static MigrateDialog migrateDialog;
    /**
     * Set on the caller's thread before a download starts and cleared by the background task when
     * it ends. While it is set, prepareUpgrade and prepareUpdate start no second download, and the
     * two kinds of download share this one flag.
     */
    private static boolean downloading;

    /**
     * Minimum time between migration prompts, compared against the stored last-prompt time in
     * showUpdateDialog.
     */
    private static final int promptIntervalSeconds = AppConfig.DEBUG ? 60 : 432000; // 5 days
    private static final String fileSeparator = File.separator;

    /**
     * Check for update with given notice response.
     */
    public static void checkUpdate(Context ctx, NoticeResponse res, UpdateListener listener) {
        // Refreshed first because getStorageRoot builds every APK path from appName.
        appName = AppUtils.getAppName(ctx);

        UpdateHelper.listener = listener;

        // Migration takes priority over a normal version update. Both force_migrate and migrate
        // must be present, whatever value force_migrate holds.
        if (res.force_migrate != null && res.migrate != null) {
            apkName = extractApkName(res.migrate);
            res.update = res.migrate;
            // When the link is not a direct APK, nothing is downloaded. The listener is told an
            // upgrade is ready, and proceedUpdate later opens the link with openUrl instead of
            // installing.
            if (isNotApkLink(res)) {
                listener.onUpdateState(true, true, false);
                return;
            }
            // If the target package is already installed, redirectToApp launches it, and no
            // download happens when it returns true.
            if (!redirectToApp(ctx) && res.update != null) {
                prepareUpgrade(res);
            }
        } else {
            if (NoticeBackend.isNewerVersion(AppUtils.getAppVersionName(), res.version)) {
                if (res.in_store && res.update != null && res.update.startsWith("market://") && isPlayStoreInstalled(ctx)) {
                    listener.onUpdateState(true, false, true);
                } else if (!res.in_store && res.upgrade != null) {
                    // res.update is what DownloadTask requests and what openUrl opens. Copying the
                    // upgrade link into it makes the rest of the flow use that link.
                    res.update = res.upgrade;
                    if (isNotApkLink(res)) {
                        listener.onUpdateState(true, false, false);
                        return;
                    }
                    apkName = UpdateHelper.extractApkName(res.upgrade);
                    // A null apkName comes from a link whose last segment has no dot after its
                    // first character. Such a link is never downloaded in this path.
                    if (!redirectToApp(ctx) && res.update != null && apkName != null) {
                        prepareUpdate(res);
                    }
                }
            }
        }
    }

    /**
     * In release builds a link counts as an APK only if it ends in ".apk". In DEBUG builds it must
     * end in ".apk?dl=1". The migrate link is checked before the upgrade link, so when both are
     * set the upgrade link is never looked at. With neither link set, the result is false.
     */
    public static boolean isNotApkLink(NoticeResponse res) {
        if (res.migrate != null) {
            return ((!AppConfig.DEBUG && !res.migrate.endsWith(".apk")) || (AppConfig.DEBUG && !res.migrate.endsWith(".apk?dl=1")));
        } else if (res.upgrade != null) {
            return ((!AppConfig.DEBUG && !res.upgrade.endsWith(".apk")) || (AppConfig.DEBUG && !res.upgrade.endsWith(".apk?dl=1")));
        } else {
            return false;
        }
    }

    /**
     * Extract apk's name from url.
     */
    private static String extractApkName(String apk) {
        // Example: "a/b/com.foo.bar.apk" gives "com.foo.bar". A debug link "a/x.apk?dl=1" gives
        // "x", because the cut is at the last dot. A null link throws NullPointerException inside
        // the try and yields null.
        String result = null;
        try {
            String[] parts = apk.split("/");
            String nameWithExt = parts[parts.length - 1];
            // A segment with no dot, or one starting with a dot, leaves the result null.
            if (nameWithExt.indexOf(".") > 0) {
                result = nameWithExt.substring(0, nameWithExt.lastIndexOf("."));
            }
        } catch (NullPointerException npe) {
        }

        return result;
    }

    private static boolean redirectToApp(Context ctx) {
        Logger.debug("Update redirect(), sApkName=" + apkName);
        Logger.debug("Update redirect(), Utils.getAppId()=" + AppUtils.getPackageName(ctx));
        if (apkName != null && !apkName.isEmpty()) {
            // The own package never redirects to itself. Comparison ignores case because the name
            // comes from a URL.
            if (!AppUtils.getPackageName(ctx).equalsIgnoreCase(apkName)) {
                if (AppUtils.isPackageInstalled(apkName)) {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    // The target's entry activity is named explicitly, and the extra carries the
                    // calling package name to it.
                    i.setComponent(new ComponentName(apkName, "torvito.activity.LoginActivity"));
                    i.putExtra("from_hydra", AppUtils.getPackageName(ctx));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);

                    // The target is launched even without a listener, but then false is returned
                    // and the caller goes on to prepare a download.
                    if (listener != null) {
                        listener.onCancel();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if should prompt for update/migration, get or prepare update apk files.
     */
    private static boolean prepareUpgrade(NoticeResponse res) {
        boolean hasPrepared = false;

        if (res != null) {
            final File f = getUpgradeApkFile(res);
            // A file from an earlier complete download is reused without downloading again. Its
            // MD5 is computed and logged only, and is not compared against anything.
            if (f.exists()) {
                fileMd5(f.getAbsolutePath());

                if (listener != null) {
                    listener.onUpdateState(true, true, false);
                }
            } else {
                // A request that arrives while any download is running is dropped, and no state is
                // reported for it.
                if (!downloading) {
                    downloading = true;

                    // start downloading apk file in background thread
                    DownloadTask task = new DownloadTask(res, true);
                    // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a shared
                    // serial executor. The thread pool lets this long download run beside other
                    // tasks.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                    // True only when a new download was started. Both an existing file and a busy
                    // downloader return false.
                    hasPrepared = true;
                }
            }
        }
        return hasPrepared;
    }


    private static void prepareUpdate(NoticeResponse res) {
        if (res != null) {
            File f = getApkFile(res);
            if (f.exists()) {
                fileMd5(f.getAbsolutePath());

                if (listener != null) {
                    listener.onUpdateState(true, false, false);
                }
            } else {
                if (!downloading) {
                    downloading = true;

                    DownloadTask task = new DownloadTask(res, false);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
            }
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    private static File getApkFile(NoticeResponse res) {
        // Example: app "foo" and version "1.2" give "<root>/foo_1.2.apk" inside the update folder.
        // The ".tmp" twin with the same stem receives bytes until the download completes.
        String name = String.format("%s_%s.apk", res.app, res.version);
        return new File(getUpdateDir(), name);
    }

    private static File getTempFile(NoticeResponse res) {
        String name = String.format("%s_%s.tmp", res.app, res.version);
        return new File(getUpdateDir(), name);
    }

    private static File getUpdateDir() {
        return new File(getStorageRoot(), "update");
    }

    private static File getUpgradeApkFile(NoticeResponse res) {
        // Upgrade files are keyed on the target package from apkName rather than res.app, so the
        // same response maps to a different file once apkName changes.
        String name = String.format("%s_%s_upgrade.apk", apkName, res.version);
        return new File(getUpdateDir(), name);
    }

    private static File getUpgradeTempFile(NoticeResponse res) {
        String name = String.format("%s_%s_upgrade.tmp", apkName, res.version);
        return new File(getUpdateDir(), name);
    }

    /**
     * External storage is used when it is mounted, otherwise the device data directory. The app
     * name is appended either way, so the result is something like "<external>/<appName>".
     */
    private static String getStorageRoot() {
        String s = Environment.getDataDirectory().getAbsolutePath();

        if (isStorageMounted()) {
            s = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        s += fileSeparator + appName;

        return s;
    }

    private static boolean isPlayStoreInstalled(Context ctx) {
        try {
            // Looking up the Play Store package by name; NameNotFoundException means it is absent.
            ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showUpdateDialog(final Activity activity, final NoticeResponse res, final boolean isMigration, final boolean isPlayAvailable, final UpdateListener updateListener) {
        if (!isMigration) {
            String versionName = res.version;
            String message = String.format(AppResources.getString(R.string.new_version_available), versionName);
            int install = R.string.update;

            if (alertDialog != null) {
                Log.d("Update", "alertDialog.isShowing():" + alertDialog.isShowing());
            }

            // Only one update dialog at a time, so a repeat notice while one is visible is
            // ignored.
            if (alertDialog != null && alertDialog.isShowing()) {
                return;
            }

            if (activity != null) {
                // Both variants are non-cancelable. A forced upgrade also has no Cancel button, so
                // the only way out is the update action.
                if (res.force_upgrade) {
                    alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(install, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (listener != null) {
                                        proceedUpdate(activity, isPlayAvailable, isMigration, res);
                                    }
                                }
                            })
                            .create();
                } else {
                    alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(install, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Logger.debug("sListener:" + (listener != null));

                                    if (listener != null) {
                                        proceedUpdate(activity, isPlayAvailable, isMigration, res);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                }

                // The window type and full-screen flags are applied before show(), because show()
                // is when the window is added and its type is fixed.
                final Window window = alertDialog.getWindow();
                if (window != null) {
                    window.setType(AppUtils.getOverlayWindowType());
                    window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                alertDialog.show();
            }
        } else {
            // The migration prompt is rate-limited by the stored last-prompt time in seconds. A
            // missing value of 0 makes the prompt due at once.
            if (prefs == null) {
                prefs = new PrefsStore(activity);
            }
            int lastPrompt = prefs.getInt("preft_prompt_update_timestamp", 0);
            Calendar cLastPrompt = AppUtils.calendarFromSeconds(lastPrompt);
            // Example: a last prompt at 1000 s makes the next prompt due only after 433000 s in
            // release builds, or after 1060 s in DEBUG.
            cLastPrompt.add(Calendar.SECOND, promptIntervalSeconds);
            Calendar cCurrent = Calendar.getInstance();
            boolean shouldPrompt = cCurrent.after(cLastPrompt);
            // Only one migration dialog is created until onDestroyed clears the reference. A
            // forced migration skips the interval check.
            if (migrateDialog == null && (shouldPrompt || res.force_migrate)) {
                migrateDialog = MigrateDialog.newInstance(new MigrateDialog.MigrateDialogListener() {
                    @Override
                    public void onUpgrade() {
                        migrateDialog.dismiss();
                        migrateDialog = null;
                        if (listener != null) {
                            proceedUpdate(activity, false, isMigration, res);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Both dismissing and closing the dialog lead to a second screen, forced
                        // or optional, shown on the same dialog instance. Nothing follows when
                        // force_migrate is null or no listener was passed.
                        if (updateListener != null && res.force_migrate != null) {
                            if (res.force_migrate) {
                                proceedForcedMigration(activity, updateListener, res);
                            } else {
                                promptOptionalMigration(activity, res);
                            }
                        }
                    }

                    @Override
                    public void onDestroyed() {
                        // Clearing the reference lets a later showUpdateDialog call create a new
                        // dialog.
                        migrateDialog = null;
                    }

                    @Override
                    public void onClose(boolean bActionPress) {
                        if (updateListener != null && res.force_migrate != null) {
                            if (res.force_migrate) {
                                proceedForcedMigration(activity, updateListener, res);
                            } else {
                                promptOptionalMigration(activity, res);
                            }
                        }
                    }
                }, new Bundle());

                // The support FragmentManager exists only on a FragmentActivity. Any other
                // Activity ends in the caught cast error, and then no timestamp is stored.
                try {
                    FragmentManager fm = ((FragmentActivity) activity)
                            .getSupportFragmentManager();
                    migrateDialog.show(fm, "migrate");

                    // The timestamp is saved only after show() returns, so a failed show does not
                    // push back the next prompt.
                    prefs.putInt("preft_prompt_update_timestamp", AppUtils.currentTimeSeconds());
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requires a non-null listener; every caller checks this first. The listener's runRedirect
     * decides when the callback runs.
     */
    private static void proceedUpdate(final Context context, final boolean isPlayAvailable, final boolean isMigration, final NoticeResponse res) {
        listener.runRedirect(new RedirectCallback() {
            @Override
            public void onRedirect() {
                // Store links and non-APK links are opened as URLs. Otherwise the APK already
                // downloaded for this response is installed, with the migration flag choosing the
                // upgrade file name.
                if (isPlayAvailable || isNotApkLink(res)) {
                    openUrl(context, res.update);
                } else {
                    installApk(context, res, isMigration);
                }
            }
        });
    }

    private static void markPrompted(final Context context) {
        // The listener decides when the cleanup callback runs. The callback itself only calls
        // AppUtils.openFacebook.
        listener.runAction(new CleanupCallback() {
            @Override
            public void onCleanup() {
                AppUtils.openFacebook(context);
            }
        });
    }

    private static void promptOptionalMigration(final Context context, final NoticeResponse res) {
        if (migrateDialog != null) {
            // The optional screen's Upgrade button goes straight to install or open, with the
            // migration flag set. Cancel and Close only dismiss. Close through the action button
            // also runs markPrompted.
            migrateDialog.showContent(false, String.format(AppResources.getString(R.string.migrate_dialog_content_optional), AppUtils.getAppName(context)), new MigrateDialog.MigrateDialogListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;
                    if (listener != null) {
                        proceedUpdate(context, false, true, res);
                    }
                }

                @Override
                public void onCancel() {
                    migrateDialog.dismiss();
                }

                @Override
                public void onDestroyed() {
                    migrateDialog = null;
                }

                @Override
                public void onClose(boolean bActionPress) {
                    migrateDialog.dismiss();
                    if (bActionPress) {
                        markPrompted(context);
                    }
                }
            });
        }
    }

    private static void proceedForcedMigration(final Context context, final UpdateListener updateListener, final NoticeResponse res) {
        if (migrateDialog != null) {
            // The app name is passed twice, upper-cased, to fill both slots in the
            // forced-migration text.
            migrateDialog.showContent(true, String.format(AppResources.getString(R.string.migrate_dialog_content_force), AppUtils.getAppName(context).toUpperCase(), AppUtils.getAppName(context).toUpperCase()), new MigrateDialog.MigrateDialogListener() {
                @Override
                public void onUpgrade() {
                    migrateDialog.dismiss();
                    migrateDialog = null;
                    if (listener != null) {
                        proceedUpdate(context, false, true, res);
                    }
                }

                @Override
                public void onCancel() {
                    migrateDialog.dismiss();
                }

                // Unlike the optional screen, destroying this dialog also cancels through the
                // caller's listener, so leaving a forced migration without upgrading ends the
                // flow.
                @Override
                public void onDestroyed() {
                    migrateDialog = null;
                    if (updateListener != null) {
                        updateListener.onCancel();
                    }
                }

                @Override
                public void onClose(boolean bActionPress) {
                    migrateDialog.dismiss();
                    if (bActionPress) {
                        markPrompted(context);
                    }
                }
            });
        }
    }

    /**
     * Proceed to start installation by Android system.
     */
    public static void installApk(Context context, final NoticeResponse res, boolean isUpgrade) {
        File f;
        // isUpgrade must match the flag the file was downloaded with, or the lookup names a
        // different file.
        if (isUpgrade) {
            f = getUpgradeApkFile(res);
        } else {
            f = getApkFile(res);
        }
        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(context, AppUtils.getPackageName(context) + ".provider", f);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            // started from the application context, so a new task is required
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The intent is built even when context is null, and is then simply not started.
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
     * Drops the listener and dialog references so they no longer point at a finished screen.
     * prefs, apkName, appName and the downloading flag are left as they are.
     */
    public static void reset() {
        listener = null;
        alertDialog = null;
        migrateDialog = null;
    }

    /**
     * Downloads res.update into a temp file, renames it to the final APK name only when the byte
     * count matches, and reports progress and the result to the listener on the main thread.
     * isUpgrade selects the upgrade or the normal file names throughout.
     */
    private static class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        private NoticeResponse res;
        private boolean isUpgrade;
        private long totalLength;
        private int lastPercent = 0;
        private long lastReportedBytes = 0;

        public DownloadTask(NoticeResponse res, boolean isUpgrade) {
            this.res = res;
            this.isUpgrade = isUpgrade;
        }

        protected Boolean download(Void... params) {
            boolean success = false;
            // The request is built here but executed only after the output file is open.
            Call apiTask = ApiClient.client().request(res.update).build();

            InputStream input = null;
            File tempFile = null;
            OutputStream output = null;
            try {
                File updateDir = getUpdateDir();
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }

                if (isUpgrade) {
                    tempFile = getUpgradeTempFile(res);
                } else {
                    tempFile = getTempFile(res);
                }
                // A temp file left from an earlier attempt is removed, so each download starts
                // from zero.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                output = new FileOutputStream(tempFile);

                Response resp = apiTask.execute();
                int statusCode = resp.code();
                // Any status other than 200 skips the copy and leaves success false.
                boolean serverOkay = (statusCode == 200);
                if (serverOkay) {
                    input = resp.body().byteStream();

                    byte[] buff = new byte[4096];
                    int count;
                    long writtenBytes = 0;
                    totalLength = resp.body().contentLength();

                    // Progress is published only after more than 10000 bytes since the last report
                    // and only when the rounded percent has grown. Example: with 1,000,000 bytes
                    // total, after three 4096-byte reads 12288 bytes are written, which rounds to
                    // 1%, so progress is sent. An unknown length of -1 makes the percent negative,
                    // so no progress is ever sent.
                    while ((count = input.read(buff)) != -1) {
                        output.write(buff, 0, count);
                        writtenBytes += count;

                        long diffBytes = writtenBytes - lastReportedBytes;
                        if (diffBytes > 10000) {
                            lastReportedBytes = writtenBytes;
                            int percent = (int) Math.round(((float) writtenBytes / (float) totalLength) * 100.0);
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                publishProgress(writtenBytes, totalLength);
                            }
                        }
                    }
                    output.flush();
                    success = terminateDownload(success, writtenBytes, totalLength, tempFile);
                } else {
                    // The response body is closed here because no stream was opened for it.
                    resp.close();
                }
            } catch (IOException ex) {
                success = false;
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ex) {
                }
            }
            // Cleared on the background thread before onPostExecute runs, so a new download may
            // begin before the listener hears this one's result.
            downloading = false;
            return success;
        }

        private boolean terminateDownload(boolean success, long writtenBytes, long totalLength, File tempFile) {
            // The caller always passes false, so success depends only on the written bytes
            // equaling the reported length. An unknown length of -1 therefore always fails and the
            // temp file is deleted.
            if (writtenBytes == totalLength) {
                success = true;
            }
            if (success) {
                File f;
                if (isUpgrade) {
                    f = getUpgradeApkFile(res);
                } else {
                    f = getApkFile(res);
                }
                // The result of renameTo is not read. Instead, the final file must exist and have
                // the expected length.
                tempFile.renameTo(f);
                if (f.exists() && f.length() == totalLength) {
                    success = true;
                } else {
                    success = false;
                }
            } else {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return download(params);
        }

        protected void reportProgress(Long... progress) {
            super.onProgressUpdate(progress);

            // Both values are narrowed to int for the listener.
            int completed = progress[0].intValue();
            int total = progress[1].intValue();

            if (listener != null) {
                listener.onProgress(completed, total, isUpgrade);
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            reportProgress(progress);
        }

        protected void onDownloadFinished(Boolean result) {
            super.onPostExecute(result);

            if (listener != null) {
                // The false third argument means a Play Store hand-off is never reported from a
                // download.
                listener.onUpdateState(result.booleanValue(), isUpgrade, false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }
    }

    public interface CleanupCallback {
        public void onCleanup();
    }

    public interface RedirectCallback {
        public void onRedirect();
    }

    /**
     * Callers of onUpdateState pass, in order: whether an update is ready, whether it is a
     * migration, and whether the Play Store should be used.
     */
    public interface UpdateListener {
        public void onProgress(int completed, int total, boolean isUpgrade);

        public void onUpdateState(boolean result, boolean isUpgrade, boolean isPlayAvailable);

        /**
         * runAction and runRedirect hand the callback to the host, which decides whether and when
         * it runs. Install and URL opening happen only inside runRedirect.
         */
        public void runAction(CleanupCallback callback);

        public void runRedirect(RedirectCallback callback);

        public void onCancel();
    }

    /**
     * Streams the file in 1024-byte chunks into an MD5 digest and returns it as upper-case hex.
     * Any error is printed and leaves whatever was built so far, usually an empty string.
     */
    public static String fileMd5(String path) {
        String returnVal = "";
        try {
            InputStream input = new FileInputStream(path);
            byte[] buffer = new byte[1024];

            java.security.MessageDigest md5er = MessageDigest.getInstance("MD5");

            int read;
            do {
                read = input.read(buffer);
                if (read > 0) {
                    md5er.update(buffer, 0, read);
                }
            } while (read != -1);
            input.close();

            byte[] md5 = md5er.digest();
            for (int i = 0, size = md5.length; i < size; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, so
                // each byte becomes exactly two digits. Example: 0x0A gives 266, then "10a", then
                // "0a".
                returnVal += Integer.toString((md5[i] & 0xFF) + 0x100, 16).substring(1);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Logger.debug("returnVal:" + returnVal);
        return returnVal.toUpperCase();
    }
}
