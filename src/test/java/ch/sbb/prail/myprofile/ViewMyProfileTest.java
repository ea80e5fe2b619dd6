/*
 * Tests the profile screen, opened through openProfile after a fresh app and, in most tests, a
 * login. Logged out, it must start exactly one login screen and finish when that login is
 * cancelled. Logged in, it offers a confirmed hotline call and a feedback mail, bottom-bar
 * navigation, profile editing in CompleteAccount, and a confirmed logout. confirm presses the
 * latest dialog's positive button and then idles, so the confirmed action runs before the
 * assertions.
 */
package ch.sbb.prail.myprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.prail.Driver;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.bookings.ViewMyBookings_;
import ch.sbb.prail.login.CompleteAccount_;
import ch.sbb.prail.login.LoginActivity_;
import ch.sbb.prail.parkinglot.map.ViewAsMap_;

@RunWith(RobolectricTestRunner.class)
public class ViewMyProfileTest {

	@Before
	public void freshApp() {
		Driver.fresh();
	}

	private Activity openProfile() {
		return Driver.start(new Intent(RuntimeEnvironment.getApplication(), ViewMyProfile_.class));
	}

	private void confirm() {
		Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
	}

	@Test
	public void loggedOutTheProfileSendsToLoginAndLeavesWhenLoginIsCancelled() {
		Activity profile = openProfile();
		Intent login = shadowOf(profile).getNextStartedActivity();
		assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
		assertNull("one login screen", shadowOf(profile).getNextStartedActivity());
		// Returning RESULT_CANCELED for the login intent must make the profile finish.
		shadowOf(profile).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(profile.isFinishing());
	}

	@Test
	public void topBarShowsTheTitleAndTheWholeLogoutButton() {
		Driver.logIn();
		Activity profile = openProfile();
		// Layout check: the title has a width above zero, and the logout button's right edge lies
		// within its parent's width.
		assertTrue("the title has room", profile.findViewById(R.id.title).getWidth() > 0);
		View logout = profile.findViewById(R.id.right_button);
		assertTrue("logout ends inside the bar", logout.getRight() <= ((View) logout.getParent()).getWidth());
	}

	@Test
	public void hotlineCallsAfterConfirmAndFeedbackWritesAnEmail() {
		Driver.logIn();
		Activity profile = openProfile();
		profile.findViewById(R.id.call_hotline).performClick();
		confirm();
		// The call goes out as ACTION_CALL with a tel: URI only after confirm. Feedback starts a
		// chooser whose EXTRA_INTENT holds the ACTION_SEND mail.
		Intent call = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel", call.getData().getScheme());

		profile.findViewById(R.id.feedback).performClick();
		Intent chooser = shadowOf(profile).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
	}

	@Test
	public void bottomBarGoesToMapAndBookingsButNotToTheScreenShown() {
		Driver.logIn();
		Activity profile = openProfile();
		// The profile button leads to the screen already shown, so nothing may be started; the
		// home and bookings buttons start the map and the bookings screen.
		profile.findViewById(R.id.profile_button).performClick();
		assertNull(shadowOf(profile).getNextStartedActivity());
		profile.findViewById(R.id.home_button).performClick();
		assertEquals(ViewAsMap_.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		profile.findViewById(R.id.bookings_button).performClick();
		assertEquals(ViewMyBookings_.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editProfileFetchesThenSavesAndAWrongPasswordIsRefused() {
		Driver.logIn();
		Activity profile = openProfile();
		profile.findViewById(R.id.profile).performClick();
		Activity account = Driver.next(profile);
		assertEquals(CompleteAccount_.class, account.getClass());
		EditText city = account.findViewById(R.id.edittext_city);
		// Waiting for the city to be filled shows the stored profile has been fetched, so the
		// typing that follows edits loaded data.
		Driver.waitUntil(() -> "Bern".equals(city.getText().toString()));

		Driver.type(account, R.id.edittext_firstname, "Hansjörg");
		// Saving needs the current password. A wrong one gives the verify-password hint and keeps
		// the screen open; the right one finishes with RESULT_OK and stores the new first name.
		Driver.type(account, R.id.edittext_password, "wrong-one");
		Driver.type(account, R.id.edittext_password_repeat, "wrong-one");
		account.findViewById(R.id.button_ok).performClick();
		Driver.waitUntil(() -> account.getString(R.string.complete_profile_hint_verify_password).equals(Driver.dialogMessage()));
		assertFalse(account.isFinishing());

		Driver.type(account, R.id.edittext_password, "secret12");
		Driver.type(account, R.id.edittext_password_repeat, "secret12");
		account.findViewById(R.id.button_ok).performClick();
		Driver.waitUntil(account::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		assertEquals("Hansjörg", Preferences.current_user().firstname);
	}

	@Test
	public void logoutAfterConfirmEndsTheSession() {
		Driver.logIn();
		Activity profile = openProfile();
		// Logout sits in the top bar's right button text; after confirming, the profile finishes
		// and the session is gone.
		profile.findViewById(R.id.right_button_text).performClick();
		confirm();
		Driver.waitUntil(profile::isFinishing);
		assertFalse(Preferences.user_authenticated());
	}
}
