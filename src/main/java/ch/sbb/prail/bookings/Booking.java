/*
 * Locally stored booking, persisted through ActiveAndroid in the Booking table and filled from
 * backend JSON, together with the status codes the backend returns. Static queries load the active
 * bookings or all bookings, latest end date first, and save_or_update replaces a stored row that
 * has the same backend id. Instance methods compare start_date and end_date with the current clock
 * to give remaining time, a ticket number, a colour, and whether the booking is active, about to
 * start, expired or valid. Equality and hashing use only the backend id.
 */
package ch.sbb.prail.bookings;

import android.content.Context;
import android.util.Log;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.Events;
import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@Table(name = "Booking")
public class Booking extends Model {
    /**
     * Status codes from the backend reply. Values of 400 and above mark failures and make is_valid
     * return false.
     */
    public static final int SUCCESSFULLY_CREATED         =  100;
    public static final int SUCCESSFULLY_EXTENDED        =  300;
    public static final int EXTENSION_FAILED             =  301;
    public static final int PARKING_LOT_TIMELY_NOT_AVAILABLE =  400;
    public static final int NOT_ENOUGH_CREDITS           =  401;
    public static final int PARKING_LOT_ALREADY_BOOKED   =  402;
    public static final int REDIRECT_FROM_PAY_ONE        =  403;
    public static final int ERROR_FROM_PAYONE            =  404;
    private static final String ZERO_TIME = "0:00";
    private static final DecimalFormat TWO_ZEROS =new DecimalFormat("00");
    /**
     * Shared by every instance; remainingTimeInSecods overwrites it on each call.
     */
    static Calendar c;
    /**
     * JSON area
     */
    /** The backend's id of the booking. */
    @Column(name = "id")
    public Long id;
    @Column(name = "license_plate_value")
    public String	license_plate_value;
    @Column(name = "status")
    public int	status;
    @Column(name = "parking_lot_imagename")
    public String	parking_lot_imagename;
    @Column(name = "total_price")
    public float	total_price;
    @Column(name = "parking_lot_id")
    public Long parking_lot_id;
    @Column(name = "start_date")
    public Date start_date;
    @Column(name = "end_date")
    public Date end_date;
    @Column(name = "day_rate")
    public Float day_rate;
    @Column(name = "hour_rate")
    public Float hour_rate;
    @Column(name = "city")
    public String city;
    @Column(name = "zip_code")
    public String zip_code;
    @Column(name = "street")
    public String street;
    @Column(name = "latitude")
    public double latitude;
    @Column(name = "longitude")
    public double longitude;
    @Column(name = "note")
    public String note;
    @Column(name = "lot_number")
    public String lot_number;
    @Column(name = "parking_timezone")
    public String parking_timezone;
    // --- convenience methods

    public static List<Booking> active() {
        // Keeps only bookings whose end_date lies after the current epoch milliseconds, latest
        // ending first. A null query result becomes an empty list.
        List<Booking> bookings = new Select()
                .from(Booking.class)
                .where("end_date > " + System.currentTimeMillis())
                .orderBy("end_date DESC")
                .execute();
        Log.d("Active", "Booking all:" + bookings);
        if (bookings == null) {
            bookings = new ArrayList<>();
        }
        return bookings;
    }

    public static	List<Booking> all() {
        // Same ordering as active() but without the time filter.
        List<Booking> bookings = new Select()
                .from(Booking.class)
                .orderBy("end_date DESC")
                .execute();
        Log.d("Booking", "Booking all:" + bookings);
        if (bookings == null) {
            bookings = new ArrayList<>();
        }
        return bookings;
    }

    public String get_ticket_nr(){
        String result = "";

        if (start_date!=null && id!=null) {
            // Derived from start time and id. With start_date.getTime() 125 and id 7: 125 % 60 +
            // 21 = 26 and 125 % 7000 + 1001 = 1126, formatted as "26- 7-1126" because %2d pads to
            // two characters. If either value is null the result is an empty string.
            long addOne = (start_date.getTime()%60)+20+1;
            long addTwo = (start_date.getTime()%7000)+1000+1;
            result =  String.format("%1d-%2d-%3d", addOne, id, addTwo);
        } else{
            Log.d(L.FIX_ME(this),  "Startdate("+start_date+") and id ("+id+")should not be null");
        }
        return result;
    }

    /**
     * get remaining minutes until parking lot booking ends in d:mm format
     * f.e. : 5:03
     */
    public String get_remaining_time() {
        String result = ZERO_TIME;
        if(remainingTimeInSecods() > 0){
            // One second is added before dividing, so 59 seconds shows "0:01". For 3725 seconds:
            // 3726 / 3600 = 1 hour and 3726 / 60 % 60 = 2 minutes, giving "1:02". Zero or negative
            // time stays "0:00".
            int hours = (remainingTimeInSecods()+1)/3600;
            int minutes = ((remainingTimeInSecods()+1)/60) % 60;
            result = S.concat(Integer.toString(hours), ":", TWO_ZEROS.format(minutes));
        }
        return result;
    }


    /**
     * Returns remaining Time in seconds
     * @return Time in Seconds
     */
    public int remainingTimeInSecods(){
        // The value is plain epoch milliseconds, on the same scale as end_date.getTime().
        c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        long now_at_parkinglot_location = c.getTimeInMillis();

        int secondsUntilEndBooking = 0;
        if (end_date == null) {
            Log.d(L.TAG(this) + " FIXME",  "enddate("+end_date+") should not be null");
        } else {
            long diff = end_date.getTime() - now_at_parkinglot_location;
            // Whole seconds, truncated toward zero. The result is negative once the end has
            // passed, and 0 when end_date is null.
            secondsUntilEndBooking = (int) (diff / 1000);
        }
        return secondsUntilEndBooking;
    }

    public int	getBackgroundColor() {
        long now = System.currentTimeMillis();
        int result = 0;
        if (end_date == null) {
            Log.d(L.FIX_ME(this),  "enddate("+end_date+") should not be null");
        } else {
            long diff = end_date.getTime() - now;
            // A past or missing end date gives 0. Less than one minute left gives the finished
            // colour; every other remaining time maps to the default colour.
            if (diff >= 0) {
                int minutes_until_end_booking = (int) ((diff / 1000) / 60);
                Context c = ParkIt.CONTEXT();
                result = minutes_until_end_booking <= 0  ? c.getResources().getColor(R.color.bookings_ticket_finished)
                : minutes_until_end_booking < 10 ? c.getResources().getColor(R.color.bookings_ticket_default)
                : minutes_until_end_booking < 20 ? c.getResources().getColor(R.color.bookings_ticket_default) :
                c.getResources().getColor(R.color.bookings_ticket_default);
            }
        }
        return result;
    }

    public boolean was_successfully_created() {
        return this.status == SUCCESSFULLY_CREATED;
    }

    public boolean was_successfully_extended() {
        return this.status == SUCCESSFULLY_EXTENDED;
    }

    /**
     * Stores this booking, in place of the stored booking with the same id if there is one.
     * @return whether it was stored
     */
    public boolean save_or_update() {
        // Looks the row up by the backend id and deletes it first, so each id keeps a single row.
        // save() returns the row id, so a positive value counts as stored.
        Booking stored = new Select().from(Booking.class).where("id = ?", id).executeSingle();
        if (stored != null) {
            stored.delete();
        }
        return save() > 0;
    }

    public static final String	status_message(int status) {
        // REDIRECT_FROM_PAY_ONE, the success codes and unknown codes all fall through to the
        // unexpected-error text.
        return	(status == PARKING_LOT_TIMELY_NOT_AVAILABLE	? S.get(R.string.hint_parkinglot_not_available): (status == NOT_ENOUGH_CREDITS	? S.get(R.string.hint_unable_to_process_payment): (status == PARKING_LOT_ALREADY_BOOKED	? S.get(R.string.hint_parkinglot_not_available): (status == ERROR_FROM_PAYONE	?S.get(R.string.hint_unable_to_process_payment):	S.get(R.string.hint_unexpected_error)))));
    }

    public String toJson() {
        return	Util.GSON.toJson(this);
    }

    public final boolean has_hour_rate() {
        return	hour_rate	!= null;
    }

    public final boolean has_day_rate() {
        return	day_rate	!= null;
    }

    public void track_failure() {
        // Groups failures into payment, availability and generic events for tracking.
        if (status == ERROR_FROM_PAYONE	|| status == NOT_ENOUGH_CREDITS	|| status == REDIRECT_FROM_PAY_ONE) {
            Events.track("Booking_Fail_Payment");
        } else if (status == PARKING_LOT_TIMELY_NOT_AVAILABLE	|| status == PARKING_LOT_ALREADY_BOOKED) {
            Events.track("Booking_Fail_Availability");
        } else {
            Events.track("Booking_Fail");
        }
    }

    @Override
    public boolean	equals(Object other) {
        boolean result = false;
        // A booking without an id is never equal to anything, not even itself; hashCode returns -1
        // for it.
        if (other != null && other instanceof Booking && this.id != null) {
            Booking other_booking = (Booking) other;
            result = this.id.equals(other_booking.id);
        }
        return	result;
    }

    @Override
    public int hashCode() {
        return	id	== null ? -1: id.hashCode();
    }

    public static void delete_all() {
        List<Booking> all = all();
        // Each delete is tried on its own, so one failure does not stop the rest. The logged count
        // is the number loaded, including any that failed.
        for (Booking booking : all){
            try{
                booking.delete();
            } catch(Exception e) {
                Log.w(L.FIX_ME(Booking.class), "Couldn't delete booking "+booking, e);
            }
        }
        Log.d(L.TAG(Booking.class), "Cleared all bookings, removed "+all.size());
    }

    public boolean is_within_15_min_before_active() {
        // True when the booking starts within the next 15 minutes or has already started, and ends
        // more than 15 minutes from now. A start in 10 minutes with an end in 2 hours gives true;
        // an end in 5 minutes gives false. Both dates must be non-null.
        long now_plus_15_minutes = System.currentTimeMillis() + (15 * 60 * 1000);

        boolean has_started = now_plus_15_minutes > this.start_date.getTime();
        boolean has_ended = now_plus_15_minutes > this.end_date.getTime();

        return (!has_ended && has_started);
    }

    public boolean is_active	(ParkingLot pl_for_booking) {
        boolean result = false;
        long now = System.currentTimeMillis();
        // False before the start or after the end. A running booking whose lot is missing from the
        // cache counts as active; otherwise the lot's is_booked_by_me decides. Both dates must be
        // non-null.
        boolean has_started = now > this.start_date.getTime();
        boolean has_ended = now > this.end_date.getTime();
        if (has_ended) {
            Log.d(L.TAG(this), "Booking " + this.id + " is not active because it has already ended:"+this.end_date);
        } else if (has_started	) {
            boolean parkinglot_is_not_in_cache = pl_for_booking == null;
            if (parkinglot_is_not_in_cache ) {
                Log.d(L.TAG(this),  "Booking " + this.id + " is active because parkinglot"+this.parking_lot_id+" was not in cache.");
                result = true;
            } else {
                Log.d(L.TAG(this),  "Booking " + this.id + " is active: " + pl_for_booking.is_booked_by_me());
                result = pl_for_booking.is_booked_by_me();
            }
        } else {
            Log.d(L.TAG(this), "Booking " + this.id + " is not active because it has not yet started :"+R.string.is_expired);
        }
        return	result;
    }

    /**
     * Booking status
     * @return
     */

    public boolean is_expired(){
        long now = System.currentTimeMillis();
        // True only strictly after end_date; end_date must be non-null.
        boolean has_ended = now	> this.end_date.getTime();
        return	!has_ended	? false	: true;
    }

    public boolean is_valid() {
        boolean result = false;
        // Needs both dates and a status below PARKING_LOT_TIMELY_NOT_AVAILABLE, so any failure
        // code makes the booking invalid.
        if (start_date==null) {
            Log.d(L.FIX_ME(this), "Booking " + id + " has no start_date ");
        } else if (end_date ==null) {
            Log.d(L.FIX_ME(this), "Booking " + id + " has no end_date ");
        } else if (status >= Booking.PARKING_LOT_TIMELY_NOT_AVAILABLE) {
            Log.d(L.FIX_ME(this), "Booking " + id + " has an  invalid status code: " + status);
        } else {
            result = true;
        }
        return result;
    }

}
