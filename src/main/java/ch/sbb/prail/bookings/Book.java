/*
 * Screen that confirms and submits a parking lot booking. The lot, times, duration, price and an
 * optional referral token arrive as intent extras set by start_for. Once the views are ready, init
 * fills the summary from the cached parking lot, the saved licence plate and the saved card.
 * onResume sends unauthenticated users to login first. Tapping book checks for a plate and a card
 * and then asks for confirmation; the positive answer runs perform_booking off the main thread.
 * perform_booking builds a BookingRequest and posts it, and on success stores the booking locally,
 * schedules its expiry warning and closes with RESULT_OK.
 */
package ch.sbb.prail.bookings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DI;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.backend.requests.BookingRequest;
import ch.sbb.prail.entities.User;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.parkinglot.map.ViewAsMap;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

/**
 * <h1>Book</h1>
 */
@EActivity(R.layout.bookings_book)
public class Book extends FragmentActivity implements ConfirmHandler {
    private final static String TAG = L.TAG(Book.class);
    /**
     * Source of the ParkingLot whose name and city are shown; refreshed after a successful
     * booking.
     */
    @Bean
    ParkingLotsCache cache;
    /**
     * Extras injected from the intent built by start_for. duration_in_minutes is unboxed in
     * perform_booking, so it must be present.
     */
    @Extra
    Long parkinglot_id;
    @Extra
    Long starttime;
    @Extra
    Long endtime;
    @Extra
    Integer duration_in_minutes;
    @Extra
    String price;
    /**
     * Referral token sent inside the request. When it is null or empty, a successful booking also
     * opens the user's booking list.
     */
    @Extra
    String token;
    /**
     * Set from the saved card number by set_creditcard. book() treats an empty value as no card
     * chosen and sends the user to card entry.
     */
    @Extra
    String creditcard_string;
    @ViewById
    TextView start_time;
    @ViewById
    TextView end_time;
    @ViewById
    TextView name;
    @ViewById
    TextView city;
    @ViewById
    TextView total_price;
    @ViewById
    ImageView right_button_image;
    @ViewById
    TextView license_plate;
    @ViewById
    TextView title;
    @ViewById
    TextView creditcard;
    /**
     * Looked up in init. When the cache has no entry for parkinglot_id, every view stays unfilled
     * and no progress dialog is created.
     */
    ParkingLot booked_pl;
    /**
     * Created in init and handed to ParkitBackend.book together with the request.
     */
    ProgressDialog book_progress;
    /**
     * Request code for startActivityForResult, so the calling activity can match this screen's
     * result.
     */
    public static final int REQUEST_CODE_BOOK = 12321;

    /**
     * start the book activity
     *
     * @param from
     * @param parkinglot_id
     * @param starttime
     * @param endtime
     * @param price
     */

    public static void start_for(Activity from, Long parkinglot_id, long starttime, long endtime, int duration_in_minutes, String price, String token) {
        // Does nothing without a calling activity. price must not be null; its commas become dots,
        // so "12,50" is passed on as "12.50".
        if (from != null) {
            Intent intent = new Intent(from, Book_.class);
            intent.putExtra("parkinglot_id", parkinglot_id);
            intent.putExtra("starttime", starttime);
            intent.putExtra("endtime", endtime);
            intent.putExtra("duration_in_minutes", duration_in_minutes);
            intent.putExtra("price", price.replace(",", "."));
            intent.putExtra("token", token);
            from.startActivityForResult(intent, REQUEST_CODE_BOOK);
        }
    }

    /**
     * closes modal
     */

    @Click
    void right_button() {
        Events.track("Book_Back");
        Util.finish_modal(this);
    }

    /**
     * handles bookings "button" tap
     */

    @Click
    void book() {
        // Checks run in order: licence plate first, then card. Only when both exist does the
        // confirmation dialog appear, and its positive answer comes back through
        // positive_button_clicked.
        if (S.is_empty(license_plate.getText().toString())) {
            Events.track("Detail_Book_LP_missing");
            license_plate.requestFocus();
            D.notify(this, S.get(R.string.hint_check_licenseplate));
        } else if (S.is_empty(creditcard_string)) {
            Events.track("Detail_Book_CC_missing");
            // The result returns to handle_book_direct, which calls this method again.
            EnterCreditCard.start_for(this, true);
        } else {
            Events.track("Book_Back");
            D.confirm(this, this,R.string.alert_title_book, R.string.alert_message_book_parkinglot);
        }
    }

    @Click
    void creditcard_container() {
        Events.track("Detail_Book_Enter_CC");
        // The flag passed is true only when a licence plate has been typed in.
        EnterCreditCard.start_for(this, S.is_present("" + license_plate.getText()));
    }

    /**
     * returns the credit card number only if it has 16 digits, otherwise null
     */

    private String format_cc(String saved_credit_card_number) {
        // A 16-character number is returned as is; "1234" or null gives null, so set_creditcard
        // then shows an empty field.
        return (saved_credit_card_number == null ? null : (saved_credit_card_number.length() != 16 ?
        null : saved_credit_card_number
        ));
    }

    @OnActivityResult(123)
    void handle_authentication(int resultCode) {
        LoginActivity.handle_authentication_result(this, resultCode);
    }

    @OnActivityResult(EnterCreditCard.ENTER_CREDIT_CARD_BOOK_DIRECT)
    void handle_book_direct(int resultCode, Intent data) {
        // Replaces the intent with the returned data and reloads the card from preferences. It
        // then reruns book(), so the checks and the confirmation dialog follow without a second
        // tap.
        if (resultCode== Activity.RESULT_OK && data != null) {
            setIntent(data);
            set_creditcard();
            book();
        }
    }

    @AfterViews
    void init() {
        // Runs after the views are bound; everything below needs the lot to be in the cache.
        booked_pl = cache.get(parkinglot_id);
        if (booked_pl != null) {
            this.name.setText(booked_pl.name());
            this.city.setText(booked_pl.zip_code + " " + booked_pl.city);
            this.start_time.setText(DateFormats.BOOKING_DATE.format(new Date(starttime)));
            this.end_time.setText(DateFormats.BOOKING_DATE.format(new Date(endtime)));
            this.total_price.setText(S.get(R.string.chf, price));
            license_plate.setText(Preferences.saved_license_plate());
            title.setText(R.string.book_parkinglot_title_book);
            /**
             * show credit card
             */
            set_creditcard();
            // --- show cross
            V.show(right_button_image);
            right_button_image.setImageDrawable(DR.get(R.drawable.icon_cross));
            right_button_image.setPadding((int) DI.get(R.dimen.cross_padding), (int) DI.get(R.dimen.cross_padding), (int) DI.get(R.dimen.cross_padding), (int) DI.get(R.dimen.cross_padding));
            book_progress = D.show_progress(this, null, R.string.android_please_wait, R.string.android_booking_parkinglot, false);
        }
    }

    @Override
    public void positive_button_clicked(DialogInterface dialog) {
        Events.track("Detail_Book_Confirm");
        // perform_booking is annotated @Background, so the network call does not run on the UI
        // thread.
        perform_booking();
    }

    @Override public	void	negative_button_clicked(DialogInterface dialog) {}

    /**
     * handles backwards tap
     */

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // By default this finishes the activity; the tracking and card cleanup below still run
        // afterwards.
        super.onBackPressed();
        Events.track("Book_Back");
        // Delete creadit card informations if user doesn't want them to be saved
        if (!Preferences.save_credit_card_information()) {
            Preferences.clear_saved_creaditcard();
        }
        finish();// close the activity
    }

    /**
     * login, if the user is not authenticated, is triggered by onResume
     *
     * @param bundle
     */

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onResume, which follows, starts the login when needed. Its result comes back under
        // request code 123 and goes to handle_authentication.
    }

    /**
     * handle on resume
     */

    @Override
    public void onResume() {
        super.onResume();
        // The login result returns under request code 123 to handle_authentication. Otherwise the
        // card field is refreshed, picking up a card saved while this screen was paused.
        if (!Preferences.user_authenticated()) {
            startActivityForResult(LoginActivity.create(this), 123);
        } else {
            set_creditcard();
        }
    }

    @Background
    void perform_booking() {
        // Fields come from the extras, the typed licence plate and the stored user's card data.
        // duration_in_minutes is unboxed here, and the currency is fixed to CHF.
        BookingRequest bookingRequest = new BookingRequest();
        bookingRequest.license_plate	=	this.license_plate.getText().toString();
        bookingRequest.parking_lot_id	=	parkinglot_id;
        bookingRequest.start_time	=	DateFormats.to_server_date_format(starttime);

        User current_user = Preferences.current_user();
        bookingRequest.pseudocardpan  =	current_user.payone_pseudo_pan;
        bookingRequest.truncatedcardpan  = current_user.payone_truncated_card_pan;
        bookingRequest.ccExpiryMonth = current_user.ccExpiryMonth;
        bookingRequest.ccExpiryYear = current_user.ccExpiryYear;
        bookingRequest.duration_minutes = duration_in_minutes;
        bookingRequest.user_id = current_user.id;
        bookingRequest.ccInfosSaved = Preferences.save_credit_card_information();
        bookingRequest.client_calculated_price = price;
        bookingRequest.client_currency = "CHF";
        // referral
        BookingRequest.Referral.Tzt tzt = new BookingRequest.Referral.Tzt(token, parkinglot_id, new Date());
        bookingRequest.referrals	=	new BookingRequest.Referral(tzt);
        JsonFacade.Response response = ParkitBackend.book(bookingRequest, book_progress);
        // The reply is checked at two levels: first the HTTP call, then the booking status in its
        // body.
        if (response.is_successful()) {
            Booking booking = response.content(Booking.class);
            // A reply can succeed at the HTTP level and still report a failed booking through its
            // status code, which the else branch handles.
            if (booking.was_successfully_created()) {
                Events.track("Booking_Success");
                /**
                 * show toast
                 */
                T.toast_short(R.string.hint_message_booking_ok);
                /**
                 * persist locally
                 */
                boolean persisted = booking.save_or_update();
                // save_or_update replaces any stored booking with the same id; its boolean is only
                // logged.
                BookingTimeCache.add(booking);
                cache.refresh_parkinglots(0);
                /**
                 * for debugging
                 */
                Log.d(TAG, "Booking " + booking.id + " persisted: " + persisted);
                /**
                 * set notification
                 */
                BookingNotifications.enqueue_booking_expiry_warning(booking);
                /**
                 * show own bookings when no token was given
                 */
                if (token == null || token.equals(""))  ViewMyBookings.start_for(this, true);
                /**
                 * set result code
                 */
                setResult(Activity.RESULT_OK);
                // Delete CC informations from SharedPreferences if user doesn't want to save its information
                if (!Preferences.save_credit_card_information()) {
                    Preferences.clear_saved_creaditcard();
                }
                // Finishing here returns RESULT_OK to the activity that called start_for.
                finish();// close the activity
            } else {
                // Shows the text from Booking.status_message and opens the map. The failure is
                // then recorded under an event category chosen by the status.
                T.toast_short(Booking.status_message(booking.status));
                ViewAsMap.start_for(this);
                setResult(Activity.RESULT_CANCELED);// set result to cancelled
                booking.track_failure();
            }
        } else {
            /**
             * other error by calling backend like 422, 404 etc
             */
            T.toast_short(response.status_message);
            // HTTP-level errors keep the screen open with no result set, so the user can confirm
            // again.
            Events.track("Booking_Fail", "response", response.status_code + " " + response.status_message);
        }
    }

    /**
     * Called from init, onResume and handle_book_direct. Only a saved number updates
     * creditcard_string. When none is saved, the field shows the placeholder but creditcard_string
     * keeps any earlier value.
     */
    private void set_creditcard() {
        Log.d(L.TAG(this), "Setting credit card number, present: " + S.is_present(Preferences.saved_credit_card_number()));
        if (S.is_present(Preferences.saved_credit_card_number())) {
            this.creditcard.setText(format_cc(Preferences.saved_credit_card_number()));
            creditcard_string = Preferences.saved_credit_card_number();
        } else {
            creditcard.setText(R.string.book_parkinglot_placeholder_choose_cc);
        }
    }
}
