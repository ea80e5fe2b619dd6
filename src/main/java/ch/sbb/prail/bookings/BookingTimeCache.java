/*
 * Keeps a static in-memory map from parking lot id to lists of booking time windows, so callers
 * can ask whether any booking of a lot is running right now. add turns a Booking into a
 * BookingTime and stores it unless its end is more than two days past.
 * there_is_an_active_booking_of scans a lot's list and prunes entries that aged past that limit
 * along the way. The map is shared by all callers, and clear empties it.
 */
package ch.sbb.prail.bookings;

import android.util.Log;

import at.solderia.android.loghelpers.L;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In this cache we keep booking times of parking lots, grouped by parking lot id.
 */
public class BookingTimeCache {
    /**
     * A lot gets an entry only after a booking for it is added, so lookups for unseen lots return
     * null. Nothing checks duplicates, so adding the same booking twice stores two times.
     */
    static HashMap<Long, ArrayList<BookingTime>> chached_booking_times = new HashMap<Long, ArrayList<BookingTime>>();

    /**
     * 1000*60*60*24*2 = 172,800,000 ms, which still fits in int arithmetic before it is widened to
     * long.
     */
    final static long TWO_DAYS_IN_MS = 1000 * 60 * 60 * 24 * 2;
    
    /**
     * Adds a booking to the cache
     */
    public static void add(Booking b) {
        BookingTime bt = new BookingTime(b);
        if (bt.is_two_days_outdated()) {
            Log.d(L.TAG(BookingTimeCache.class), "Dropping booking time of booking " + b.id + " of parkinglot " + b.parking_lot_id + " because it was too old");
        } else {
            // On the first booking of a lot the list is created here. For later bookings, put
            // stores back the same list it already holds.
            ArrayList<BookingTime> booking_times_for_parkinglot = BookingTimeCache.chached_booking_times.get(bt.parkinglot_id);
            if (booking_times_for_parkinglot == null) {
                booking_times_for_parkinglot = new ArrayList<BookingTime>();
            }
            booking_times_for_parkinglot.add(bt);
            BookingTimeCache.chached_booking_times.put(bt.parkinglot_id, booking_times_for_parkinglot);
            Log.d(L.TAG(BookingTimeCache.class), "BookingTime of booking " + b.id + " of parkinglot " + b.parking_lot_id + " added.");
        }
    }

    /**
     * Removes all booking times from the cache
     */
    public static void clear() {
        BookingTimeCache.chached_booking_times.clear();
    }

    /**
     * Tests if there is a booking for this parkinglot that is active
     */
    public static boolean there_is_an_active_booking_of(Long parkinglot_id) {
        boolean there_is_an_active_booking_of = false;
        ArrayList<BookingTime> booking_times_for_parkinglot = BookingTimeCache.chached_booking_times.get(parkinglot_id);

        if (booking_times_for_parkinglot == null) {
            Log.d(L.TAG(BookingTimeCache.class), "There are no cached booking times for parkinglot " + parkinglot_id);
        } else {
            boolean found_one = false;
            // Walks backwards so that remove(i) only shifts entries already visited; a forward
            // walk would skip the element after each removal. The break at the first active time
            // leaves older outdated entries at lower indices for a later call.
            for (int i = booking_times_for_parkinglot.size() - 1; i >= 0; i--) {
                BookingTime bt;
                bt = booking_times_for_parkinglot.get(i);
                if (bt.is_two_days_outdated()) {
                    booking_times_for_parkinglot.remove(i);
                    Log.d(L.TAG(BookingTimeCache.class), "BookingTime of booking " + bt.booking_id + " of parkinglot " + bt.parkinglot_id + " removed because it is more than two days old.");
                } else if (bt.is_active()) {
                    found_one = true;
                    Log.d(L.TAG(BookingTimeCache.class), "BookingTime of booking " + bt.booking_id + " of parkinglot " + bt.parkinglot_id + "  has an active booking.");
                    break;
                }
            }
            if (found_one) {
                there_is_an_active_booking_of = true;
            }
        }

        return there_is_an_active_booking_of;
    }
    
    /**
     * This simple class represents the most important attributes of a parking booking for finding out 
     * if the booking is active
     */
    public static class BookingTime {
        final private Long parkinglot_id;
        final private Long starttime;
        final private Long endtime;
        final private Long booking_id;

        public BookingTime(Booking b) {
            this.parkinglot_id = b.parking_lot_id;
            // start_date and end_date must be non-null, or getTime throws while building the cache
            // entry.
            this.starttime = b.start_date.getTime();
            this.endtime = b.end_date.getTime();
            this.booking_id = b.id;
        }

        protected boolean is_active() {
            long now = System.currentTimeMillis();
            // Both comparisons are strict, so the exact start or end instant counts as inactive.
            return (now > starttime) && (now < endtime);
        }

        /**
         * @return true if the booking is more than two days outdated from now 
         */
        protected boolean is_two_days_outdated() {
            long now = System.currentTimeMillis();
            // With an endtime of T, the entry becomes outdated only once now exceeds T +
            // 172,800,000.
            return  (now > endtime + TWO_DAYS_IN_MS);
        }
    }
}
