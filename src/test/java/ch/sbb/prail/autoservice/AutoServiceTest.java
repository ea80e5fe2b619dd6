/*
 * Tests the auto-service screens against the local BackendServer: the day's service list with its
 * checkbox rules and date picker, the detail screen that returns a chosen service, the booking
 * form's checks, and paying by card through to my bookings. The list helper starts the list for a
 * booking id and a day, then waits until the recycler has an adapter. The recycler helper lays the
 * list out at a fixed size so that rows exist as view holders, and tick clicks a row's checkbox.
 * The form helper logs in and walks from the list through the mode dialog to the form.
 * PaymentGateway.paid is static and is reset in a finally block, so later tests see cards refused
 * again.
 */
package ch.sbb.prail.autoservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backendstub.BackendServer;
import ch.datatrans.payment.PaymentGateway;
import ch.sbb.prail.Driver;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.model.AutoService;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.EnterCreditCard_;
import ch.sbb.prail.bookings.ViewMyBookings_;
import ch.sbb.prail.login.LoginActivity_;
import ch.sbb.prail.widgets.DateTimeButton;

@RunWith(RobolectricTestRunner.class)
public class AutoServiceTest {

	@Before
	public void setUp() {
		// Clears the preferences before each test, so each test starts logged out with the startup
		// dialog marked as already seen.
		Driver.fresh();
	}

	/** The n-th day from tomorrow on that is a working day for the replacement server (no weekend, no holiday). */
	private static LocalDate workingDay(int n) throws IOException {
		// Reads the seed file that sits next to BackendServer as one string. A day counts as a
		// holiday when its ISO text, in double quotes, appears anywhere in that string.
		String seed = new String(BackendServer.class.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8);
		// Counts from today in the Europe/Zurich zone. The loop adds a day before it tests one, so
		// today itself is never returned when n is above 0.
		LocalDate day = LocalDate.now(ZoneId.of("Europe/Zurich"));
		while (n > 0) {
			day = day.plusDays(1);
			// getValue is 6 for Saturday and 7 for Sunday, and those days count 0. For example, on
			// a Thursday with no holidays, n = 1 gives Friday and n = 2 skips the weekend and
			// gives Monday.
			n -= day.getDayOfWeek().getValue() > 5 || seed.contains("\"" + day + "\"") ? 0 : 1;
		}
		// With n of 0 or less the loop never runs, and today is returned.
		return day;
	}

	private static Date noon(LocalDate day) {
		// Midday keeps the Date well inside the calendar day, so formatting it in the default zone
		// shows the same day.
		return Date.from(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
	}

	/** Opens the list for the day and waits until its services are laid out as rows. */
	private static Activity list(long bookingId, LocalDate day) {
		// The tests pass 0 where no booking is meant and 7 where one is. With 7, the book button
		// skips the mode dialog.
		Activity list = Driver.start(new Intent(RuntimeEnvironment.getApplication(), AutoServiceListActivity_.class)
				.putExtra(AutoServiceListActivity.BUNDLE_BOOKING_ID, bookingId)
				.putExtra(AutoServiceListActivity.BUNDLE_DAY_DATE, noon(day)));
		// waitUntil keeps running the main thread, so the result of background loading can be
		// posted. The adapter being set is the sign that the rows can be read.
		Driver.waitUntil(() -> recycler(list).getAdapter() != null);
		return list;
	}

	private static RecyclerView recycler(Activity list) {
		RecyclerView recycler = list.findViewById(R.id.autoservice_recyclerView);
		// The recycler is measured and laid out at 1080 x 4000 px on every call, so view holders
		// exist for the positions read, up to 3, and reflect the latest adapter changes.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 4000);
		return recycler;
	}

	private static <T extends View> T row(Activity list, int position, int id) {
		// Fails with a NullPointerException when the position has no view holder.
		return recycler(list).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tick(Activity list, int position) {
		// The checkbox is clicked rather than set, so the row's own click handling runs. idle then
		// applies whatever that handling posted.
		row(list, position, R.id.autoservice_selection_item_checkbox).performClick();
		Driver.idle();
	}

	private static void clickInDialog(Activity activity, String tag, int id) {
		// The fragment is looked up by its tag. A wrong tag leaves dialog null and fails the next
		// line.
		DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
		dialog.getDialog().findViewById(id).performClick();
		Driver.idle();
	}

	@Test
	public void listShowsTheDaysServicesPicksAnotherDayAndBooksThroughTheModeDialog() throws IOException {
		// A working day, so the list offers services instead of the weekend message.
		LocalDate day = workingDay(1);
		Activity list = list(0, day);
		assertEquals("Verf\u00fcgbare Services", text(list, R.id.autoservice_message));
		// The date button shows the day as two-digit day, two-digit month and four-digit year,
		// separated by dots.
		assertEquals(String.format("%1$td.%1$tm.%1$tY", noon(day)), text(list, R.id.autoservice_container_date_button));
		assertEquals("Aussenw\u00e4sche", ((TextView) row(list, 0, R.id.autoservice_selection_item_title)).getText().toString());
		assertEquals("CHF 0.25", ((TextView) row(list, 0, R.id.autoservice_selection_item_price)).getText().toString());
		assertEquals("Anmeldung mind. 2 Arbeitstage vorher", ((TextView) row(list, 3, R.id.autoservice_selection_item_subtitle)).getText().toString());

		// Ticks one service and asks to book, which opens the mode dialog under the tag "tag".
		tick(list, 0);
		list.findViewById(R.id.autoservice_button_book).performClick();
		Driver.idle();
		// Choosing the mode with a parking lot starts the form with include_parkinglot true and
		// the one ticked service.
		clickInDialog(list, "tag", R.id.book_with_parkinglot);
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(AutoServiceBookActivity_.class.getName(), form.getComponent().getClassName());
		assertTrue(form.getBooleanExtra("include_parkinglot", false));
		assertEquals(1, ((List<?>) form.getSerializableExtra("services")).size());

		// day is Monday to Friday, and the week starts on Monday, so this is the Saturday after it
		// in the same week.
		LocalDate saturday = day.with(DayOfWeek.SATURDAY);
		list.findViewById(R.id.autoservice_container_date_button).performClick();
		Driver.idle();
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) list).getSupportFragmentManager()
				.findFragmentByTag("Button Date Picker")).getDialog();
		// DatePickerDialog counts months from 0, hence the minus 1.
		picker.updateDate(saturday.getYear(), saturday.getMonthValue() - 1, saturday.getDayOfMonth());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Picking the Saturday reloads the list. On the weekend message, both the row checkbox and
		// the book button are disabled.
		Driver.waitUntil(() -> "Services sind nur an Werktagen verf\u00fcgbar!".equals(text(list, R.id.autoservice_message)));
		assertFalse(row(list, 0, R.id.autoservice_selection_item_checkbox).isEnabled());
		assertFalse(list.findViewById(R.id.autoservice_button_book).isEnabled());

		list.findViewById(R.id.left_button_image).performClick();
		// The left header button finishes the list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aPastBookingDayShowsTheDayLoadedToday() {
		// A booking day three days back is not shown. The date button shows today instead.
		Activity list = list(7, LocalDate.now().minusDays(3));
		assertEquals(String.format("%1$td.%1$tm.%1$tY", new Date()), text(list, R.id.autoservice_container_date_button));
	}

	@Test
	public void groupServiceNeedsABasicOneAndABookingIdGoesStraightToTheForm() throws IOException {
		Activity list = list(7, workingDay(1));
		// Row 2 is the group service. It stays disabled, with the combination hint as its
		// subtitle, until a basic service is ticked.
		CheckBox group = row(list, 2, R.id.autoservice_selection_item_checkbox);
		assertFalse(group.isEnabled());
		assertEquals("Nur in Kombination mit anderen Services buchbar", ((TextView) row(list, 2, R.id.autoservice_selection_item_subtitle)).getText().toString());
		assertFalse(list.findViewById(R.id.autoservice_button_book).isEnabled());

		// Ticking row 0 enables row 2, and its subtitle changes to the service's own text.
		tick(list, 0);
		assertTrue(row(list, 2, R.id.autoservice_selection_item_checkbox).isEnabled());
		assertEquals("New wipers", ((TextView) row(list, 2, R.id.autoservice_selection_item_subtitle)).getText().toString());
		tick(list, 2);
		// Unticking row 0 leaves only the group service ticked, which is not enough to book.
		tick(list, 0);
		assertFalse(list.findViewById(R.id.autoservice_button_book).isEnabled());

		// With rows 0 and 2 ticked and booking id 7, book starts the form directly, carrying
		// booking_id 7 and 2 services.
		tick(list, 0);
		list.findViewById(R.id.autoservice_button_book).performClick();
		Intent form = shadowOf(list).getNextStartedActivity();
		assertEquals(AutoServiceBookActivity_.class.getName(), form.getComponent().getClassName());
		assertEquals(7L, form.getLongExtra("booking_id", 0));
		assertEquals(2, ((List<?>) form.getSerializableExtra("services")).size());
	}

	@Test
	public void aServiceWithoutPriceAndSubtitleShowsNoPrice() throws IOException {
		// Casts to AutoServiceListActivity to call fill directly, which replaces the loaded
		// services with a hand-built one.
		AutoServiceListActivity list = (AutoServiceListActivity) list(0, workingDay(1));
		AutoService free = new AutoService(new ArrayList<AutoService.Service>(), true, null);
		// Service is an inner class, so creating it needs the enclosing AutoService instance free.
		free.services.add(free.new Service(9, "Tanken", "Voll tanken.", "Tanken", 0, false, true, 0, "tanken"));
		list.fill(free, noon(workingDay(1)));
		// The only row of the filled list hides its price view.
		assertEquals(View.GONE, row(list, 0, R.id.autoservice_selection_item_price).getVisibility());
	}

	@Test
	public void detailReturnsTheChosenServiceIntoTheSelection() throws IOException {
		Activity list = list(0, workingDay(1));
		row(list, 1, R.id.autoservice_selection_item_detail).performClick();
		// This start intent is kept, because receiveResult must be given the same intent to match
		// the request.
		Intent toDetail = shadowOf(list).getNextStartedActivity();
		Activity detail = Driver.start(toDetail);
		assertEquals("Innenreinigung", text(detail, R.id.autoservice_detail_title));
		assertEquals("CHF 0.45", text(detail, R.id.autoservice_detail_price));

		// Booking from the detail finishes it with a result.
		detail.findViewById(R.id.autoservice_detail_book).performClick();
		assertTrue(detail.isFinishing());
		// Robolectric does not deliver results on its own. The detail's result code and intent are
		// handed to the list here, and then the list ticks row 1 and enables book.
		shadowOf(list).receiveResult(toDetail, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		Driver.idle();
		assertTrue(((CheckBox) row(list, 1, R.id.autoservice_selection_item_checkbox)).isChecked());
		assertTrue(list.findViewById(R.id.autoservice_button_book).isEnabled());
	}

	@Test
	public void loggedOutFormOpensOneLoginScreen() throws IOException {
		ArrayList<AutoService.Service> services = new ArrayList<>();
		AutoService one = new AutoService(services, true, null);
		services.add(one.new Service(9, "Tanken", "Voll tanken.", "Tanken", 500, false, true, 0, "tanken"));
		// Starts the form while logged out with a hand-made one-service list and no booking id.
		Activity form = Driver.start(new Intent(RuntimeEnvironment.getApplication(), AutoServiceBookActivity_.class)
				.putExtra("services", services).putExtra("service_date", noon(workingDay(1)))
				.putExtra("booking_id", 0L).putExtra("include_parkinglot", false));
		// The form asks for login once. The empty queue afterwards rules out a second login
		// screen.
		assertEquals(LoginActivity_.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** Logs in and opens the booking form for the first service on the day, without a parking lot. */
	private static Activity form(LocalDate day) {
		// logIn has to come first, or the form would send the user to login as the previous test
		// shows.
		Driver.logIn();
		Activity list = list(0, day);
		tick(list, 0);
		list.findViewById(R.id.autoservice_button_book).performClick();
		Driver.idle();
		// Choosing the mode without a parking lot starts the form, and Driver.next follows it.
		clickInDialog(list, "tag", R.id.book_without_parkinglot);
		return Driver.next(list);
	}

	@Test
	public void formNeedsPlateModelAndPhoneAndTheCardRowKnowsWhetherAPlateIsThere() throws IOException {
		Activity form = form(workingDay(1));
		// Empties the plate field and checks the terms, so the plate check is the first one to
		// fail.
		Driver.type(form, R.id.autoservice_book_license_plate, "");
		((CheckBox) form.findViewById(R.id.autoservice_book_check_agb)).setChecked(true);
		form.findViewById(R.id.autoservice_book_button_book).performClick();
		Driver.idle();
		assertEquals(form.getString(R.string.hint_check_licenseplate), Driver.dialogMessage());

		form.findViewById(R.id.creditcard_container).performClick();
		// With no plate typed, the card row opens card entry with booking_direct false. Once a
		// plate is typed, the same click sends true.
		assertFalse(shadowOf(form).getNextStartedActivity().getBooleanExtra("booking_direct", true));

		// The checks run in order: plate, then vehicle model, then mobile phone. Each click shows
		// the message for the first field still missing.
		Driver.type(form, R.id.autoservice_book_license_plate, "BE 1");
		form.findViewById(R.id.autoservice_book_button_book).performClick();
		Driver.idle();
		assertEquals("Bitte Fahrzeugmodel ausf\u00fcllen.", Driver.dialogMessage());
		Driver.type(form, R.id.autoservice_book_vehicle_model, "Golf");
		form.findViewById(R.id.autoservice_book_button_book).performClick();
		Driver.idle();
		assertEquals("Bitte Mobiltelefon eintragen.", Driver.dialogMessage());

		form.findViewById(R.id.creditcard_container).performClick();
		assertTrue(shadowOf(form).getNextStartedActivity().getBooleanExtra("booking_direct", false));
	}

	@Test
	public void bookingWithCardAndAgbSavesTheBookingAndOpensMyBookings() throws IOException {
		// Model and phone are filled and the plate is left as the form shows it. Book stays
		// disabled until the terms are checked.
		Activity form = form(workingDay(2));
		Driver.type(form, R.id.autoservice_book_vehicle_model, "Golf");
		Driver.type(form, R.id.autoservice_book_phone_number, "079 123 45 67");
		assertFalse(form.findViewById(R.id.autoservice_book_button_book).isEnabled());

		Spanned agbLabel = (Spanned) ((TextView) form.findViewById(R.id.autoservice_book_text_agb)).getText();
		// Calls the label's first ClickableSpan directly, which opens the terms dialog under the
		// tag auto_service_dialog_agb.
		agbLabel.getSpans(0, agbLabel.length(), ClickableSpan.class)[0].onClick(form.findViewById(R.id.autoservice_book_text_agb));
		Driver.idle();
		DialogFragment agb = (DialogFragment) ((FragmentActivity) form).getSupportFragmentManager().findFragmentByTag("auto_service_dialog_agb");
		assertTrue(((TextView) agb.getDialog().findViewById(R.id.agb)).getText().toString().startsWith("Allgemeine Gesch\u00e4ftsbedingungen"));
		agb.dismiss();
		// The terms dialog is dismissed before the terms checkbox is clicked, and only the
		// checkbox enables book.
		form.findViewById(R.id.autoservice_book_check_agb).performClick();
		assertTrue(form.findViewById(R.id.autoservice_book_button_book).isEnabled());

		form.findViewById(R.id.autoservice_book_button_book).performClick();
		// With no card stored, book starts card entry first.
		Intent toCard = shadowOf(form).getNextStartedActivity();
		assertEquals(EnterCreditCard_.class.getName(), toCard.getComponent().getClassName());
		Activity card = Driver.start(toCard);
		// Setting the static paid flag makes card entry accept the card. The finally block clears
		// it even if a step fails.
		PaymentGateway.paid = true;
		try {
			Driver.type(card, R.id.ccnr, "4111111111111111");
			Driver.type(card, R.id.expiry_month, "12");
			Driver.type(card, R.id.expiry_year, "30");
			Driver.type(card, R.id.ccv, "123");
			card.findViewById(R.id.save).performClick();
			Driver.waitUntil(card::isFinishing);
		} finally {
			PaymentGateway.paid = false;
		}
		// Hands the card result back to the form by hand, after which the form asks for final
		// confirmation.
		shadowOf(form).receiveResult(toCard, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		Driver.idle();
		assertEquals("M\u00f6chten Sie verbindlich buchen?", Driver.dialogMessage());

		Driver.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the confirmation, the test waits for the success toast. The form has by then
		// started my bookings.
		Driver.waitUntil(() -> form.getString(R.string.hint_message_booking_ok).equals(ShadowToast.getTextOfLatestToast()));
		Intent next = shadowOf(form).getNextStartedActivity();
		assertEquals(ViewMyBookings_.class.getName(), next.getComponent().getClassName());
		boolean saved = false;
		// No plate was typed in this test, so a stored booking with this plate shows the form used
		// the plate it filled in itself.
		for (Booking booking : Booking.all()) {
			saved |= "BE 123456".equals(booking.license_plate_value);
		}
		assertTrue(saved);
	}

	@Test
	public void aTimeButtonShowsAnAfternoonTimeOnTheTwentyFourHourClock() {
		// A DateTimeButton of the time type, built in code with no attributes. It shows 15:30 as
		// "15:30", not in a 12-hour form.
		DateTimeButton button = new DateTimeButton(RuntimeEnvironment.getApplication(), null);
		button.setType(DateTimeButton.TYPE_TIME);
		button.setDate(Date.from(LocalDate.now().atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant()));
		assertEquals("15:30", button.getText().toString());
	}
}
