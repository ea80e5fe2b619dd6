/*
 * Exercises the my-bookings screen under Robolectric: each test starts with a logged-in session,
 * creates bookings at the backend through booked, then opens the list and finds tickets by booking
 * id. position scans the ListView's items, ticket renders a freshly bound BookingTicketView for
 * that position, and text reads one of its TextViews, so a lookup only works once myBookings has
 * waited for the booking to be listed. The expiry-warning tests skip the backend: they queue
 * warnings for Booking objects built by local and read the results from the shadow notification
 * manager, keyed by booking id.
 */
package ch.sbb.prail.bookings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Driver;
import ch.sbb.prail.R;
import ch.sbb.prail.autoservice.AutoServiceListActivity_;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.backend.model.BookingResponse;
import ch.sbb.prail.backend.model.ParkingLotBookingResponse;
import ch.sbb.prail.backend.model.Price;
import ch.sbb.prail.backend.model.Rate;
import ch.sbb.prail.backend.requests.BookingRequest;
import ch.sbb.prail.login.LoginActivity_;

import com.markupartist.android.widget.PullToRefreshListView;

/** My bookings and the expiry warning, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MyBookingsTest {

	/**
	 * One minute in milliseconds; every offset in these tests is a multiple of it, so 10 * MIN is
	 * 600000.
	 */
	static final long MIN = 60000L;

	private Activity host;

	/**
	 * Runs before each test, giving it a logged-in session and a plain host Activity from which
	 * the screen under test is launched.
	 */
	@Before
	public void logIn() {
		Driver.fresh();
		Driver.logIn();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A booking made at the backend, as Book makes it off the main thread. */
	static Booking booked(long lot, long start, int minutes) {
		// The request carries the lot id, a start in the server's date format, the duration in
		// minutes and a card alias; the plate and alias are fixed test values.
		BookingRequest request = new BookingRequest();
		request.license_plate = "BE 123456";
		request.parking_lot_id = lot;
		request.start_time = DateFormats.to_server_date_format(start);
		request.duration_minutes = minutes;
		request.pseudocardpan = "alias-1";
		// supplyAsync runs the backend call on a pool thread and join blocks until it returns, so
		// the test holds the created Booking before it goes on; a failure in the call surfaces
		// from join as a CompletionException.
		return CompletableFuture.supplyAsync(() -> ParkitBackend.book(request, null).content(Booking.class)).join();
	}

	/**
	 * The list is filled asynchronously, so the method waits until the given booking id is listed
	 * and uses that as the sign that loading has finished.
	 */
	private Activity myBookings(long shown_booking) {
		ViewMyBookings.start_for(host, true);
		// Takes the Activity launched from host, so later lookups target the bookings screen
		// rather than the host.
		Activity mine = Driver.next(host);
		Driver.waitUntil(() -> position(mine, shown_booking) >= 0);
		return mine;
	}

	/**
	 * Linear search comparing booking ids; -1 means the booking is not listed, which lets a test
	 * assert absence before a refresh.
	 */
	private static int position(Activity mine, long booking) {
		ListView list = mine.findViewById(R.id.bookings_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (((BookingResponse) list.getItemAtPosition(i)).getBookingId() == booking) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * getView is called with no convertView, so each call binds a new view to the adapter's
	 * current data; the booking must already be listed, since a -1 position is not a valid row.
	 */
	private static BookingTicketView ticket(Activity mine, long booking) {
		ListView list = mine.findViewById(R.id.bookings_list);
		return (BookingTicketView) list.getAdapter().getView(position(mine, booking), null, list);
	}

	private static String text(BookingTicketView ticket, int id) {
		return ((TextView) ticket.findViewById(id)).getText().toString();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	/**
	 * Builds a one-hour Booking with no backend call; for example, end = now + 10 * MIN gives a
	 * start 50 minutes in the past. Only the id and the dates are set, which is all the warning
	 * code is given here.
	 */
	private static Booking local(long id, long end) {
		Booking b = new Booking();
		b.id = id;
		b.start_date = new Date(end - 60 * MIN);
		b.end_date = new Date(end);
		return b;
	}

	@Test
	public void ticketsRefreshExtendRouteAndOfferAutoServices() {
		// Starts 10 minutes from now for 60 minutes, which is inside the fifteen-minute lead
		// before the start, so the hour extension is enabled on its ticket.
		Booking soon = booked(4, System.currentTimeMillis() + 10 * MIN, 60);
		Activity mine = myBookings(soon.id);
		BookingTicketView ticket = ticket(mine, soon.id);
		assertEquals("P-" + soon.id, text(ticket, R.id.ticket_nr));
		assertEquals(DateFormats.BOOKING_DATE.format(soon.end_date), text(ticket, R.id.endtime));

		// Starts 100 hours ahead and is created after the screen has loaded, so it appears only
		// after the pull-to-refresh reloads the list.
		Booking later = booked(1, System.currentTimeMillis() + 100 * 60 * MIN, 60);
		assertEquals(-1, position(mine, later.id));
		((PullToRefreshListView) mine.findViewById(R.id.bookings_list)).onRefresh();
		Driver.waitUntil(() -> position(mine, later.id) >= 0);

		// Extending asks for confirmation first; after the positive button, the test waits for the
		// extended toast and then for the ticket to show an end one hour later than booked.
		ticket.findViewById(R.id.extend_for_one_hour).performClick();
		Driver.idle();
		Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.waitUntil(() -> mine.getString(R.string.hint_parkinglot_extended).equals(ShadowToast.getTextOfLatestToast()));
		// The end time is read from a newly built ticket, because the view fetched earlier stays
		// bound to the booking as it was before the extension.
		Driver.waitUntil(() -> text(ticket(mine, soon.id), R.id.endtime)
				.equals(DateFormats.BOOKING_DATE.format(new Date(soon.end_date.getTime() + 60 * MIN))));

		// The route button fires an ACTION_VIEW intent whose data names the lot's coordinates as
		// the daddr destination.
		ticket.findViewById(R.id.route_button).performClick();
		Intent route = shadowOf(mine).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertTrue(route.getDataString().contains("daddr=" + soon.latitude + "," + soon.longitude));

		// The auto-services button is checked on the later booking and must launch the
		// auto-service list.
		ticket(mine, later.id).findViewById(R.id.ticket_autoservices_book_button).performClick();
		assertEquals(AutoServiceListActivity_.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedOutOpensOneLoginScreen() {
		// Calling Driver.fresh again drops the login made in the setup, so the screen opens logged
		// out; the null check on the second started Activity proves exactly one login screen is
		// launched.
		Driver.fresh();
		Activity mine = Driver.start(new Intent(host, ViewMyBookings_.class).putExtra("scroll_to_top", false));
		assertEquals(LoginActivity_.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(mine).getNextStartedActivity());
	}

	@Test
	public void failedRefreshEndsTheSpinner() {
		Booking soon = booked(4, System.currentTimeMillis() + 10 * MIN, 60);
		Activity mine = myBookings(soon.id);
		// Logging out at the backend makes the refresh request fail; the test passes only if the
		// list also leaves its refreshing state on that failure.
		CompletableFuture.runAsync(() -> ParkitBackend.logout(null)).join();
		PullToRefreshListView list = mine.findViewById(R.id.bookings_list);
		list.onRefresh();
		Driver.waitUntil(() -> !list.isRefreshing());
	}

	@Test
	public void loadedBookingReachesTheTimeCacheAndWarnsFifteenMinutesBeforeItsEnd() {
		// It started 5 minutes ago and runs for 25, so it ends 20 minutes from now and its warning
		// is due 15 minutes before that, 5 minutes from now: none after 4 minutes, one after 6.
		Booking running = booked(4, System.currentTimeMillis() - 5 * MIN, 25);
		myBookings(running.id);
		// Loading the list must register the booking both in the time cache for lot 4 and in
		// Booking.all.
		assertTrue(BookingTimeCache.there_is_an_active_booking_of(4L));
		assertTrue(Booking.all().contains(running));
		Driver.pass(4 * MIN);
		// Notifications are looked up with the booking id as tag and 1 as id.
		assertNull(notifications().getNotification("" + running.id, 1));
		Driver.pass(2 * MIN);
		assertNotNull(notifications().getNotification("" + running.id, 1));
	}

	@Test
	public void eachWarningOpensMyBookingsWithItsOwnBookingWhichTakesItAway() {
		// Both bookings end 10 minutes ahead, already inside the fifteen-minute window, so both
		// warnings are expected right after Driver.pass(1).
		BookingNotifications.enqueue_booking_expiry_warning(local(999001, System.currentTimeMillis() + 10 * MIN));
		BookingNotifications.enqueue_booking_expiry_warning(local(999002, System.currentTimeMillis() + 10 * MIN));
		Driver.pass(1);
		// The notification's PendingIntent is unwrapped to its saved Intent, which must target the
		// bookings screen with that booking's id; opening it must cancel only that booking's
		// warning.
		Intent opens = shadowOf(notifications().getNotification("999001", 1).contentIntent).getSavedIntent();
		assertEquals(ViewMyBookings_.class.getName(), opens.getComponent().getClassName());
		assertEquals(999001L, opens.getLongExtra("booking_id", 0));
		Driver.start(opens);
		assertNull(notifications().getNotification("999001", 1));
		assertNotNull(notifications().getNotification("999002", 1));
	}

	@Test
	public void warningComesFifteenMinutesBeforeTheEndAtOnceWhenLessIsLeftNeverWhenEnded() {
		long now = System.currentTimeMillis();
		// These end 20, 10 and -1 minutes from now. The first warns 5 minutes later, the second at
		// once because less than 15 minutes are left, and the third never because it has ended.
		// That gives one notification after 1 ms, still one after 4 minutes, and two after 6.
		BookingNotifications.enqueue_booking_expiry_warning(local(999101, now + 20 * MIN));
		BookingNotifications.enqueue_booking_expiry_warning(local(999102, now + 10 * MIN));
		BookingNotifications.enqueue_booking_expiry_warning(local(999103, now - MIN));
		Driver.pass(1);
		assertEquals(1, notifications().size());
		assertNotNull(notifications().getNotification("999102", 1));
		Driver.pass(4 * MIN);
		assertEquals(1, notifications().size());
		Driver.pass(2 * MIN);
		assertNotNull(notifications().getNotification("999101", 1));
		assertEquals(2, notifications().size());
	}

	/**
	 * Binds a ticket directly to a hand-built one-hour BookingResponse starting start_in_min
	 * minutes from now, with a 2.50 CHF rate and a day rate only when day_rate is set, so the
	 * enable rules can be checked without the backend.
	 */
	private static BookingTicketView bound(Activity mine, long start_in_min, boolean day_rate) {
		long now = System.currentTimeMillis();
		Price total = new Price(2.5f, "CHF");
		Rate rate = new Rate(total);
		BookingTicketView ticket = BookingTicketView_.build(mine);
		ticket.bind(new BookingResponse(new ParkingLotBookingResponse(999L, new Date(now + start_in_min * MIN),
				new Date(now + (start_in_min + 60) * MIN), "Bern", "46.9", "7.4", "BE 1", "1", null, "Weg 1", "3000",
				null, 999L, 100, total, rate, day_rate ? rate : null, false, "P-999"), null));
		return ticket;
	}

	@Test
	public void extendingIsAllowedFromFifteenMinutesBeforeTheStartUntilTheEnd() {
		Activity mine = Driver.start(new Intent(host, ViewMyBookings_.class).putExtra("scroll_to_top", false));
		// Start in 10 minutes: inside the lead, so the day extension is enabled. Started 30
		// minutes ago: the hour extension is enabled, but the day extension is not, since there is
		// no day rate. Start in 20 minutes: too early. Started 61 minutes ago on a 60-minute
		// booking: ended a minute ago, so no extension and the route button is gone.
		assertTrue(bound(mine, 10, true).findViewById(R.id.extend_for_one_day).isEnabled());
		BookingTicketView running = bound(mine, -30, false);
		assertTrue(running.findViewById(R.id.extend_for_one_hour).isEnabled());
		assertFalse("no day rate", running.findViewById(R.id.extend_for_one_day).isEnabled());
		assertFalse(bound(mine, 20, true).findViewById(R.id.extend_for_one_hour).isEnabled());
		BookingTicketView ended = bound(mine, -61, true);
		assertFalse(ended.findViewById(R.id.extend_for_one_hour).isEnabled());
		assertEquals(View.GONE, ended.findViewById(R.id.route_button).getVisibility());
	}
}
