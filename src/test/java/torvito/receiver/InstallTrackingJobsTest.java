package torvito.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.orm.query.Condition;
import com.orm.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import testing.LocalServer;
import testing.ProfileSession;
import torvito.backend.InstalledBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.Ad;
import torvito.backend.model.HistoryResponse;
import torvito.core.App;
import torvito.database.SyncTable;
import torvito.service.SyncService;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingJobsTest {
	private static final String PKG = "com.example.puzzle";
	private final Application app = RuntimeEnvironment.getApplication();
	private Ad ad;

	/** Logs in and clicks offer a101 as the offer list does (status 1, clicked). */
	@Before
	public void setUp() {
		// The dispatcher is kept across tests; a new one binds the job driver to this test's application.
		ReflectionHelpers.setStaticField(InstalledBackend.class, "dispatcher", null);
		int uid = ProfileSession.login().profile.uid;
		ad = App.getGson().fromJson("{\"ad_id\":\"a101\",\"app_id\":\"" + PKG + "\",\"campaign_name\":\"puzzle_cpi\",\"tracking_link\":\""
				+ LocalServer.start() + "/click/?aid=a101&sid=" + uid + "-a101\"}", Ad.class);
		InstalledBackend.queueApp(app, ad, 1);
	}

	private static SyncTable row() {
		return Select.from(SyncTable.class).where(Condition.prop("app_id").eq(PKG)).first();
	}

	private void broadcast(String action) {
		new InstalledReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + PKG)));
	}

	/** Runs the sync job the dispatcher started, as the system would, until it has stopped. */
	private void runSyncJob() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent job = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), job.getComponent().getClassName());
		assertEquals("sync_service", job.getStringExtra("com.firebase.jobdispatcher.TAG"));
		SyncService service = Robolectric.buildService(SyncService.class, job).create().startCommand(0, 1).get();
		ProfileSession.await(() -> shadowOf(service).isStoppedBySelf());
	}

	private List<String> pendingOnServer() {
		List<String> ids = new ArrayList<>();
		for (Object o : ((HistoryResponse) new ProfileBackend(app).fetchHistory("").getData()).pending)
			ids.add(((Ad) o).ad_id);
		return ids;
	}

	/** L1+L2: the clicked offer's Play Store install is queued (2), synced to the server, and left pending (4). */
	@Test
	public void storeInstallOfClickedOfferIsSyncedToTheServer() {
		PackageInfo info = new PackageInfo();
		info.packageName = PKG;
		shadowOf(app.getPackageManager()).installPackage(info);
		app.getPackageManager().setInstallerPackageName(PKG, "com.android.vending");

		broadcast(Intent.ACTION_PACKAGE_ADDED);
		assertEquals(2, row().getStatus());
		runSyncJob();

		assertEquals(4, row().getStatus());
		assertEquals("[a101]", pendingOnServer().toString());
	}

	/** L1+L2: uninstalling a pending offer is queued (3), synced as a removal, and its row is dropped. */
	@Test
	public void uninstallOfPendingOfferIsSyncedToTheServer() {
		InstalledBackend.postNewInstalledApp(ad, 0);
		assertEquals("[a101]", pendingOnServer().toString());
		assertEquals(4, row().getStatus());

		broadcast(Intent.ACTION_PACKAGE_REMOVED);
		assertEquals(3, row().getStatus());
		runSyncJob();

		assertNull(row());
		assertEquals("[]", pendingOnServer().toString());
	}
}
