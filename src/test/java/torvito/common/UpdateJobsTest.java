package torvito.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import testing.LocalServer;
import testing.ProfileSession;
import testing.WebSession;
import torvito.activity.ProfileActivity;
import torvito.backend.ProfileBackend;
import torvito.backend.model.NoticeResponse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebSession.RestoreShadow.class)
public class UpdateJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final JsonObject notice = ProfileSession.serverData().getAsJsonObject("notice");
	private JsonObject saved;

	@Before
	public void setUp() {
		saved = notice.deepCopy();
		ProfileSession.login();
		notice.addProperty("version", "9.9");
	}

	@After
	public void tearDown() {
		for (String k : notice.deepCopy().keySet())
			notice.remove(k);
		for (String k : saved.keySet())
			notice.add(k, saved.get(k));
		ProfileBackend.setProfileExists(false);
	}

	private void openAndConfirmUpdate() {
		Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup();
		ProfileSession.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** C9: a newer version in the store is offered on the home screen; Update opens its Play Store page. */
	@Test
	public void newerStoreVersionOpensPlayStore() {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		notice.addProperty("in_store", true);
		notice.addProperty("update", "market://details?id=com.moo.booster");
		openAndConfirmUpdate();
		Intent open = ProfileSession.started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("market://details?id=com.moo.booster", open.getDataString());
	}

	/** C9: a newer version outside the store is downloaded first; Update then asks to install that APK. */
	@Test
	public void newerApkIsDownloadedThenInstalled() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		notice.addProperty("in_store", false);
		notice.addProperty("upgrade", LocalServer.start() + "/apk/com.moo.booster.apk");
		openAndConfirmUpdate();
		Intent install = ProfileSession.started(i -> Intent.ACTION_INSTALL_PACKAGE.equals(i.getAction()));
		assertNotNull(install);
		assertTrue(install.getDataString().startsWith("content://com.moo.booster.provider/"));
	}

	/** C9: a forced migration to a sister app that is installed hands over to it and closes this one. */
	@Test
	public void forcedMigrationHandsOverToInstalledApp() {
		PackageInfo sister = new PackageInfo();
		sister.packageName = "com.moo.sister";
		shadowOf(app.getPackageManager()).installPackage(sister);
		notice.addProperty("force_migrate", true);
		notice.addProperty("migrate", LocalServer.start() + "/apk/com.moo.sister.apk");
		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup().get();
		ProfileSession.await(a::isFinishing);
		Intent handOff = ProfileSession.started(i -> i.getComponent() != null && "com.moo.sister".equals(i.getComponent().getPackageName()));
		assertEquals("torvito.activity.LoginActivity", handOff.getComponent().getClassName());
		assertEquals(app.getPackageName(), handOff.getStringExtra("from_hydra"));
	}

	/** C9: Upgrade in the migrate prompt opens a page-type upgrade link; a second prompt within five days, not forced, is handed back to the listener. */
	@Test
	public void migratePromptOpensAPageUpgradeLinkAndWaitsFiveDays() {
		org.robolectric.android.controller.ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
		host.get().setTheme(R.style.MooTheme_NoActionBar);
		AppCompatActivity a = host.setup().get();
		NoticeResponse r = new NoticeResponse();
		r.version = "9.9";
		r.upgrade = "http://127.0.0.1/upgrade/";
		boolean[] handedBack = {false};
		Update.Listener listener = new Update.Listener() {
			public void onCancel() { }
			public void onProgress(int progress, int maxProgress, boolean upgrade) { }
			public void onResult(boolean isSuccess, boolean upgrade, boolean inStore) { handedBack[0] = isSuccess && !upgrade; }
		};
		Update.promptUpdate(a, r, true, false, listener);
		shadowOf(Looper.getMainLooper()).idle();
		a.getSupportFragmentManager().findFragmentByTag("migrate").getView().findViewById(R.id.upgrade).performClick();
		assertEquals(r.upgrade, ProfileSession.started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

		Update.promptUpdate(a, r, true, false, listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag("migrate"));
		assertTrue(handedBack[0]);
	}
}
