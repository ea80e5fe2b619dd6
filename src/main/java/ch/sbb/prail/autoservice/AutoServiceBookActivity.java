/*
 * Collects vehicle, phone and card details for a chosen set of auto services on one date and sends
 * a booking request to the backend. The list variant of start_for opens a new booking with booking
 * id 0, optionally including a parking lot, while the set variant adds the services to an existing
 * booking id. onResume sends users who are not logged in to login, book checks the fields and the
 * saved card and then asks for confirmation, and positive_button_clicked runs performBooking. On
 * success, performBooking's observer stores the returned booking locally, refreshes caches,
 * schedules an expiry warning and opens the bookings list. The AGB checkbox enables the book
 * button, and its state is kept in Preferences.
 */
package ch.sbb.prail.autoservice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.BackendModule;
import ch.sbb.prail.backend.model.AutoService;
import ch.sbb.prail.backend.model.AutoServiceBookingRequest;
import ch.sbb.prail.backend.model.AutoServiceBookingResponse;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.BookingNotifications;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.bookings.EnterCreditCard;
import ch.sbb.prail.bookings.ViewMyBookings;
import ch.sbb.prail.entities.User;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.utils.TextViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

import rx.Observer;

@EActivity(R.layout.autoservice_book)
public class AutoServiceBookActivity extends FragmentActivity implements ConfirmHandler {

    private static final String TAG = L.TAG(AutoServiceBookActivity.class);

    @Extra("service_date")
    Date serviceDate;

    @Extra("services")
    ArrayList<AutoService.Service> services;

    @Extra("include_parkinglot")
    Boolean includeParkinglot;

    @Extra("booking_id")
    Long bookingId;

    @Bean
    ParkingLotsCache cache;

    @Bean
    BackendModule backend;

    @ViewById(R.id.title)
    TextView title;

    @ViewById(R.id.autoservice_book_price_list)
    AutoServiceTotalPriceList priceList;

    @ViewById(R.id.autoservice_book_service_date)
    TextView serviceDateTextView;

    @ViewById(R.id.autoservice_book_license_plate)
    EditText licensePlateEditText;

    @ViewById(R.id.autoservice_book_vehicle_model)
    EditText vehicleModelEditText;

    @ViewById(R.id.autoservice_book_phone_number)
    EditText phoneNumberEditText;

    @ViewById(R.id.creditcard)
    TextView creditCardTextView;

    @ViewById(R.id.left_button_image)
    ImageView left_button_image;

    @ViewById(R.id.autoservice_book_button_book)
    Button bookButton;

    @ViewById(R.id.autoservice_book_check_agb)
    CheckBox agbCheckBox;

    @ViewById(R.id.autoservice_book_text_agb)
    TextView agbTextView;

    @ViewById(R.id.autoservice_book_notes)
    TextView notesTextView;

    private ProgressDialog progressDialog;

    /**
     * Starts a new booking and does nothing if context, services or date is null. The booking id
     * extra of 0 makes performBooking take its includeParkinglot branch, because that method tests
     * bookingId > 0.
     */
    public static void start_for(final Context context, final ArrayList<AutoService.Service> services, final Date ondate, final boolean includeParkinglot) {
        if (context != null && services != null && ondate != null) {
            Intent i = new Intent(context, AutoServiceBookActivity_.class);
            i.putExtra("services", services);
            i.putExtra("service_date", ondate);
            i.putExtra("booking_id", 0L);
            i.putExtra("include_parkinglot", includeParkinglot);
            context.startActivity(i);
        }
    }

    /**
     * Adds services to an existing booking. The set is copied into an ArrayList because the
     * receiving extra field has that type. A bookingId of 0 is refused, so an activity started
     * here always takes the booking-id branch in performBooking, and include_parkinglot is forced
     * to false.
     */
    public static void start_for(final Context context, final Set<AutoService.Service> services, final Date ondate, final long bookingId) {
        if (context != null && services != null && ondate != null && bookingId != 0) {
            Intent i = new Intent(context, AutoServiceBookActivity_.class);
            i.putExtra("services", new ArrayList<>(services));
            i.putExtra("service_date", ondate);
            i.putExtra("booking_id", bookingId);
            i.putExtra("include_parkinglot", false);
            context.startActivity(i);
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, focusing it and showing a hint.
     * Without a saved card number it opens card entry instead, and the result comes back through
     * handle_book_direct, which calls book again. Only when every check passes does it show the
     * confirmation, whose positive answer reaches positive_button_clicked.
     */
    @Click(R.id.autoservice_book_button_book)
    void book() {
        if (S.is_empty(licensePlateEditText.getText().toString())) {
            licensePlateEditText.requestFocus();
            D.notify(this, getString(R.string.hint_check_licenseplate));
        } else if (S.is_empty(vehicleModelEditText.getText().toString())) {
            vehicleModelEditText.requestFocus();
            D.notify(this, "Bitte Fahrzeugmodel ausfüllen.");
        } else if (S.is_empty(phoneNumberEditText.getText().toString())) {
            phoneNumberEditText.requestFocus();
            D.notify(this, "Bitte Mobiltelefon eintragen.");
        } else if (S.is_empty(Preferences.saved_credit_card_number())) {
            EnterCreditCard.start_for(this, true);
        } else {
            D.confirm(this, this, "Buchen?", "Möchten Sie verbindlich buchen?");
        }
    }

    /**
     * Keeps the stored acceptance and the button state in step, so init restores the same state
     * the next time the screen opens.
     */
    @CheckedChange(R.id.autoservice_book_check_agb)
    void agbCheckedChanged(final CompoundButton view, final boolean isChecked) {
        if (isChecked) {
            Preferences.set_agb_accepted(true);
            bookButton.setEnabled(true);
        } else {
            Preferences.set_agb_accepted(false);
            bookButton.setEnabled(false);
        }
    }

    @Click(R.id.creditcard_container)
    void creditcard_container() {
        // The flag is true only when the license plate field has text, as judged by S.is_present.
        EnterCreditCard.start_for(this, S.is_present(licensePlateEditText.getText().toString()));
    }

    /**
     * Returns the number unchanged only when it has exactly 16 characters. A null input or any
     * other length gives null: a 15-character number, for example, returns null and leaves the
     * card view in loadCreditcard blank.
     */
    private String format_cc(final String saved_credit_card_number) {
        String ret_val = saved_credit_card_number;
        if (saved_credit_card_number == null) {
            ret_val = null;
        } else if (saved_credit_card_number.length() != 16) {
            ret_val = null;
        }
        return ret_val;
    }

    /**
     * Request code 123 matches the login started from onResume.
     */
    @OnActivityResult(123)
    void handle_authentication(final int result) {
        LoginActivity.handle_authentication_result(this, result);
    }

    /**
     * On success with data, the returned intent replaces this activity's intent, the card view is
     * refreshed and book runs again, so the user continues without tapping book a second time.
     */
    @OnActivityResult(EnterCreditCard.ENTER_CREDIT_CARD_BOOK_DIRECT)
    void handle_book_direct(final int result, final Intent intent) {
        if (result == Activity.RESULT_OK && intent != null) {
            setIntent(intent);
            loadCreditcard();
            book();
        }
    }

    @AfterViews
    void init() {
        left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));
        V.show(left_button_image);
        title.setText(R.string.book_parkinglot_title_book);
        serviceDateTextView.setText(DateFormats.BOOKING_DATE_NO_HOURS.format(serviceDate));
        licensePlateEditText.setText(Preferences.saved_license_plate());
        // If user previously accepted agbs we check box by default.
        if (Preferences.is_agb_accepted()) {
            agbCheckBox.setChecked(true);
            bookButton.setEnabled(true);
        } else {
            agbCheckBox.setChecked(false);
            bookButton.setEnabled(false);
        }

        // Created once here and reused for every booking attempt. performBooking shows it, and
        // both the completion and error callbacks cancel it.
        progressDialog = D.show_progress(this, null, getString(R.string.android_please_wait), "Buchung wird erstellt", false);

        priceList.init(services, includeParkinglot, android.R.color.black);
        loadCreditcard();
        createAgbLink();

        // The text holds HTML bold and line-break tags, so it goes through
        // TextViewUtil.setTextFromHtml rather than plain setText.
        String notes = "Fahrzeug muss spätestens um <b>9:00 Uhr</b> auf einem P+Rail Parkplatz stehen." +
            "<br><br>Das Fahrzeug kann frühestens ab <b>16:00 Uhr</b> abgeholt werden.<br><br>An Wochenenden und Feiertagen sind keine Auto Services buchbar.";
        TextViewUtil.setTextFromHtml(notesTextView, notes);
    }

    @Override
    public void negative_button_clicked(final DialogInterface dialog) {
        // nop
    }

    /**
     * The saved card data is cleared after the super call unless the user chose to keep card
     * information.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        super.onBackPressed();
        if (!Preferences.save_credit_card_information()) {
            Preferences.clear_saved_creaditcard();
        }
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume, which follows, starts the login when needed.
    }

    /**
     * Runs on every return to the screen, including after login and card entry, so the card view
     * stays current. A user who is not logged in is sent to login with request code 123, which
     * handle_authentication receives.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Preferences.user_authenticated()) {
            loadCreditcard();
        } else {
            startActivityForResult(LoginActivity.create(this), 123);
        }
    }

    /**
     * The card data comes from the current user's stored fields, not from the number shown on
     * screen, and the cardholder name is the first and last name joined by a space. A positive
     * bookingId selects the request constructor that extends that booking; otherwise the
     * constructor taking includeParkinglot is used.
     */
    private void  performBooking() {
        User current_user = Preferences.current_user();
        String license_plate = licensePlateEditText.getText().toString();
        // Ccinfo
        String payone_pseudo_pan = current_user.payone_pseudo_pan;
        String payone_truncated_card_pan = current_user.payone_truncated_card_pan;
        String ccExpiryMonth = current_user.ccExpiryMonth;
        String ccExpiryYear = current_user.ccExpiryYear;
        String ccName = current_user.firstname + " " + current_user.lastname;
        Boolean saveCcInformation = Preferences.save_credit_card_information();

        String phoneNumber = phoneNumberEditText.getText().toString();
        String carModel = vehicleModelEditText.getText().toString();

        AutoServiceBookingRequest request;
        if (bookingId > 0) {
            request = new AutoServiceBookingRequest(serviceDate, getAutoServiceIds(), license_plate, payone_pseudo_pan, payone_truncated_card_pan, ccExpiryMonth, ccExpiryYear, ccName, saveCcInformation, phoneNumber, carModel, bookingId);
        } else {
            request = new AutoServiceBookingRequest(serviceDate, getAutoServiceIds(), license_plate, payone_pseudo_pan, payone_truncated_card_pan, ccExpiryMonth, ccExpiryYear, ccName, saveCcInformation, phoneNumber, carModel, includeParkinglot);
        }

        // onError cancels the progress dialog and shows a failure toast. onNext turns the response
        // into a local Booking and carries out every follow-up step.
        backend.bookAutoServices(request, new Observer<AutoServiceBookingResponse>() {
            @Override
            public void onCompleted() {
                progressDialog.cancel();
            }

            @Override
            public void onError(Throwable e) {
                progressDialog.cancel();
                Toast.makeText(getApplication(), "Buchung konnte nicht durchgeführt werden!", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNext(AutoServiceBookingResponse autoServiceBookingResponse) {

                // The local booking starts and ends on the service date, and its time zone is
                // fixed to Europe/Zurich rather than taken from the response.
                final Booking booking = new Booking();
                booking.id = autoServiceBookingResponse.id;
                booking.start_date = autoServiceBookingResponse.serviceDate;
                booking.end_date = autoServiceBookingResponse.serviceDate;
                booking.city = autoServiceBookingResponse.city;
                booking.license_plate_value = autoServiceBookingResponse.licensePlateValue;
                booking.lot_number = autoServiceBookingResponse.lotNumber;
                booking.note = autoServiceBookingResponse.note;
                booking.street = autoServiceBookingResponse.street;
                booking.zip_code = autoServiceBookingResponse.zipCode;
                booking.status = autoServiceBookingResponse.status;
                booking.parking_timezone = "Europe/Zurich";
                booking.parking_lot_id = autoServiceBookingResponse.parkingLotId;

                 // Show toast
                T.toast_short(R.string.hint_message_booking_ok);

                // Persist booking
                boolean saved = booking.save_or_update();

                // Refresh cache
                BookingTimeCache.add(booking);
                cache.refresh_parkinglots(0);

                Log.d(TAG, "Autoservice booking " + booking.id + " persisted: " + saved);

                // Set expiration warning notification
                BookingNotifications.enqueue_booking_expiry_warning(booking);

                // Opens the bookings list once the booking is stored, the caches are refreshed and
                // the notification is queued.
                ViewMyBookings.start_for(AutoServiceBookActivity.this, true);

                // Let's save license plate in preferences to be the prefill default
                User current = Preferences.current_user();
                // Uses the plate value from the response, not the text typed into the field.
                current.license_plate = autoServiceBookingResponse.licensePlateValue;
                Preferences.save(current);
            }
        });
        // The dialog is shown after the request is handed to the backend, and the observer
        // callbacks above dismiss it.
        progressDialog.show();
    }

    @Override
    public void positive_button_clicked(final DialogInterface dialog) {
        performBooking();
    }

    @Click(R.id.left_button_image)
    void onClickLeftMenuButton() {
        onBackPressed();
    }

    /**
     * Makes the first occurrence of "AGB" in the label a link that opens the AGB dialog, coloured
     * parkit_blue. For a label such as "Ich akzeptiere die AGB", indexOf returns 19 and the span
     * covers characters 19 to 22. The label must contain "AGB", because otherwise the start index
     * passed to setSpan is -1.
     */
    private void createAgbLink() {
        String agbLabel = agbTextView.getText().toString();
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(final View view) {
                AutoServiceAgbDialog.newInstance().show(getSupportFragmentManager(), "auto_service_dialog_agb");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.parkit_blue));
            }
        };

        int index = agbLabel.indexOf("AGB");
        SpannableString spannableString = new SpannableString(agbLabel);
        spannableString.setSpan(clickableSpan, index, index + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agbTextView.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        agbTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the saved card number passed through format_cc, or the placeholder string when no
     * number is saved.
     */
    private void loadCreditcard() {
        if (S.is_present(Preferences.saved_credit_card_number())) {
            creditCardTextView.setText(format_cc(Preferences.saved_credit_card_number()));
        } else {
            creditCardTextView.setText(R.string.book_parkinglot_placeholder_choose_cc);
        }
    }

    /**
     * Maps the selected services to their ids in list order, so an empty selection gives an empty
     * list.
     */
    private List<Integer> getAutoServiceIds() {
        List<Integer> autoServiceIds = new ArrayList<>();
        for (AutoService.Service service : services) {
            autoServiceIds.add(service.id);
        }
        return autoServiceIds;
    }

}
