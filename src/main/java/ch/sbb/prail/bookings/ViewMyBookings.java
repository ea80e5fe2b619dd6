/*
 * Shows the signed-in user's bookings in a pull-to-refresh list and stores each received booking
 * locally. Each onResume either starts the login with request code 123, whose result
 * handle_authentication receives, or updates the bottom navigation and title, fetches the bookings
 * and applies the stop_notification and scroll_to_top extras. The fetch goes through BackendModule
 * with an Observer. In it, onNext fills the adapter and persists the bookings, while onError ends
 * the refresh and shows a toast. A successful booking extension re-runs onResume to reload the
 * list.
 */
package ch.sbb.prail.bookings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.dialog.D;

import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.BackendModule;
import ch.sbb.prail.backend.model.BookingResponse;
import ch.sbb.prail.backend.model.ParkingLotBookingResponse;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.navigation.BottomNavigation;

import com.markupartist.android.widget.PullToRefreshListView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import rx.Observer;

@EActivity(R.layout.bookings_mybookings)
public class ViewMyBookings extends Activity implements ConfirmHandler {

    @ViewById
    Button right_button_text;

    /**
     * Created in init through D.show_progress and public, so code outside this class can reach it.
     */
    public ProgressDialog extend_booking_progress;

    /**
     * Set by start_for from auto_scroll and read in onResume to scroll the list to its first
     * entry.
     */
    @Extra("scroll_to_top")
    Boolean scroll_to_top;

    private static final String TAG = L.TAG(ViewMyBookings.class);

    @ViewById
    BottomNavigation navigation_bottom;

    @Bean
    MyBookingsAdapter adapter;

    /**
     * When true, every onResume while signed in stops the booking notification for booking_id.
     */
    @Extra("stop_notification")
    boolean stop_notification;

    @Extra("booking_id")
    Long booking_id;

    @ViewById
    PullToRefreshListView bookings_list;

    @ViewById
    TextView title;

    @Bean
    BackendModule backend;

    private ProgressDialog fetch_bookings_progress;


    public static void start_for(Activity a, boolean auto_scroll) {
        if (a != null) {
            Intent intent = new Intent(a, ViewMyBookings_.class);
			/*
			 * If an instance of the Activity already exists in the current
			 * task, it is brought to the front instead of creating a new one.
			 */
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("scroll_to_top", auto_scroll);
            a.startActivity(intent);
        }
    }

    /**
     * Request code 123 matches the login started from onResume.
     */
    @OnActivityResult(123)
    void handle_authentication(int pResultCode) {
        // Result handling lives in LoginActivity. When this activity comes back, onResume runs
        // again and repeats the check and fetch.
        LoginActivity.handle_authentication_result(this, pResultCode);
    }

    /**
     * Calls onResume directly to repeat the authentication check and fetch, then scrolls to the
     * first entry on the UI thread.
     */
    @UiThread
    public void handle_successful_extension() {
        // update bookings list
        onResume();
        scroll_to_top();
    }

    @AfterViews
    public void init() {
        bookings_list.setAdapter(adapter);
        // A pull gesture runs the same fetch as onResume. Both observer callbacks call
        // onRefreshComplete to end the refresh.
        bookings_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                fetchBookingsFromServer();
            }
        });
        // Each dialog is passed back into D.show_progress and the result is reassigned.
        // fetchBookingsFromServer creates a separate dialog of its own.
        extend_booking_progress = D.show_progress(this, extend_booking_progress, R.string.android_please_wait, R.string.android_mybookings_extending, false);
        fetch_bookings_progress = D.show_progress(this, fetch_bookings_progress, R.string.android_please_wait, R.string.android_my_bookings_loading, false);
    }

    @Override
    public void negative_button_clicked(DialogInterface dialog) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume, which follows, starts the login when needed, and again each time the screen
        // comes back without a session.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent, so getIntent returns the latest one when the activity is
        // reordered to front instead of recreated.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unauthenticated users are sent to the login first
        if (!Preferences.user_authenticated()) {
            // Request code 123 routes the login result to handle_authentication.
            startActivityForResult(LoginActivity.create(this), 123);
        } else {
            navigation_bottom.update(0);

            title.setText(S.get(R.string.my_bookings_label_title));
            fetchBookingsFromServer();

            if (stop_notification) {
                BookingNotifications.stop_booking_notification_of(booking_id);
            }
            if (scroll_to_top) {
                bookings_list.smoothScrollToPosition(0);
            }
        }
    }

    @Override
    public void positive_button_clicked(DialogInterface dialog) {
    }

    @UiThread
    public void scroll_to_top() {
        try {
            bookings_list.smoothScrollToPosition(0);
        } catch (Exception e) {
            Log.d(TAG, "was not active", e);
        }
    }

    private void fetchBookingsFromServer() {
        // A new dialog is created on every call and dismissed in onNext or onError; onCompleted
        // does nothing. current_user().id needs a signed-in user, and onResume calls this only
        // after the authentication check.
        final ProgressDialog progressDialog = D.show_progress(this);

        backend.getBookings(Preferences.current_user().id, new Observer<List<BookingResponse>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                bookings_list.onRefreshComplete();
                T.toast_short(R.string.hint_unexpected_error);
            }

            @Override
            public void onNext(List<BookingResponse> response) {
                // The list is updated before the dialog closes, and the bookings are persisted
                // afterwards.
                refreshBookingsList(response);
                progressDialog.dismiss();
                refreshBookingTable(response);
            }
        });
    }

    private void refreshBookingsList(List<BookingResponse> response) {
        adapter.update(response);
        bookings_list.invalidateViews();
        bookings_list.invalidate();
        bookings_list.onRefreshComplete();
    }

    /**
     * Public and static, so it works without an activity instance. Each entry goes to
     * updateBookingTableRecord, which skips entries that lack a parking-lot part or an id.
     */
    public static void refreshBookingTable(List<BookingResponse> response) {
        // persist every received booking locally
        for (BookingResponse bookingResponse : response) {
            updateBookingTableRecord(bookingResponse.parkingLotBookingResponse);
        }
    }

    private static void updateBookingTableRecord(ParkingLotBookingResponse parkingLotBookingResponse) {
        if (parkingLotBookingResponse == null || parkingLotBookingResponse.id == null){
            return;
        }

        // Fields are copied one to one from the response, with the timezone fixed to Europe/Zurich
        // for every record. The booking is saved through a newly constructed BackendModule, not
        // the injected backend.
        Booking booking = new Booking();
        booking.id = parkingLotBookingResponse.id;
        booking.start_date = parkingLotBookingResponse.startDate;
        booking.end_date = parkingLotBookingResponse.endDate;
        booking.city = parkingLotBookingResponse.city;
        booking.license_plate_value = parkingLotBookingResponse.licensePlateValue;
        booking.lot_number = parkingLotBookingResponse.lotNumber;
        booking.note = parkingLotBookingResponse.note;
        booking.street = parkingLotBookingResponse.street;
        booking.zip_code = parkingLotBookingResponse.zipCode;
        booking.status = parkingLotBookingResponse.status;
        booking.parking_timezone = "Europe/Zurich";
        booking.parking_lot_id = parkingLotBookingResponse.parkingLotId;

        // Valid bookings are saved and reach the time cache and the expiry warnings.
        new BackendModule().saveBooking(booking);
    }

}
