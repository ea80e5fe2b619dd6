/*
 * Robolectric tests of the map screen, each run logged in. They cover which lot and car-park
 * markers appear around the map centre and what their info windows open. They also cover the
 * refresh button, centring on the user's position, the map type kept across screens, the limit of
 * fifty lot markers and the auto-service bubble. The static helpers locate the map and a marker by
 * the id in its MarkerData. start() must run before moveTo, moveUntil or bubble, because it fills
 * the screen and map fields those methods use. The last test checks from two threads that
 * registering with CarparksCache while it notifies its listeners makes nothing throw.
 */
package ch.sbb.prail.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.prail.Driver;
import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.autoservice.AutoServiceListActivity_;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.backend.requests.BookingRequest;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.bookings.ViewMyBookings_;
import ch.sbb.prail.bookings.ViewParkinglot_;
import ch.sbb.prail.parkinglot.map.ViewAsMap_;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

@RunWith(RobolectricTestRunner.class)
public class ViewAsMapTest {

	private ViewAsMap_ screen;
	private GoogleMap map;

	@Before
	public void openMap() {
		Driver.fresh();
		Driver.logIn();
	}

	static ViewAsMap_ open() {
		return (ViewAsMap_) Driver.start(new Intent(RuntimeEnvironment.getApplication(), ViewAsMap_.class));
	}

	static GoogleMap map(FragmentActivity screen) {
		// getExtendedMap gives the extensions library's map, whose markers carry data and which
		// the test can click directly.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();
	}

	/** The marker of the lot (or car park) with the id, or null. */
	static Marker marker(GoogleMap map, long id) {
		// Every marker's data is cast to MarkerData, so a marker carrying other data would throw
		// ClassCastException here.
		for (Marker marker : map.getMarkers()) {
			if (((ParkingLot.MarkerData) marker.getData()).id == id) {
				return marker;
			}
		}
		return null;
	}

	static ParkingLot.MarkerData data(Marker marker) {
		return (ParkingLot.MarkerData) marker.getData();
	}

	private void start() {
		// Also run again after finish() to check what a new screen restores.
		screen = open();
		map = map(screen);
	}

	private void moveTo(double lat, double lng) {
		// Zoom 16 is used for every move.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
	}

	/**
	 * Moves the camera there, again each second, until the markers are shown: the map drops a
	 * marker update that comes while one runs, and a user moves the map again.
	 */
	private void moveUntil(double lat, double lng, BooleanSupplier shown) {
		// The one-element array lets the lambda keep the time of the last move. It starts at 0, so
		// the first poll moves the camera at once. After that a move happens only when more than
		// 1000 ms have passed, for example at a second poll 1200 ms later.
		long[] moved = {0};
		Driver.waitUntil(() -> {
			if (shown.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() - moved[0] > 1000) {
				moved[0] = System.currentTimeMillis();
				moveTo(lat, lng);
			}
			return false;
		});
	}

	@Test
	public void mapShowsTheNearestLotsAndCarparksAndOpensALotFromItsInfoWindow() {
		// The lots cache is emptied, so the markers must come from a fresh load.
		ParkingLotsCache_.getInstance_(RuntimeEnvironment.getApplication()).clear();
		start();
		View filter = screen.findViewById(R.id.right_button);
		assertTrue("the filter ends inside the bar", filter.getRight() <= ((View) filter.getParent()).getWidth());
		// Lots 1 and 2 and car park 101 lie around the start position; the wait ends once all
		// three markers exist.
		Driver.waitUntil(() -> marker(map, 1) != null && marker(map, 2) != null && marker(map, 101) != null);
		assertNull("Wankdorf lies outside the radius", marker(map, 4));
		assertTrue(data(marker(map, 101)).is_carpark);
		for (Marker marker : map.getMarkers()) {
			// Car parks and lots alike must carry an icon.
			assertNotNull("every marker has an icon", marker.getIcon());
		}

		Marker free = marker(map, 2);
		// clickMarker returns the info window view, which lets the test read its address and
		// button label.
		View window = map.clickMarker(free);
		assertEquals(data(free).address, ((TextView) window.findViewById(R.id.address)).getText().toString());
		assertEquals(screen.getString(R.string.book_parkinglot_button_book_parkinglot),
				((TextView) window.findViewById(R.id.book)).getText().toString());
		map.clickInfoWindow(free);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(data(free).is_mine ? ViewMyBookings_.class.getName() : ViewParkinglot_.class.getName(),
				detail.getComponent().getClassName());

		// Car park markers share the map but their info window starts no activity.
		map.clickInfoWindow(marker(map, 101));
		assertNull("a car park's info window opens nothing", shadowOf(screen).getNextStartedActivity());

		screen.findViewById(R.id.left_button).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.refresh_progress).getVisibility());
		// The progress view is shown on the click and hidden once the refresh ends; the wait keeps
		// the refresh from overlapping the moves below.
		Driver.waitUntil(() -> screen.findViewById(R.id.refresh_progress).getVisibility() != View.VISIBLE);

		// Around 46.9640, 7.4660 lie lot 4 and car park 104, which were out of reach at the start.
		moveUntil(46.9640, 7.4660, () -> marker(map, 4) != null && marker(map, 104) != null);
	}

	@Test
	public void myBookedLotsInfoWindowOpensMyBookings() throws InterruptedException {
		BookingRequest request = new BookingRequest();
		request.parking_lot_id = 5L;
		request.license_plate = "BE 123456";
		// The booking starts a minute ago and lasts 15 minutes, so it is running when the map
		// loads.
		request.start_time = DateFormats.to_server_date_format(System.currentTimeMillis() - 60000);
		request.duration_minutes = 15;
		request.pseudocardpan = "test-card";
		// The backend call runs on its own thread and is joined, so the booking exists on the
		// server and in BookingTimeCache before the screen opens.
		Thread booking = new Thread(() -> BookingTimeCache.add(ParkitBackend.book(request, null).content(Booking.class)));
		booking.start();
		booking.join();

		start();
		// Waits until lot 5's marker is also flagged as mine, not only present.
		moveUntil(46.9565, 7.4875, () -> marker(map, 5) != null && data(marker(map, 5)).is_mine);
		View window = map.clickMarker(marker(map, 5));
		assertEquals(screen.getString(R.string.parkinglot_bubble_button_booking),
				((TextView) window.findViewById(R.id.book)).getText().toString());
		map.clickInfoWindow(marker(map, 5));
		assertEquals(ViewMyBookings_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPositionCentresTheMapAndTheMapTypeIsKept() {
		start();
		screen.findViewById(R.id.move_to_my_position).performClick();
		// With no fix known the click leaves the camera at its starting latitude, 46.948.
		assertEquals("no position known: the camera stays", 46.948, map.getCameraPosition().target.latitude, 1e-6);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.95);
		here.setLongitude(7.44);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		screen.findViewById(R.id.move_to_my_position).performClick();
		assertEquals(46.95, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(7.44, map.getCameraPosition().target.longitude, 1e-6);
		// Centring on the position also sets zoom 12.
		assertEquals(12f, map.getCameraPosition().zoom, 0);

		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		screen.findViewById(R.id.toggle_map_type_button).performClick();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		// The chosen type is stored in Preferences, so the screen started next reads it and opens
		// in hybrid view.
		assertTrue(Preferences.show_map_in_satellite_view());
		screen.finish();
		start();
		assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		// The button names the type it switches to, so in hybrid view it reads Normal.
		assertEquals("Normal", ((TextView) screen.findViewById(R.id.toggle_map_type_button)).getText().toString());
	}

	@Test
	public void onlyTheFiftyLotsNearestTheMapCentreGetMarkers() {
		ParkingLotsCache cache = ParkingLotsCache_.getInstance_(RuntimeEnvironment.getApplication());
		// Sixty lots are placed in a line north of the centre, 0.001 degrees of latitude apart.
		// Each one farther than the last, so lot 10059 at 47.059 is the farthest.
		for (long i = 0; i < 60; i++) {
			ParkingLot far = new ParkingLot();
			far.id = 10000 + i;
			far.latitude = 47.0 + i * 0.001;
			far.longitude = 7.4474;
			far.last_refreshed_from_server = System.currentTimeMillis();
			cache.parking_lots.put(far.id, far);
		}
		start();
		Driver.waitUntil(() -> marker(map, 1) != null && marker(map, 10000) != null);
		int lots = 0;
		for (Marker marker : map.getMarkers()) {
			// Car-park markers are left out of the count, because the limit applies to lots only.
			lots += data(marker).is_carpark ? 0 : 1;
		}
		assertEquals(50, lots);
		assertNull("the farthest lot has no marker", marker(map, 10059));
		// The added lots are taken out of the cache again after the assertions.
		for (long i = 0; i < 60; i++) {
			cache.parking_lots.remove(10000 + i);
		}
	}

	@Test
	public void autoServiceBubbleOpensTheAutoServicesOrTheLotAndCloses() {
		start();
		Driver.waitUntil(() -> marker(map, 1) != null);
		Marker lot = marker(map, 1);
		assertTrue(data(lot).autoServiceAvailable);
		// A lot with auto services shows the bubble dialog instead of an info window, so
		// clickMarker gets null.
		assertNull("the bubble replaces the info window", map.clickMarker(lot));
		// Lets the pending work run, so the dialog fragment tagged dd exists before bubble() looks
		// it up.
		Driver.idle();
		bubble().findViewById(R.id.button_book_auto_service).performClick();
		assertEquals(AutoServiceListActivity_.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		Driver.idle();
		// Choosing auto services dismisses the bubble.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("dd"));

		map.clickMarker(lot);
		Driver.idle();
		bubble().findViewById(R.id.button_book_parkinglot).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(data(lot).is_mine ? ViewMyBookings_.class.getName() : ViewParkinglot_.class.getName(),
				next.getComponent().getClassName());

		map.clickMarker(lot);
		Driver.idle();
		bubble().findViewById(R.id.close_button).performClick();
		Driver.idle();
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("dd"));
		// Closing opens nothing.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aScreenMayRegisterWhileTheCarparksAreAnnounced() throws InterruptedException {
		CarparksCache cache = CarparksCache_.getInstance_(RuntimeEnvironment.getApplication());
		// notified tells the main thread that the fetch thread is inside a listener. registered
		// holds that listener until the new registration has been made, so the registration always
		// happens in the middle of the notification.
		CountDownLatch notified = new CountDownLatch(1);
		CountDownLatch registered = new CountDownLatch(1);
		CarparksCache.Listener shown = () -> {
			notified.countDown();
			try {
				registered.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		};
		CarparksCache.Listener opened = () -> { };
		// The array lets the fetch thread hand any Throwable to the main thread, which asserts it
		// is null after the join.
		Throwable[] failure = {null};
		cache.listeners.add(shown);
		Thread fetch = new Thread(() -> {
			try {
				cache.notify_listeners_of_new_carparks();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		fetch.start();
		notified.await();
		cache.register(opened);
		registered.countDown();
		fetch.join();
		// Both listeners are removed, so the cache holds none of them once the test ends.
		cache.unregister(shown);
		cache.unregister(opened);
		assertNull(failure[0]);
	}

	private View bubble() {
		// Reads the bubble's decor view from the DialogFragment tagged dd; if no bubble is shown
		// the lookup gives null and this throws.
		return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dd")).getDialog()
				.getWindow().getDecorView();
	}
}
