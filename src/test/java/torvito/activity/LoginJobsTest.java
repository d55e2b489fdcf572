package torvito.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testing.LoginJobsUi.*;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.moolocker.R;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import testing.LocalServer;
import torvito.backend.LoginBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.backend.model.LoginResponse;
import torvito.database.MemberTable;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		LocalServer.start();
	}

	@After
	public void tearDown() {
		for (String key : new String[]{"facebook.account", "facebook.email", "accountkit.phone", "mooserver.police"})
			System.clearProperty(key);
	}

	private LoginActivity launch() throws Exception {
		return launchLogin(new Intent(app, LoginActivity.class));
	}

	/** From a fresh launch: permissions granted, "Log in" pressed, then the Facebook button tapped. */
	private LoginActivity loginWithFacebook(String account, String email) throws Exception {
		System.setProperty("facebook.account", account);
		if (email != null)
			System.setProperty("facebook.email", email);
		LoginActivity activity = launch();
		grantPermissions(activity);
		activity.findViewById(R.id.redirect_login_button).performClick();
		tap(activity.findViewById(R.id.btn_fb));
		return activity;
	}

	private void assertProfileOpened() throws Exception {
		final AtomicReference<Intent> next = new AtomicReference<>();
		waitFor(() -> { next.set(nextStarted()); return next.get() != null; });
		assertEquals(ProfileActivity.class.getName(), next.get().getComponent().getClassName());
	}

	@Test
	public void launchWithoutProfileFetchesTheNoticeAndShowsTheTour() throws Exception {
		LoginActivity activity = launch();

		assertNotNull(NoticeBackend.getCachedNotice());
		ViewPager pager = activity.findViewById(R.id.onboarding_view_pager);
		assertEquals(3, pager.getAdapter().getCount());
		AtomicReference<String> police = new AtomicReference<>();
		OneSignal.getTags(tags -> police.set(tags.optString("is_police")));
		assertEquals("false", police.get());
		assertNull(nextStarted());
	}

	@Test
	public void policeNoticeOpensTheRestrictedPageInsteadOfTheTour() throws Exception {
		System.setProperty("mooserver.police", "true");
		launch();

		Intent next = nextStarted();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
		assertTrue(page.getSupportFragmentManager().findFragmentByTag("fame_is_police_page") instanceof torvito.fragment.FameIsPoliceFragment);
	}

	@Test
	public void offlineFirstLaunchShowsOnlyTheWelcomePage() throws Exception {
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity activity = launch();

		assertEquals(1, ((ViewPager) activity.findViewById(R.id.onboarding_view_pager)).getAdapter().getCount());
		assertEquals(android.view.View.GONE, activity.findViewById(R.id.redirect_login_button).getVisibility());
		assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.invite_link).getVisibility());
	}

	@Test
	public void tourScrollsOnItsOwnAfterPermissionsAndLogInJumpsToTheWelcomePage() throws Exception {
		LoginActivity activity = launch();
		grantPermissions(activity);
		ViewPager pager = activity.findViewById(R.id.onboarding_view_pager);

		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		activity.findViewById(R.id.redirect_login_button).performClick();
		assertEquals(2, pager.getCurrentItem());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void deniedPermissionShowsTheDenyDialogThenTheRationaleAgain() throws Exception {
		LoginActivity activity = launch();
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		click(rationale, Dialog.BUTTON_POSITIVE);
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		activity.onRequestPermissionsResult(1000, asked, new int[]{0, -1, 0});

		AlertDialog deny = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(rationale, deny);
		click(deny, Dialog.BUTTON_POSITIVE);
		assertNotSame(deny, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void grantedPermissionsRegisterAnUnidentifiedSupportVisitor() throws Exception {
		LoginActivity activity = launch();
		grantPermissions(activity);

		waitFor(() -> ShadowLog.getLogsForTag("Intercom").stream().anyMatch(l -> l.msg.equals("registerUnidentifiedUser")));
	}

	@Test
	public void facebookLoginOfAReturningMemberOpensTheProfile() throws Exception {
		int id = registerOnServer("fb-returning", "Ann", "ann@example.com");
		MemberTable member = new MemberTable();
		member.setMid(id);
		member.setDeviceId(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
		member.save();
		loginWithFacebook("fb-returning", "ann@example.com");

		assertProfileOpened();
		assertEquals(1, MemberTable.count(MemberTable.class));
		assertTrue(ProfileBackend.isProfileExists());
		assertFalse(new SharedPreferencesUtil(app).getBoolean("loginActivity.registered", false));
	}

	@Test
	public void facebookLoginOfANewMemberRegistersIt() throws Exception {
		loginWithFacebook("fb-new", "new@example.com");

		assertProfileOpened();
		assertTrue(new SharedPreferencesUtil(app).getBoolean("loginActivity.registered", false));
		assertNotNull(MemberTable.findById(MemberTable.class, 1));
	}

	@Test
	public void facebookAccountWithoutEmailIsAskedForOneBeforeRegistering() throws Exception {
		loginWithFacebook("fb-noemail", null);

		enterEmailWhenAsked("ben@example.com");
		assertProfileOpened();
	}

	@Test
	public void returningFacebookMemberWithoutEmailGivesItOnce() throws Exception {
		registerOnServer("fb-old-noemail", "Gus", null);
		loginWithFacebook("fb-old-noemail", null);

		enterEmailWhenAsked("gus@example.com");
		assertProfileOpened();
		Bundle again = new Bundle();
		again.putString("id", "fb-old-noemail");
		assertFalse(((LoginResponse) new LoginBackend().loginOrRegister(again).getData()).prompt_email);
	}

	/** From a fresh launch: permissions granted, "Log in" pressed, the phone button tapped and Account Kit answered. */
	private LoginActivity loginWithPhone(String phone) throws Exception {
		System.setProperty("accountkit.phone", phone);
		LoginActivity activity = launch();
		grantPermissions(activity);
		activity.findViewById(R.id.redirect_login_button).performClick();
		tap(activity.findViewById(R.id.btn_mobile_number));

		Intent kit = nextStarted();
		assertEquals(AccountKitActivity.class.getName(), kit.getComponent().getClassName());
		AccountKitActivity kitActivity = Robolectric.buildActivity(AccountKitActivity.class, kit).setup().get();
		shadowOf(activity).receiveResult(kit, shadowOf(kitActivity).getResultCode(), shadowOf(kitActivity).getResultIntent());
		return activity;
	}

	private void enterEmailWhenAsked(String address) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(common.R.id.email) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText email = dialog.findViewById(common.R.id.email);
		email.setText("not-an-email");
		assertFalse(dialog.getButton(Dialog.BUTTON_POSITIVE).isEnabled());
		email.setText(address);
		click(dialog, Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void phoneLoginRegistersTheNumber() throws Exception {
		loginWithPhone("+60123456789");

		assertProfileOpened();
		assertEquals(1, MemberTable.count(MemberTable.class));
	}

	@Test
	public void phoneMemberWithoutEmailGivesOneWhenTheServerAsks() throws Exception {
		registerOnServer("ak60111222", "%2B60111222", null);
		loginWithPhone("+60111222");

		enterEmailWhenAsked("ivy@example.com");
		assertProfileOpened();
	}

	@Test
	public void validInvitationCodeIsSentWithTheRegistration() throws Exception {
		String code = "MOO" + registerOnServer("fb-inviter", "Cat", "cat@example.com");
		System.setProperty("facebook.account", "fb-invited");
		System.setProperty("facebook.email", "dan@example.com");
		final LoginActivity activity = launch();
		grantPermissions(activity);
		activity.findViewById(R.id.redirect_login_button).performClick();
		assertEquals(app.getString(R.string.welcome_invitation_title), ((TextView) activity.findViewById(R.id.invite_link)).getText().toString());

		enterInvitationCode(activity, "NOPE");
		waitFor(() -> "Invalid invite code".equals(snackbar(activity)));
		enterInvitationCode(activity, code);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ViewPager pager = activity.findViewById(R.id.onboarding_view_pager);
		View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getAdapter().getCount() - 1).getView(); // the welcome page shows who invited
		waitFor(() -> page.findViewById(R.id.referral_layout).getVisibility() == View.VISIBLE);
		assertEquals("Cat invited you! Sign up to get 20 coins.", ((TextView) page.findViewById(common.R.id.title)).getText().toString());
		assertEquals("Invalid invite code", snackbar(activity)); // a valid code adds no (empty) snackbar
		tap(activity.findViewById(R.id.btn_fb));

		assertProfileOpened();
		assertEquals(code, new SharedPreferencesUtil(app).getString("pref_invitation_code", null));
	}

	private void enterInvitationCode(LoginActivity activity, String code) {
		activity.findViewById(R.id.invite_link).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText_invitation)).setText(code);
		click(dialog, Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void secondMemberOnTheSameDeviceIsRefusedAndLoggedOut() throws Exception {
		MemberTable other = new MemberTable();
		other.setMid(1);
		other.setDeviceId("another-device");
		other.save();
		final LoginActivity activity = loginWithFacebook("fb-second", "eve@example.com");

		waitFor(() -> app.getString(R.string.banned_message).equals(snackbar(activity)));
		waitFor(() -> !ProfileBackend.isProfileExists());
		assertNull(com.facebook.AccessToken.getCurrentAccessToken());
		assertNull(nextStarted());
	}

	@Test
	public void deepLinkWithAProfileOpensTheProfileOnThatPage() throws Exception {
		ProfileBackend.saveProfile("{}", 7);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("moo://gigs?url=https%3A%2F%2Fgigs.example%2Fx"));
		link.setClass(app, LoginActivity.class);
		launchLogin(link);

		Intent next = nextStarted();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("gigs", next.getStringExtra("page"));
		assertEquals("https://gigs.example/x", next.getStringExtra("other_url"));
	}

	@Test
	public void handOffFromTheOldAppOffersToUninstallIt() throws Exception {
		ProfileBackend.saveProfile("{}", 7);
		launchLogin(new Intent(app, LoginActivity.class).putExtra("from_hydra", "com.old.app"));

		assertNull(nextStarted());
		click(ShadowDialog.getLatestDialog(), Dialog.BUTTON_POSITIVE);
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.old.app", uninstall.getDataString());
	}
}
