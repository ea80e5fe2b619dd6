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
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ch.datatrans.payment.PaymentGateway;
import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Driver;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.entities.User;
import ch.sbb.prail.login.LoginActivity_;
import ch.sbb.prail.widgets.time.DatePickerHelper;

/** Lot detail, booking time, book and card entry, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	/**
	 * Milliseconds in an hour. Start times are made by adding whole multiples of it to
	 * DatePickerHelper.now_rounded_to(15).
	 */
	static final long HOUR = 3600000L;

	/**
	 * A plain activity built for each test. It only serves as the screen the detail is started
	 * from, so Driver.next can follow it.
	 */
	private Activity host;

	@Before
	public void logIn() {
		Driver.fresh();
		Driver.logIn();
		// Built after logIn, so the host exists once a user is stored.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void unpaid() {
		// paid is static and lives as long as the JVM. Without this reset, one test's accepted
		// card would carry over into the next test.
		PaymentGateway.paid = false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Gives the user a card for this session only: the backend is not asked to keep it. */
	static void giveCard() {
		// Must run after logIn, since it edits and saves the current user.
		User user = Preferences.current_user();
		user.payone_pseudo_pan = "alias-1";
		user.payone_truncated_card_pan = "411111xxxxxx1111";
		user.ccExpiryMonth = "12";
		user.ccExpiryYear = "2030";
		Preferences.save(user);
		Preferences.set_save_credit_card_information(false);
	}

	private Activity detail(long lot) {
		ViewParkinglot.start_for(host, lot);
		// start_for starts the detail from host, and Driver.next picks up that start.
		return shown(Driver.next(host));
	}

	static Activity shown(Activity detail) {
		// Finishing counts as done too, because a detail for a fully booked time closes itself
		// without showing a price.
		Driver.waitUntil(() -> text(detail, R.id.calculated_price).length() > 0 || detail.isFinishing());
		return detail;
	}

	/** The detail a deep link opens for the lot and time. */
	static Activity link(long lot, long start, int minutes, String token) {
		// The token is appended as given, so it must be empty or begin with "&token=".
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("parkit://book?station_id=" + lot + "&start="
				+ DateFormats.to_server_date_format(start) + "&duration_in_minutes=" + minutes + token));
		// resolveActivity finds the activity whose intent filter takes this link. Driver.start
		// needs that explicit component, since it loads the class by name.
		link.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0)
				.activityInfo.getComponentName());
		return shown(Driver.start(link));
	}

	/** Book for the lot and time, opened from the lot's detail. */
	static Activity book(long lot, long start, int minutes) {
		Activity detail = link(lot, start, minutes, "");
		detail.findViewById(R.id.book).performClick();
		// Clicking book on the detail starts the Book screen, and Driver.next returns it.
		return Driver.next(detail);
	}

	private void confirm(Activity book) {
		book.findViewById(R.id.book).performClick();
		Driver.idle();
		// Clicking book first shows the confirmation dialog. Its positive button sends the
		// booking.
		assertEquals(book.getString(R.string.alert_message_book_parkinglot), Driver.dialogMessage());
		Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Driver.idle();
	}

	@Test
	public void detailShowsLotImagesMapAndBackendPriceAndOpensTheRoute() {
		Activity detail = detail(4);
		assertEquals("Wankdorf", text(detail, R.id.name));
		assertEquals("CHF 2.50", text(detail, R.id.calculated_price));
		assertEquals("CHF 2.50", text(detail, R.id.hour_price));
		assertEquals("file:///android_asset/booking_detail_map.html",
				shadowOf((WebView) detail.findViewById(R.id.map)).getLastLoadedUrl());
		ImageView image = detail.findViewById(R.id.parking_lot_image);
		// Each poll lets another 100 ms of main-thread time pass, so the image loader's delayed
		// work runs. The loaded image is recognised by its drawable's class name.
		Driver.waitUntil(() -> {
			Driver.pass(100);
			return image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
		});

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.95);
		here.setLongitude(7.44);
		LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The GPS provider is enabled with a known last location, so opening the route starts an
		// ACTION_VIEW intent.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		detail.findViewById(R.id.open_route_to_pl).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void deepLinkOpensTheDetailForItsTimeAndBooksWithItsToken() {
		// Starts 50 hours ahead, clear of the other tests' times on lot 4.
		long start = DatePickerHelper.now_rounded_to(15) + 50 * HOUR;
		Activity detail = link(4, start, 120, "&token=tzt-7");
		assertEquals(DateFormats.BOOKING_DATE.format(new Date(start)), text(detail, R.id.start_time));
		// 120 minutes give CHF 5.00, twice the CHF 2.50 hour price seen on lot 4's detail.
		assertEquals("CHF 5.00", text(detail, R.id.calculated_price));

		detail.findViewById(R.id.book).performClick();
		Intent book = shadowOf(detail).getNextStartedActivity();
		assertEquals(Book_.class.getName(), book.getComponent().getClassName());
		assertEquals("tzt-7", book.getStringExtra("token"));
		assertEquals(120, book.getIntExtra("duration_in_minutes", 0));
		// The price travels as a plain number string, without the currency.
		assertEquals("5.00", book.getStringExtra("price"));
	}

	@Test
	public void fullyBookedTimeShowsTheServersMessageAndClosesTheDetail() {
		long start = DatePickerHelper.now_rounded_to(15) + 90 * HOUR;
		// MyBookingsTest.booked reserves lot 2 for 60 minutes at start. The link asks for 60
		// minutes from half an hour later, which overlaps the reservation by 30 minutes.
		MyBookingsTest.booked(2, start, 60);
		Activity detail = link(2, start + HOUR / 2, 60, "");
		assertTrue(detail.isFinishing());
		// The server's message reaches the user as a toast, and the detail closes.
		assertEquals("The parking lot is fully booked at this time", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chosenTimeIsCheckedAndGoesBackToTheDetail() {
		Activity detail = detail(3);
		detail.findViewById(R.id.choose_time).performClick();
		// Peeks at the request before Driver.next takes it off the queue, because receiveResult
		// later needs that same intent.
		Intent asked = shadowOf(detail).peekNextStartedActivityForResult().intent;
		Activity select = Driver.next(detail);
		select.findViewById(R.id.change_enddate).performClick();
		Driver.idle();
		kankan.wheel.widget.WheelView days = select.findViewById(R.id.day_wheel);
		// Moves the end date one day on. The result's 25 * 60 = 1500 minutes means the end was 60
		// minutes after the start before the move.
		days.setCurrentItem(days.getCurrentItem() + 1, true);
		Driver.idle();
		select.findViewById(R.id.ok).performClick();
		Driver.waitUntil(select::isFinishing);
		Intent result = shadowOf(select).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(25 * 60, result.getIntExtra("duration_in_minutes", 0));

		// Hands the time back by hand. The detail then asks the backend again, and CHF 22.80 is
		// the price lot 3 gets for 25 hours.
		shadowOf(detail).receiveResult(asked, Activity.RESULT_OK, result);
		Driver.idle();
		assertEquals("CHF 22.80", text(detail, R.id.calculated_price));
		assertEquals(DateFormats.BOOKING_DATE.format(new Date(result.getLongExtra("starttime_in_ms", 0) + 25 * HOUR)),
				text(detail, R.id.end_time));
	}

	@Test
	public void unknownLotSaysSoAndOffersNoTime() {
		// Lot 999 is not known to the backend, so the detail shows the no-lot toast.
		ViewParkinglot.start_for(host, 999L);
		Activity detail = Driver.next(host);
		Driver.waitUntil(() -> detail.getString(R.string.android_filter_no_pl_found).equals(ShadowToast.getTextOfLatestToast()));
		// Without a lot, choose_time starts no screen.
		detail.findViewById(R.id.choose_time).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void loggedOutBookAndCardEntryOpenOneLoginScreenEach() {
		// Clears the preferences that the @Before login filled, so the screens below find no user.
		Driver.fresh();
		Activity card = Driver.start(new Intent(host, EnterCreditCard_.class).putExtra("booking_direct", false));
		assertEquals(LoginActivity_.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(card).getNextStartedActivity());
		Activity book = Driver.start(new Intent(host, Book_.class));
		assertEquals(LoginActivity_.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(book).getNextStartedActivity());
	}

	@Test
	public void incompleteCardThenBackReturnsCancelled() {
		Activity card = Driver.start(new Intent(host, EnterCreditCard_.class).putExtra("booking_direct", true));
		// Types only the card number, so the save check fails and shows the card hint.
		Driver.type(card, R.id.ccnr, "4111111111111111");
		card.findViewById(R.id.save).performClick();
		Driver.idle();
		assertEquals(card.getString(R.string.hint_check_cc_infos), Driver.dialogMessage());
		// Leaving by back after the failed check reports RESULT_CANCELED to the caller.
		card.onBackPressed();
		assertTrue(card.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
	}

	@Test
	public void missingPlateShowsTheHintAndMissingCardOpensCardEntry() {
		// No card is given in this test, so once the plate check passes, book goes to card entry
		// instead of the confirmation.
		Activity book = book(4, DatePickerHelper.now_rounded_to(15) + 60 * HOUR, 60);
		Driver.type(book, R.id.license_plate, "");
		book.findViewById(R.id.book).performClick();
		Driver.idle();
		assertEquals(book.getString(R.string.hint_check_licenseplate), Driver.dialogMessage());

		Driver.type(book, R.id.license_plate, "BE 123456");
		book.findViewById(R.id.book).performClick();
		Intent card = shadowOf(book).getNextStartedActivity();
		assertEquals(EnterCreditCard_.class.getName(), card.getComponent().getClassName());
	}

	@Test
	public void confirmedBookingIsStoredWarnedOfAndShownInMyBookings() {
		// With a card stored, confirming books straight away.
		giveCard();
		Activity book = book(4, DatePickerHelper.now_rounded_to(15), 60);
		confirm(book);
		Driver.waitUntil(book::isFinishing);
		assertEquals(book.getString(R.string.hint_message_booking_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(1, Booking.all().size());
		Booking stored = Booking.all().get(0);
		assertEquals(Long.valueOf(4), stored.parking_lot_id);
		// A successful booking also fills the booking time cache for lot 4.
		assertNotNull(BookingTimeCache.chached_booking_times.get(4L));
		assertEquals(ViewMyBookings_.class, Driver.next(book).getClass());
		// Lets 61 minutes of main-thread time pass, so the scheduled reminder runs. It is then
		// looked up by the stored booking's id as the tag and 1 as the notification id.
		Driver.pass(61 * 60000L);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getNotification("" + stored.id, 1));
	}

	@Test
	public void fullLotGivesTheFailureTextAndTheMap() {
		giveCard();
		long start = DatePickerHelper.now_rounded_to(15) + 70 * HOUR;
		// Two Book screens for the same hour on lot 2, both opened before either booking is sent.
		Activity first = book(2, start, 60);
		Activity second = book(2, start, 60);
		confirm(first);
		Driver.waitUntil(first::isFinishing);
		// The card is given again before the second confirm.
		giveCard();
		confirm(second);
		// The second booking fails. Book stays open, reports RESULT_CANCELED and starts the map.
		Driver.waitUntil(() -> second.getString(R.string.hint_parkinglot_not_available).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
		assertEquals(ch.sbb.prail.parkinglot.map.ViewAsMap_.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardIsRefusedUnpaidAndWhenPaidItsAliasGoesBackToBook() {
		Activity book = book(4, DatePickerHelper.now_rounded_to(15) + 80 * HOUR, 60);
		// No card is stored, so book starts card entry. The request is peeked first for the later
		// receiveResult.
		book.findViewById(R.id.book).performClick();
		Intent asked = shadowOf(book).peekNextStartedActivityForResult().intent;
		Activity card = Driver.next(book);
		Driver.type(card, R.id.ccnr, "4111111111111111");
		Driver.type(card, R.id.expiry_month, "12");
		Driver.type(card, R.id.expiry_year, "30");
		Driver.type(card, R.id.ccv, "123");
		card.findViewById(R.id.save).performClick();
		// With paid false, the card is refused, a dialog says so and card entry stays open.
		Driver.waitUntil(() -> "The card was refused.".equals(Driver.dialogMessage()));
		assertFalse(card.isFinishing());

		// After paid is set, the same save succeeds. The card's details are stored on the user,
		// and the result carries the user's pseudo PAN as creditcard_string.
		PaymentGateway.paid = true;
		card.findViewById(R.id.save).performClick();
		Driver.waitUntil(card::isFinishing);
		User user = Preferences.current_user();
		assertEquals("411111xxxxxx1111", user.payone_truncated_card_pan);
		assertEquals("12", user.ccExpiryMonth);
		assertEquals("2030", user.ccExpiryYear);
		Intent result = shadowOf(card).getResultIntent();
		assertEquals(user.payone_pseudo_pan, result.getStringExtra("creditcard_string"));

		// Once the card result is delivered, Book shows the truncated card number and asks for
		// confirmation right away.
		shadowOf(book).receiveResult(asked, Activity.RESULT_OK, result);
		Driver.idle();
		assertEquals("411111xxxxxx1111", text(book, R.id.creditcard));
		assertEquals(book.getString(R.string.alert_message_book_parkinglot), Driver.dialogMessage());
	}
}
