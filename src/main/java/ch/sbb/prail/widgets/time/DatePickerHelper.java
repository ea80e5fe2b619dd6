/*
 * Converts between timestamps and the positions of day, hour and minute wheels, rounds times up to
 * minute intervals, and formats them for display. The position helpers share one static Calendar,
 * so each call sets its time before reading it. get_time_from_wheel instead builds a fresh
 * Calendar from the current time and overwrites only the day, hour and minute with the wheel
 * values.
 */
package ch.sbb.prail.widgets.time;

import android.util.Log;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

public class DatePickerHelper {
    /**
     * One hour in milliseconds, which is 3,600,000.
     */
    public static final int SIXTY_MIN = 60 * 60 * 1000;

    public static final Calendar cal = Calendar.getInstance(Locale.getDefault());


    public static int get_hour_position(long timestamp, int minute_intervall) {
        cal.setTimeInMillis(timestamp);

        // With a 15 minute interval, minute 44 gives position 2.
        int min_position = cal.get(Calendar.MINUTE) / minute_intervall;
        int hour_position = cal.get(Calendar.HOUR_OF_DAY);
        if (min_position == 60 / minute_intervall) {
            // rounded up to next hour
            hour_position += 1;
        }
        // Hour 23 plus one would be 24, which wraps to 0.
        if (hour_position >= 24) { // round up to next day
            hour_position = 0;
        }
        return hour_position;
    }


    public static int get_minutes_position(long timestamp, int minute_intervall) {
        cal.setTimeInMillis(timestamp);
        int position = cal.get(Calendar.MINUTE) / minute_intervall;
        if (position == 60 / minute_intervall) {
            position = 0;
        }
        return position;
    }


    public static long get_time_from_wheel(DayArrayAdapter day_adapter, WheelView day_wheel,
                                     WheelView hour_wheel,WheelView minutes_wheel ) {
        Log.d(L.TAG(DatePickerHelper.class), day_wheel + " " + hour_wheel + " " + R.id.datepicker_startdate_year);
        Log.d(L.TAG(DatePickerHelper.class), "Get time from wheel "+ day_wheel.getCurrentItem() + 
                       " " + hour_wheel.getCurrentItem() + " " + minutes_wheel.getCurrentItem());

        Calendar c = Calendar.getInstance(Locale.getDefault());
        // The year, seconds and milliseconds keep their values from now; only the wheel fields are
        // replaced.
        c.set(Calendar.DAY_OF_YEAR, day_adapter.day_of_year(day_wheel.getCurrentItem()));
        c.set(Calendar.HOUR_OF_DAY, hour_wheel.getCurrentItem());
        // Minutes wheel counts in 15 minute steps, so item 2 is minute 30
        c.set(Calendar.MINUTE, minutes_wheel.getCurrentItem() * 15);
        Log.d(L.TAG(DatePickerHelper.class), "Date is " + c.getTime());
        return c.getTimeInMillis();
    }



    public static long now_rounded_to(int minute_intervall) {
        long now = System.currentTimeMillis();
        return round_up_to_intervall(now, minute_intervall);
    }

    public static long round_up_to_intervall(long timestamp, int minute_intervall) {
        // Always moves forward by up to one full interval, counted from the epoch. With 15 minutes
        // (900,000 ms), 1,000,000 becomes 1,800,000, and exactly 900,000 also becomes 1,800,000.
        return (  timestamp
                  - timestamp % (minute_intervall * 60 * 1000)
                  + minute_intervall * 60 * 1000 );
    }


    public static String to_string(long timestamp) {
        return DateFormats.DATEPICKER_DATE.format(new Date(timestamp));
    }
}
