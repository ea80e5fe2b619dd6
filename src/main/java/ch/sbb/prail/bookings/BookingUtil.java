/*
 * Checks bookings and related dates against the current clock. is_active combines a booking's time
 * window with a ParkingLot's is_booked_by_me flag. The other methods compare a date or a window
 * against now, today's local midnight, or now plus fifteen minutes.
 */
package ch.sbb.prail.bookings;

import android.util.Log;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.parkinglot.ParkingLot;

import java.util.Calendar;
import java.util.Date;

public class BookingUtil {
    private final static String TAG = L.TAG(BookingUtil.class);

    public static boolean isParkingLotExpired(Date endDate)
    {
        Date currentDate = new Date();
        // The check is strictly before now, so an end date equal to the current instant returns
        // false.
        return endDate.before(currentDate);
    }
    
    public static boolean isAutoServiceExpired(Date serviceDate)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Truncating to local midnight means a service dated earlier today is not yet expired;
        // only dates before today are.
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        Date today = cal.getTime();
        return serviceDate.before(today);
    }

    public static boolean is_active(long booking_id, Date start_date, Date end_date, long parkingLotId, ParkingLot parkingLotForBooking) {
        long now = System.currentTimeMillis();

        boolean booking_is_active = false;
        boolean has_started = now > start_date.getTime();
        boolean has_ended = now > end_date.getTime();

        if (has_ended) {
            Log.d(TAG, "Booking " + booking_id + " is not active because it has already ended:" + end_date);
        } else if (!has_started) {
            Log.d(TAG, "Booking " + booking_id + " is not active because it has not yet started :2131296501");
        } else {
            //booking has_started and booking_has not ended
            boolean parkinglot_is_not_in_cache = (parkingLotForBooking == null);
            // With no ParkingLot given, the time window alone decides and the booking counts as
            // active.
            if (parkinglot_is_not_in_cache) {
                Log.d(TAG, "Booking " + booking_id + " is active because parkinglot" + parkingLotId + " was not in cache.");
                booking_is_active = true;
            } else {
                Log.d(TAG, "Booking " + booking_id + " is active: " + parkingLotForBooking.is_booked_by_me());
                booking_is_active = parkingLotForBooking.is_booked_by_me();
            }
        }

        return booking_is_active;
    }

    /**
     * @return true if the booking will have started within the next 15 minutes and will not have ended by then
     */
    public static boolean is_within_15_min_before_active(Date start_date, Date end_date) {
        // Example: at 10:00 this is 10:15. A booking from 10:10 to 11:00 gives true. One starting
        // at 10:20, or one ending at 10:12, gives false.
        long now_plus_15_minutes = 1000L * 60L * 15L + System.currentTimeMillis(); // +15min

        boolean booking_is_active = false;
        boolean has_started = now_plus_15_minutes > start_date.getTime();
        boolean has_ended = now_plus_15_minutes > end_date.getTime();

        if (!has_ended && has_started) {
            booking_is_active = true;
        }
            
        return booking_is_active;
        
    }

}
