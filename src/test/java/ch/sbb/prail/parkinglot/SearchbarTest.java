/*
 * Tests the address search bar on the map screen, opened through ViewAsMapTest.open after login.
 * Text of four or more characters is geocoded while a progress view shows, the results fill the
 * field's adapter, and picking one or pressing Enter moves the map camera there. suggestions
 * counts a missing adapter as zero entries, and assertCameraAt compares the camera target to
 * within 1e-6 degrees.
 */
package ch.sbb.prail.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.sbb.prail.Driver;
import ch.sbb.prail.R;
import ch.sbb.prail.parkinglot.map.ViewAsMap_;

@RunWith(RobolectricTestRunner.class)
public class SearchbarTest {

	private ViewAsMap_ screen;
	private AutoCompleteTextView address;

	@Before
	public void openMap() {
		Driver.fresh();
		Driver.logIn();
		screen = ViewAsMapTest.open();
		address = screen.findViewById(R.id.address);
	}

	private int suggestions() {
		return address.getAdapter() == null ? 0 : address.getAdapter().getCount();
	}

	private void assertCameraAt(double lat, double lng) {
		LatLng target = ViewAsMapTest.map(screen).getCameraPosition().target;
		assertEquals(lat, target.latitude, 1e-6);
		assertEquals(lng, target.longitude, 1e-6);
	}

	@Test
	public void pickingASuggestionMovesTheMapThereAndTheCrossEmptiesTheField() {
		address.setText("Kramgasse");
		Driver.idle();
		// The progress view must show right after typing, before any results arrive.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.geocode_progress).getVisibility());
		Driver.waitUntil(() -> suggestions() > 0);
		assertTrue(address.isPopupShowing());
		// The keyboard, hidden here, stays hidden when the suggestions close it.
		assertFalse(shadowOf(screen.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		address.setListSelection(0);
		// Completing with the first suggestion writes its full address into the field and centres
		// the camera on it.
		address.performCompletion();
		Driver.idle();
		assertEquals("Kramgasse 49, 3011 Bern, Schweiz", address.getText().toString());
		assertCameraAt(46.9479, 7.4510);

		// The cross empties the field at once; after idle the cross itself must no longer be
		// visible.
		screen.findViewById(R.id.delete_text).performClick();
		assertEquals("", address.getText().toString());
		Driver.idle();
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.delete_text).getVisibility());
	}

	@Test
	public void enterOnAGeocodedAddressMovesTheMapThere() {
		address.setText("Bundesplatz 3, 3005 Bern, Schweiz");
		Driver.waitUntil(() -> suggestions() > 0);
		address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Driver.idle();
		assertCameraAt(46.9467, 7.4444);
	}

	@Test
	public void onlyFourCharactersOrMoreAreGeocoded() throws InterruptedException {
		address.setText("Bun");
		// The 1500 ms sleep leaves time for a delayed lookup to start. Three characters must leave
		// no adapter and no progress view, while four must yield one suggestion.
		Thread.sleep(1500);
		Driver.idle();
		assertNull(address.getAdapter());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.geocode_progress).getVisibility());
		address.setText("Bund");
		Driver.waitUntil(() -> suggestions() == 1);
	}

	@Test
	public void aTextCutBelowFourCharactersBeforeTheLookupGetsNoSuggestions() throws InterruptedException {
		address.setText("Kramgasse");
		Driver.idle();
		// Cutting the text to three characters before the lookup runs must leave no adapter and no
		// progress view afterwards.
		address.setText("Kra");
		Thread.sleep(1500);
		Driver.idle();
		assertNull(address.getAdapter());
		assertNotEquals(View.VISIBLE, screen.findViewById(R.id.geocode_progress).getVisibility());
	}
}
