/*
 * Holds one parking lot as received from the backend and derives display values from it: price
 * strings, availability, booking horizon, position and staleness. Capacity reads go through
 * actual_capacity(), which hides the stored count once last_refreshed_from_server is older than
 * the freshness window, so the timestamp must be set before capacity or staleness is asked for.
 * MarkerData copies derived values into a Serializable snapshot for map markers. Booking status
 * combines the booked_by_me flag with BookingTimeCache.
 */
package ch.sbb.prail.parkinglot;

import android.location.Location;
import android.util.Log;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.R;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.parkinglot.map.MarkerHelper;
import ch.sbb.prail.widgets.time.DatePickerHelper;

import com.activeandroid.annotation.Table;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

@Table(name = "ParkingLot")
public class ParkingLot
{
    public Long id;
    public String street;
    public String city;
    public String zip_code;
    public String lot_number;
    public String note;

    public double latitude;
    public double longitude;
    public Float hour_rate;
    public Float day_rate;
    public String timezone;

    public boolean owned_by_me = false;

    public Date bookable_until;

    /* Available spots of this ParkingLot */
    protected int actual_capacity;

    public int availability_duration_in_minutes;

    public Long last_refreshed_from_server;

    public String list_image_url;
    public String pin_image_url;
    public String logo_image_url;

    public String name;

    // If an AutoService is available for this Parkinglot
    public boolean autoServiceAvailable;

    public String image_file_name;

    public boolean booked_by_me = false;

    public boolean is_car_park = false;

    /**
     * The distance is computed once, at construction, from the last known location, so it does not
     * follow later moves of the device.
     */
    public static class MarkerData implements Serializable
    {
        public final String prices;
        public final String address;
        public final boolean is_carpark;
        public final String available_for;
        public final boolean is_mine;
        public final int capacity;
        public String distance;
        public final Long id;
        public final boolean autoServiceAvailable;
        public boolean autoServiceClicked;

        public MarkerData(ParkingLot pl)
        {
            this.id = pl.id;
            this.autoServiceAvailable = pl.autoServiceAvailable;
            this.address = pl.name;
            this.is_carpark = pl.is_car_park;
            this.available_for = pl.available_for();
            this.is_mine = pl.is_booked_by_me();
            // Is -1 when the lot's data is older than its freshness window, see actual_capacity().
            this.capacity = pl.actual_capacity();
            this.autoServiceClicked = false;

            // With both rates this gives the chf text of the hour rate, "/h | ", the chf text of
            // the day rate and "/24h". With neither rate the last branch formats "-/h", because
            // hour_rate_string() returns "-" for a missing rate.
            if (pl.has_day_rate() && pl.has_hour_rate()) {
                this.prices = S.concat(S.get(
                    R.string.chf, pl.hour_rate_string()),
                    "/h | ",
                    S.get(R.string.chf, pl.day_rate_string()),
                    "/24h");
            } else if(pl.has_day_rate()) {
                this.prices = S.get(R.string.chf, pl.day_rate_string()) + "/24h";
            } else {
                this.prices = S.get(R.string.chf, (pl.hour_rate_string() + "/h"));
            }

            final Location last_known_location = LocationService.get_last_known_location(true);
            if(last_known_location != null) {
                // distanceTo yields metres, so 2345 m becomes one_comma_of(2.345) followed by "
                // km".
                this.distance = S.one_comma_of((float) last_known_location.distanceTo(pl.position()) / 1000) + " km";
            } else {
                this.distance = "- km";
            }
        }

    }

    /**
     * Treats null and 0 as no end time; otherwise the booking is active while the current epoch
     * millis are below ends_at.
     */
    public static boolean is_active(Long ends_at) {
        if(ends_at == null || ends_at == 0) {
            return false;
        }
        Log.d(L.TAG(ParkingLot.class), "Checking if active time:" + new Date(ends_at) + ",  NOW:"+new Date(System.currentTimeMillis()));
        return (System.currentTimeMillis() < ends_at);
    }

    public int actual_capacity()
    {
        // Returns -1 instead of the stored count once the data is stale, so callers must treat a
        // negative capacity as unknown.
        return was_refreshed_too_long_ago() ? -1 : actual_capacity;
    }

    public void set_actual_capacity(int new_cap)
    {
        actual_capacity = new_cap;
    }
    public String name()
    {
        // Falls back to street when name is not present according to S.is_present.
        return S.is_present(name) ? name : street;
    }
    public String pin_url()
    {
        return pin_image_url;
    }

    public String list_icon_url()
    {
        return list_image_url;
    }

    public String logo_url()
    {
        return logo_image_url;
    }

    public String hour_rate_string()
    {
        return !has_hour_rate() ? "-" : S.two_commas_of(hour_rate);
    }

    public String day_rate_string()
    {
        return !has_day_rate() ? "-" : S.two_commas_of(day_rate);
    }

    public boolean has_day_rate()
    {
        return day_rate != null;
    }


    public boolean has_hour_rate()
    {
        return hour_rate != null;
    }


    public boolean has_only_dayprice()
    {
        return has_day_rate() && !has_hour_rate();
    }


    public boolean has_custom_pin()
    {
        return S.is_present(pin_url());
    }

    public boolean has_custom_list_icon()
    {
        return S.is_present(list_icon_url());
    }

    /* Human readable string how much must be payed for 1h */
    public String price_per_hour()
    {
        // Car parks show N/A whatever their rates are.
        return is_car_park ? "N/A" : S.two_commas_of(hour_rate) + "CHF/h";
    }

    /*  Human readable string of how long pl is available */
    public String available_for()
    {
        // Dividing by 60.0f keeps fractions: 90 minutes gives 1.5 hours and so one_comma_of(1.5) +
        // " h". 800 minutes gives about 13.3 hours, which is above 12, so the result is "12 h+".
        float hours = (availability_duration_in_minutes / 60.0f);
        return hours > 12.0f ?  "12 h+" : S.one_comma_of(hours) + " h";
    }

    public String booked_by_me()
    {
        return null;
    }

    public int days_bookable_in_advance()
    {
        // The float cast keeps the fraction for ceil: 168 hours gives 7 days, while 170 hours
        // gives 7.08 and so 8.
        return (int) Math.ceil((float)hours_bookable_in_advance()/24);
    }

    /* Hours from now (rounded to 15 min) until bookable_until, at least 168 */
    public int hours_bookable_in_advance()
    {
        // Without bookable_until the horizon is the 168-hour minimum. Otherwise the gap from now,
        // rounded by DatePickerHelper to 15 minutes, is converted to hours and rounded up: 240
        // hours ahead stays 240, and 72 hours ahead is raised to 168.
        if (bookable_until == null) {
            return 168;
        } else {
            Long now_rounded_by_15min = DatePickerHelper.now_rounded_to(15);
            int rounded_hours = (int) Math.ceil((bookable_until.getTime() - now_rounded_by_15min) / 1000.0 / 3600);

            return rounded_hours < 168 ? 168 : rounded_hours;
        }
    }


    public Location position()
    {
        Location l = new Location("");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    public LatLng position_in_latlng()
    {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int hashCode()
    {
        // Matches equals: identity is the server id, and lots without an id share hash -1.
        return id == null ? -1 : id.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        boolean same = false;
        // Equal only when this id is non-null and equals the other's id. Other fields, such as
        // capacity, are ignored, and a lot without an id equals nothing.
        if (o != null && o instanceof ParkingLot && this.id != null) {
            ParkingLot other = (ParkingLot) o;
            same = this.id.equals(other.id);
        }

        return same;
    }


    public MarkerOptions getMarker()
    {
        return MarkerHelper.create_marker_for(this);
    }

    public TimeZone timezone()
    {
        // TimeZone.getTimeZone returns GMT for an unknown id rather than failing.
        return timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone);
    }

    public boolean has_no_price()
    {
        return !has_hour_rate() && !has_day_rate();
    }


    public boolean was_refreshed_too_long_ago()
    {
        // Car parks stay fresh for 250 seconds, other lots for 60. last_refreshed_from_server must
        // be set first; ParkingLotsCache sets it on every put. The integer division truncates:
        // 61,500 ms elapsed counts as 61 s, which is stale for a plain lot but fresh for a car
        // park.
        long offset_in_seconds = is_car_park ? 250 : 60;
        return ((System.currentTimeMillis() - last_refreshed_from_server) / 1000) > offset_in_seconds;
    }

    public boolean has_an_active_booking() {
        // True only when the lot is flagged as booked by me and BookingTimeCache still holds an
        // active booking for its id; is_booked_by_me() applies the same test.
        return booked_by_me && BookingTimeCache.there_is_an_active_booking_of(id);
    }
    public boolean is_booked_by_me()
    {
        return booked_by_me && BookingTimeCache.there_is_an_active_booking_of(id);
    }
}
