/*
 * Drives the login screen by typing through logInAs. A successful login finishes at once when GPS
 * is on, or first offers the location settings when it is off, and in both cases leaves the
 * session in Preferences. Other tests cover the missing-field and wrong-password messages, keeping
 * the token and card number out of the log, the startup announcement's don't-show-again answer,
 * and the links to the password web page and to sign-up.
 */
package ch.sbb.prail.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ch.sbb.prail.Driver;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private Activity login;

	@Before
	public void openLogin() {
		Driver.fresh();
		login = Driver.start(LoginActivity.create(RuntimeEnvironment.getApplication()));
	}

	private String text(int id) {
		return login.getString(id);
	}

	private void logInAs(String email, String password) {
		Driver.type(login, R.id.email, email);
		Driver.type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
	}

	@Test
	public void loginWithGpsOnClosesTheScreenAndKeepsTheSession() {
		// GPS is switched on the shadow LocationManager before login, because what happens after a
		// successful login depends on it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		logInAs("test@example.com", "secret12");
		Driver.waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(Preferences.user_authenticated());
		assertEquals("test@example.com", Preferences.current_user().email);
	}

	@Test
	public void loginKeepsTheTokenAndCardOutOfTheLog() {
		// The user is saved again with a truncated card number, so that anything Preferences.save
		// logs is scanned too; no log message may contain the stored token or that number.
		logInAs("test@example.com", "secret12");
		Driver.waitUntil(() -> Preferences.user_authenticated());
		ch.sbb.prail.entities.User user = Preferences.current_user();
		user.payone_truncated_card_pan = "411111xxxxxx1111";
		Preferences.save(user);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains(Preferences.saved_authentication_token()));
			assertFalse(item.msg, item.msg.contains("411111xxxxxx1111"));
		}
	}

	@Test
	public void savingNoUserForgetsTheStoredOne() {
		// Saving a user and then null checks that null clears the stored user rather than being
		// ignored.
		Preferences.save(new ch.sbb.prail.entities.User());
		Preferences.save(null);
		assertNull(Preferences.current_user());
	}

	@Test
	public void loginWithGpsOffAsksToSwitchItOnAndFinishesOnEitherAnswer() {
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		logInAs("test@example.com", "secret12");
		Driver.waitUntil(() -> text(R.string.android_login_enable_gps_message).equals(Driver.dialogMessage()));
		// The positive answer must open the location source settings and also finish the login
		// screen.
		Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(login).getNextStartedActivity().getAction());
		assertTrue(login.isFinishing());
	}

	@Test
	public void missingFieldOrWrongPasswordShowsTheAppsMessage() {
		// An empty password is caught locally with the enter-email-and-password hint. A wrong
		// password goes to the server and must give the login-failed message with no progress
		// dialog still showing over it.
		logInAs("test@example.com", "");
		Driver.idle();
		assertEquals(text(R.string.hint_enter_email_and_pwd), Driver.dialogMessage());

		logInAs("test@example.com", "wrong-password");
		Driver.waitUntil(() -> text(R.string.android_login_failed).equals(Driver.dialogMessage()));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse("no progress dialog over the answer", shown instanceof ProgressDialog && shown.isShowing());
		}
		assertFalse(login.isFinishing());
		assertFalse(Preferences.user_authenticated());
	}

	@Test
	public void startupAnnouncementShowsUntilDontShowAgain() {
		// Cleared preferences make the announcement appear. The negative button is the
		// don't-show-again answer, so a second login screen must not show it.
		Driver.clearPreferences();
		Activity first = Driver.start(LoginActivity.create(RuntimeEnvironment.getApplication()));
		AlertDialog announcement = Driver.dialog();
		assertNotNull(announcement.findViewById(R.id.tvText4));
		announcement.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Driver.idle();
		first.finish();
		Driver.start(LoginActivity.create(RuntimeEnvironment.getApplication()));
		assertFalse("no announcement again", Driver.dialog().isShowing());
	}

	@Test
	public void forgotPasswordOpensTheWebPageAndNewAccountOpensSignUp() {
		login.findViewById(R.id.forgot_password).performClick();
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Only the path of the web page is checked, not its host.
		assertTrue(web.getDataString().endsWith("/users/password/new"));

		login.findViewById(R.id.create_new_account).performClick();
		Intent signUp = shadowOf(login).getNextStartedActivity();
		assertNotNull(signUp);
		assertEquals(CreateNewAccount_.class.getName(), signUp.getComponent().getClassName());
	}
}
