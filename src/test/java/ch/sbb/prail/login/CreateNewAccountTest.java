package ch.sbb.prail.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.prail.Driver;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;

@RunWith(RobolectricTestRunner.class)
public class CreateNewAccountTest {

	private Activity signUp;

	@Before
	public void openSignUp() {
		Driver.fresh();
		// %20 in the query decodes to a space, so the street and the licence plate arrive with
		// spaces in them.
		Intent intent = CreateNewAccount.createIntent(RuntimeEnvironment.getApplication())
				.setData(Uri.parse("parkit://signup?email=anna@example.com&gender=female&name=Anna&surname=Beispiel"
						+ "&street=Marktgasse%201&postal_code=3011&city=Bern&license_plate=BE%2011"));
		signUp = Driver.start(intent);
	}

	private void submit(String password, String repeat) {
		Driver.type(signUp, R.id.edittext_password, password);
		Driver.type(signUp, R.id.edittext_password_repeat, repeat);
		signUp.findViewById(R.id.button_ok).performClick();
	}

	@Test
	public void linkPrefillsTheFormAndSignUpLogsTheNewUserIn() {
		assertEquals("Anna", ((EditText) signUp.findViewById(R.id.edittext_firstname)).getText().toString());
		assertEquals("3011", ((EditText) signUp.findViewById(R.id.edittext_zipcode)).getText().toString());
		// gender=female must select the second spinner entry, position 1.
		assertEquals(1, ((Spinner) signUp.findViewById(R.id.spinner_sex)).getSelectedItemPosition());
		submit("geheim99", "geheim99");
		Driver.waitUntil(signUp::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		assertTrue(Preferences.user_authenticated());
		assertEquals("anna@example.com", Preferences.get_login_email());
		assertEquals("Beispiel", Preferences.current_user().lastname);
	}

	@Test
	public void theAppsChecksComeBeforeTheServerWhichRefusesATakenEmail() {
		// The faults come in order: an empty city, a five-character password under the
		// six-character minimum, a mismatched repeat, then an email the server already has. Each
		// step corrects the previous fault so the next check is reached.
		Driver.type(signUp, R.id.edittext_city, "");
		submit("geheim99", "geheim99");
		Driver.idle();
		assertEquals(signUp.getString(R.string.hint_check_all_inputs), Driver.dialogMessage());

		Driver.type(signUp, R.id.edittext_city, "Bern");
		submit("kurz5", "kurz5");
		Driver.idle();
		assertEquals(signUp.getString(R.string.hint_password_minimal_chars), Driver.dialogMessage());
		assertTrue("the text names the length checked", Driver.dialogMessage().contains("6 Zeichen"));

		submit("geheim99", "geheim98");
		Driver.idle();
		assertEquals(signUp.getString(R.string.hint_password_not_the_same), Driver.dialogMessage());

		Driver.type(signUp, R.id.edittext_email, "test@example.com");
		submit("geheim99", "geheim99");
		Driver.waitUntil(() -> "This e-mail address is already registered".equals(Driver.dialogMessage()));
		// The server's message is shown in a dialog, and the screen stays open for another try.
		assertTrue(!signUp.isFinishing());
	}
}
