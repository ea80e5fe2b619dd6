/*
 * Renders one booking as a ticket card with a parking lot part, an auto-service part, or both.
 * bind chooses which containers to show, fills them through the two bind helpers, and then decides
 * whether to offer auto services. The day and hour extend buttons open confirm dialogs with this
 * view as the handler. positive_button_clicked runs in the background: it calls the backend with
 * the extension in minutes, and on success it saves the booking, reschedules the
 * BookingNotifications warning, forces a bookings reload and notifies the hosting activity. The
 * view requires a ViewMyBookings context, and AndroidAnnotations injects the views and the
 * ParkingLotsCache.
 */
package ch.sbb.prail.bookings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.C;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.autoservice.AutoServiceListActivity;
import ch.sbb.prail.autoservice.AutoServiceTotalPriceList;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.backend.model.AutoServiceBookingResponse;
import ch.sbb.prail.backend.model.BookingResponse;
import ch.sbb.prail.backend.model.ParkingLotBookingResponse;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.utils.TextViewUtil;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.bookings_ticket)
public class BookingTicketView extends FrameLayout implements ConfirmHandler {

  @ViewById(R.id.extend_row)
  View extend_row;

  @ViewById(R.id.parkinglot_picture)
  ImageView parkinglot_picture;

  @ViewById(R.id.expired_watermark)
  ImageView parkingLotWatermark;

  @ViewById(R.id.ticket_autoservices_watermark)
  ImageView autoServiceWatermark;

  @ViewById(R.id.ticket_nr)
  TextView ticket_nr;

  @ViewById(R.id.ticket_autoservices_ticket_number)
  TextView autoServiceTicketNumber;

  @ViewById(R.id.ticket_autoservice_container)
  ViewGroup containerAutoService;

  @ViewById(R.id.ticket_parkinglot_container)
  ViewGroup containerParkingLot;

  @ViewById(R.id.container_parking_lot_auto_service)
  ViewGroup containerParkingLotAutoService;

  @ViewById(R.id.numberplate)
  TextView numberplate;

  @ViewById(R.id.ticket_autoservices_number_plate)
  TextView autoServiceNumberPlate;

  @ViewById(R.id.starttime)
  TextView starttime;

  @ViewById(R.id.ticket_autoservices_service_date)
  TextView autoServiceDate;

  @ViewById(R.id.route_button)
  View route_button;

  @ViewById(R.id.price)
  TextView price;

  @ViewById(R.id.note)
  TextView note;

  @ViewById(R.id.endtime)
  TextView endtime;

  @ViewById(R.id.extension_label)
  TextView extension_label;

  @ViewById(R.id.progress)
  View progress;

  @ViewById(R.id.address)
  TextView address;

  @ViewById(R.id.city)
  TextView city;

  @ViewById(R.id.extend_for_one_day)
  View extend_for_one_day;

  @ViewById(R.id.extend_for_one_day_amount)
  TextView extend_for_one_day_amount;

  @ViewById(R.id.extend_for_one_hour)
  View extend_for_one_hour;

  @ViewById(R.id.extend_for_one_hour_amount)
  TextView extend_for_one_hour_amount;

  @ViewById(R.id.ticket_autoservices_price_list)
  AutoServiceTotalPriceList autoServicePriceList;

  @ViewById(R.id.ticket_autoservices_notes)
  TextView autoServiceNotes;

  @Bean
  ParkingLotsCache cache;

  /**
   * The last bound booking; the click handlers and enable_extend_buttons read its parking lot
   * part.
   */
  private BookingResponse booking;
  /**
   * The dialog references are kept so that positive_button_clicked can tell, by identity, which
   * confirmation was accepted.
   */
  private AlertDialog confirm_extend_for_one_day;
  private AlertDialog confirm_extend_for_one_hour;
  /**
   * Stored as a field so that the result checks below read the response set by whichever extension
   * ran.
   */
  private JsonFacade.Response extend_a_booking_response;

  /**
   * Applies alpha only to a non-null view and a value in 0–255; otherwise it only logs. The
   * auto-service watermark calls pass a null picture, so they land here: for example,
   * showWatermark(autoServiceWatermark, null) makes set_alpha(null, 127) log a warning.
   */
  private static void set_alpha(ImageView image_view, int value) {
    if (image_view != null && value >= 0 && value <= 255) {
      image_view.setAlpha(value);
    } else {
      Log.w(L.TAG(image_view), "Didn't set image alpha of view (" + image_view + ") to (" + value + ") because it didn't find.");
    }
  }

  public BookingTicketView(Context context) {
    super(context);
  }

  public BookingTicketView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private ViewMyBookings activity() {
    // The cast throws ClassCastException if the view is inflated in any context other than
    // ViewMyBookings.
    return (ViewMyBookings) getContext();
  }

  public void bind(BookingResponse booking) {
    this.booking = booking;
    // Checks run in the order both, parking only, auto service only; if none matches, both
    // containers keep their previous visibility.
    if(booking.hasBothBooking()){
      containerParkingLot.setVisibility(VISIBLE);
      containerAutoService.setVisibility(VISIBLE);
      bindBooking(booking.parkingLotBookingResponse,booking.autoServiceBookingResponse);
    } else if(booking.hasParkingLotBooking()){
      containerParkingLot.setVisibility(VISIBLE);
      containerAutoService.setVisibility(GONE);
      bindParkingLotBooking(booking.parkingLotBookingResponse);
    } else if(booking.hasAutoServiceBooking()){
      containerParkingLot.setVisibility(GONE);
      containerAutoService.setVisibility(VISIBLE);
      bindAutoServiceBooking(booking.autoServiceBookingResponse);
    }

    // This runs after the bind helpers because hideWatermark shows the progress view; hiding it
    // here leaves it hidden in every bound state.
    V.hide(progress);

    Calendar today = Calendar.getInstance();
    today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
    today.set(Calendar.MILLISECOND, 0);

    // Runs after bindParkingLotBooking and overrides the visibility set there. The row is shown
    // only for a parking booking whose lot offers auto services, that has no auto service yet, and
    // that has not expired.
    if(!booking.hasAutoServiceBooking() && booking.hasParkingLotBooking() && booking.parkingLotBookingResponse.autoServicesAvailable && !BookingUtil.isParkingLotExpired(booking.parkingLotBookingResponse.endDate)) {
      containerParkingLotAutoService.setVisibility(VISIBLE);
    } else {
      containerParkingLotAutoService.setVisibility(GONE);
    }
  }

  private void bindBooking(ParkingLotBookingResponse parkingLotBooking, AutoServiceBookingResponse autoServiceBooking) {
    bindParkingLotBooking(parkingLotBooking);
    bindAutoServiceBooking(autoServiceBooking);
  }

  private void bindParkingLotBooking(ParkingLotBookingResponse booking) {
    // The cached lot is used only in the is_active check below.
    final ParkingLot parkingLotForBooking = cache.get(booking.parkingLotId);
    numberplate.setText(S.get(R.string.my_bookings_cell_licenseplate, booking.licensePlateValue));
    ticket_nr.setText(booking.ticketNumber);
    starttime.setText(DateFormats.BOOKING_DATE.format(booking.startDate));
    endtime.setText(DateFormats.BOOKING_DATE.format(booking.endDate));

    // The price amount is converted to float and formatted by S.two_commas_of into the CHF string.
    price.setText(S.get(R.string.chf, S.two_commas_of(booking.totalPrice.amount.floatValue())));

    setNoteFor(note, booking);
    address.setText(booking.street);
    city.setText(booking.zipCode + " " + booking.city);

    Picasso.with(getContext())
        .load(booking.parkingLotImagename)
        .placeholder(R.drawable.empty)
        .into(parkinglot_picture);

    // A missing rate shows "-" in place of an amount; the matching button is then disabled by
    // enable_extend_buttons, through hasDayRate or hasHourRate.
    if (booking.dayRate == null)
      extend_for_one_day_amount.setText(S.get(R.string.chf, "-"));
    else
      extend_for_one_day_amount.setText(S.get(R.string.chf, S.two_commas_of(booking.dayRate.price.amount.floatValue())));

    if (booking.hourRate == null)
      extend_for_one_hour_amount.setText(S.get(R.string.chf, "-"));
    else
      extend_for_one_hour_amount.setText(S.get(R.string.chf, S.two_commas_of(booking.hourRate.price.amount.floatValue())));

    // An expired booking gets a dimmed picture with a watermark, no route button and disabled
    // extension buttons.
    if(BookingUtil.isParkingLotExpired(booking.endDate)){
      // Deactivate extend buttons
      containerParkingLotAutoService.setVisibility(GONE);
      showWatermark(parkingLotWatermark, parkinglot_picture);
      V.hide(route_button);
      disable_extend_buttons();
    } else {
      containerParkingLotAutoService.setVisibility(VISIBLE);
      hideWatermark(parkingLotWatermark, parkinglot_picture);
      V.show(route_button);
      final boolean is_within_15_min_before_active = BookingUtil.is_within_15_min_before_active(booking.startDate, booking.endDate);
      final boolean is_active = BookingUtil.is_active(booking.id, booking.startDate, booking.endDate, booking.parkingLotId, parkingLotForBooking);
      // Extension is offered only while the booking is active or in the 15 minutes before it
      // becomes active.
      if (!is_within_15_min_before_active && !is_active) {
        // Deactivate extend buttons
        disable_extend_buttons();
      } else {
        // Activate extend buttons
        enable_extend_buttons();
      }
    }
  }

  private void bindAutoServiceBooking(AutoServiceBookingResponse booking) {
    autoServiceNumberPlate.setText("Buchung für " + booking.licensePlateValue);
    autoServiceTicketNumber.setText(booking.ticketNumber);
    autoServiceDate.setText(DateFormats.BOOKING_DATE_NO_HOURS.format(booking.serviceDate));
    // The false flag and the grey colour are passed to AutoServiceTotalPriceList.init for the list
    // of booked services.
    autoServicePriceList.init(booking.services, false, R.color.parkit_textgrey);

    if(BookingUtil.isAutoServiceExpired(booking.serviceDate)) {
      showWatermark(autoServiceWatermark, null);
    } else {
      hideWatermark(autoServiceWatermark, null);
    }

    // The fixed HTML instructions are rendered through TextViewUtil so that the bold tags and line
    // breaks take effect.
    final String notes = "Das Fahrzeug muss spätestens um <b>9:00 Uhr</b> auf einem P+Rail Parkplatz stehen und kann frühestens um <b>16:00 Uhr</b> abgeholt werden.<br><br>Erfassen Sie an der Schlüsselbox die Parkplatznummer und werfen Sie den Schlüssel ein.<br><br>Die Schlüsselbox befindet sich bei den Schliessfächern auf dem Perron Gleis 1<br><br>Nach erfolgtem Service erhalten Sie eine Nachricht per SMS mit dem Code zur Schlüsselbox.<br><br>Bei Problemen wenden Sie sich bitte an die Hotline unter der Telefonnummer <b>000 000 00 00</b>.";
    TextViewUtil.setTextFromHtml(autoServiceNotes, notes);
  }

  private void disable_extend_buttons() {
    extend_for_one_day.setEnabled(false);
    extend_for_one_hour.setEnabled(false);
    // Greys out the label so that disabled buttons also look inactive.
    extension_label.setTextColor(C.get(R.color.parkit_lightgrey));
  }

  private void enable_extend_buttons() {
    // Each button is enabled only if its rate exists, so one button can be enabled while the other
    // stays disabled.
    extend_for_one_day.setEnabled(booking.parkingLotBookingResponse.hasDayRate());
    extend_for_one_hour.setEnabled(booking.parkingLotBookingResponse.hasHourRate());
    extension_label.setTextColor(C.get(R.color.parkit_blue));
  }

  @Click
  void extend_for_one_day() {
    // Without a parking lot part, the click does nothing and no dialog is stored.
    if(booking.parkingLotBookingResponse!=null)
    confirm_extend_for_one_day = D.confirm(
        activity(), this,
        S.get(R.string.alert_title_extend_ticket),
        S.get(R.string.alert_message_extend),
        S.get(R.string.alert_button_yes),
        S.get(R.string.alert_button_no));
  }

  @Click
  void extend_for_one_hour() {
    if(booking.parkingLotBookingResponse!=null)
    confirm_extend_for_one_hour = D.confirm(
        activity(), this,
        S.get(R.string.alert_title_extend_ticket),
        S.get(R.string.alert_message_extend),
        S.get(R.string.alert_button_yes),
        S.get(R.string.alert_button_no));
  }

  @Click(R.id.ticket_autoservices_book_button)
  void bookAutoServerice() {
    if(booking.parkingLotBookingResponse!=null) {
      // Builds today's date at midnight to compare against the parking start.
      Calendar today = Calendar.getInstance();
      today.set(Calendar.HOUR_OF_DAY, 0);
      today.set(Calendar.MINUTE, 0);
      today.set(Calendar.SECOND, 0);
      today.set(Calendar.MILLISECOND, 0);
      // For example, a parking booking that starts tomorrow at 08:00 compares later than midnight
      // today, so the service list opens on its start date. A booking that started yesterday opens
      // with today's midnight instead.
      if (today.getTime().compareTo(booking.parkingLotBookingResponse.startDate)<0) {
        AutoServiceListActivity.start(getContext(), booking.parkingLotBookingResponse.id, booking.parkingLotBookingResponse.startDate);
      } else if (today.getTime().compareTo(booking.parkingLotBookingResponse.startDate) >= 0 || today.getTime().compareTo(booking.parkingLotBookingResponse.endDate) <= 0) {
        AutoServiceListActivity.start(getContext(), booking.parkingLotBookingResponse.id, today.getTime());
      }
    }
  }

  @Override
  public void negative_button_clicked(DialogInterface dialog) {
    // Do nothing
  }

  @Override
  @Background
  public void positive_button_clicked(DialogInterface dialog) {
    if (dialog == confirm_extend_for_one_day) {
      Events.track("Booking_Extend_One_Day");
      // The extension is given in minutes: 24 × 60 = 1440 for one day and 1 × 60 = 60 for one
      // hour.
      extend_a_booking_response = ParkitBackend.extend_a_booking(booking.parkingLotBookingResponse.id, 24 * 60, activity().extend_booking_progress);
    }
    if (dialog == confirm_extend_for_one_hour) {
      Events.track("Booking_Extend_One_Hour");
      extend_a_booking_response = ParkitBackend.extend_a_booking(booking.parkingLotBookingResponse.id, 1 * 60, activity().extend_booking_progress);
    }

    // Check if booking was extended
    if (extend_a_booking_response.is_successful()) {
      Booking b = extend_a_booking_response.content(Booking.class);
      // A successful call can still return a booking that was not extended. The EXTENSION_FAILED
      // status is tracked separately from other failures.
      if (b.was_successfully_extended()) {
        Events.track("Booking_Extend_Success");
        // The saved booking carries the new end time, which the warning reschedule below uses to
        // compute its delay.
        b.save_or_update();

        // Update booking expiry warning
        BookingNotifications.update_booking_notification(b);

        Preferences.force_relaod_bookings();

        activity().handle_successful_extension();

        T.toast_short(R.string.hint_parkinglot_extended);
      } else {
        T.toast_short(R.string.hint_extention_not_possible);
        if (b.status == Booking.EXTENSION_FAILED) {
          Events.track("Booking_Extend_Fail_Int");
        } else {
          Events.track("Booking_Extend_Fail");
        }
      }
    } else {
      // A non-empty server message is shown as is; otherwise the generic extension hint is used.
      if(extend_a_booking_response.status_message != null && !extend_a_booking_response.status_message.isEmpty()) {
        T.toast_short(extend_a_booking_response.status_message);
      } else {
        T.toast_short(R.string.hint_extention_not_possible);
      }
      // Records the status code and message together for analytics.
      Events.track("Booking_Extend_Fail", "message", extend_a_booking_response.status_code + " " + extend_a_booking_response.status_message);
    }
  }

  @Click
  void route_button() {
    if(booking.parkingLotBookingResponse!=null){
      // The route starts at the last known device location and ends at the lot coordinates, all
      // formatted as strings into a directions URL opened with ACTION_VIEW.
      final Location current_pos = LocationService.get_last_known_location();
      final String src_lat = ""+current_pos.getLatitude();
      final String src_lng = ""+current_pos.getLongitude();
      final String des_lat = booking.parkingLotBookingResponse.latitude;
      final String des_lng = booking.parkingLotBookingResponse.longitude;

      final String uri = String.format("http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s&dirflg=d", src_lat, src_lng, des_lat, des_lng);
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      getContext().startActivity(intent);
    }
  }

  private void setNoteFor(final TextView info, ParkingLotBookingResponse parkingLotBookingResponse) {
    // The note is appended after the lot number with " - " only when S.is_present accepts it;
    // otherwise only the bold label and the lot number are shown.
    if (S.is_present(parkingLotBookingResponse.note)) {
      info.setText(Html.fromHtml(
          "<b>" + S.get(R.string.parkinglot_label_info) + "</b> "
              + S.get(R.string.parkinglot_label_number, parkingLotBookingResponse.lotNumber) + " - "
              + parkingLotBookingResponse.note)
      );
    } else {
      info.setText(Html.fromHtml(
          "<b>" + S.get(R.string.parkinglot_label_info) + "</b> "
              + S.get(R.string.parkinglot_label_number, parkingLotBookingResponse.lotNumber)));
    }

  }

  /**
   * Dims the picture to 127 of 255 (about half opacity) and shows the expired watermark fully
   * opaque on top.
   */
  private void showWatermark(ImageView watermark, ImageView picture) {
    watermark.setImageDrawable(DR.get(R.drawable.booking_expired));
    set_alpha(picture, 127);
    V.show(watermark);
    set_alpha(watermark, 255);
    V.hide(progress);
  }

  /**
   * Restores the picture to full opacity, hides the watermark, clears its image and shows the
   * progress view, which bind hides again afterwards.
   */
  private void hideWatermark(ImageView imageView, ImageView picture) {
    set_alpha(picture, 255);
    imageView.setVisibility(GONE);
    imageView.setImageDrawable(getResources().getDrawable(R.drawable.empty));
    V.show(progress);
  }
}
