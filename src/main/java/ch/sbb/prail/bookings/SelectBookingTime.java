/*
 * Lets the user pick a booking start and end for one parking lot on day, hour and minute wheels,
 * keeps the pair within the lot's rules and asks the backend whether that span is bookable. The
 * caller launches it through start_for with a start and a duration, and init derives endtime,
 * reads the lot's advance limits from the cache and positions the wheels. Whichever of the two
 * date rows is selected decides whether a finished scroll writes starttime or endtime. After each
 * scroll a fixed chain of clamps runs and update_dates rewrites both labels. On OK the labels are
 * parsed back and checked against now, and a successful backend check returns start, duration and
 * price to the caller and closes the screen.
 */
package ch.sbb.prail.bookings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.widgets.time.DatePickerHelper;
import ch.sbb.prail.widgets.time.DayArrayAdapter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.parkinglot_choosetimefilter)
public class SelectBookingTime extends FragmentActivity implements OnWheelScrollListener {

	private final static String TAG = L.TAG(SelectBookingTime.class);
	
	@ViewById
	TextView title;

	@ViewById
	ImageView left_button_image;

	@ViewById
	TextView startdate;

	@ViewById
	TextView enddate;

	@ViewById
	TextView ok;

	@ViewById
	LinearLayout change_startdate, change_enddate;

	@ViewById
	WheelView day_wheel;

	@ViewById
	WheelView hour_wheel;

	@ViewById
	WheelView minute_wheel;

	/**
	 * Set by start_for. Together with starttime it gives the first endtime in init, e.g. 90
	 * minutes adds 5,400,000 ms.
	 */
	@Extra
	int duration_in_minutes;

	/**
	 * start_for never passes endtime, so init computes it. Both times are epoch milliseconds and
	 * are rewritten by every scroll and clamp.
	 */
	@Extra
	long starttime, endtime, parkinglot_id;

	/**
	 * Day-price mode books whole days only. The hour and minute wheels are hidden, and start and
	 * end snap to the day's beginning and 23:59.
	 */
	@Extra
	boolean dayprice_only;

	@ViewById
	TextView time_filter_limit;
	
	ProgressDialog check_availability_progress;
	
	/**
	 * Copied from the cached lot in init and read only by the advance-limit clamp, which day-price
	 * mode skips.
	 */
	int max_hours_to_book_in_advance;

	/**
	 * Static, so one Calendar is shared by every instance. init seeds it with the current time for
	 * the day adapter, and update_wheel overwrites it to position the wheels.
	 */
	static Calendar cal = Calendar.getInstance(Locale.getDefault());

	DayArrayAdapter day_adapter;

	@Bean
	ParkingLotsCache cache;

	/**
	 * Returns the current rounded time if the timestamp lies today, otherwise
	 * 00:00 of that day.
	 */
	public static long beginning_of_the_day_of(long timestamp_in_days) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp_in_days);

		// Now rounded to 15 minutes, the same step every DatePickerHelper call in this class uses.
		long now = DatePickerHelper.now_rounded_to(15);

		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);

		// Only the day of year is compared. With now rounded to 10:15, a timestamp on today's date
		// gives that 10:15, and any other day gives 00:00 of that day.
		boolean day_is_today = day.get(Calendar.DAY_OF_YEAR) == today
				.get(Calendar.DAY_OF_YEAR);

		if (day_is_today) {
			Log.d(L.TAG(SelectBookingTime.class), "Day is today, beginning of the day is now");
			return now;
		} else {
			Log.d(L.TAG(SelectBookingTime.class),
					"Day is not today, beginning of the day is 00:00");
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			return day.getTimeInMillis();
		}
	}

	/**
	 * Returns 23:59 of the day of the given timestamp.
	 */
	public static long end_of_the_day_of(long timestamp_in_days) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timestamp_in_days);

		// Only hour and minute change, so the result is 23:59 on the same calendar day.
		day.set(Calendar.HOUR_OF_DAY, 23);
		day.set(Calendar.MINUTE, 59);
		return day.getTimeInMillis();
	}

	/**
	 * Fires an activity to enter a time range for a given parking lot.
	 * Returned are the start time, the duration and the price calculated by
	 * the backend.
	 */
	public static void start_for(final Activity a, long time_in_millis,
			int duration_in_minutes, long parkinglot_id,
			boolean dayprice_only) {
		if (a != null) {
			// Targets the generated SelectBookingTime_ subclass. Request code 934 identifies the
			// result in the caller, and a null activity starts nothing.
			Intent intent = new Intent(a, SelectBookingTime_.class);
			intent.putExtra("starttime", time_in_millis);
			intent.putExtra("parkinglot_id", parkinglot_id);
			intent.putExtra("duration_in_minutes", duration_in_minutes);
			intent.putExtra("dayprice_only", dayprice_only);
			a.startActivityForResult(intent, 934);
		}

	}

	/**
	 * Used when a start change leaves less than an hour before endtime. Day-price mode moves the
	 * end to 23:59 of the start day; otherwise the end goes exactly one hour after the start, e.g.
	 * 14:00 gives 15:00.
	 */
	public void adapt_endtime_to_starttime() {
		if (dayprice_only) {
			endtime = end_of_the_day_of(starttime);
		} else {
			endtime = starttime + DateUtils.HOUR_IN_MILLIS;
		}
	}

	/**
	 * Mirror for an end change. Day-price mode moves the start to
	 * beginning_of_the_day_of(endtime); otherwise the start goes one hour before the end, e.g.
	 * 18:00 gives 17:00.
	 */
	public void adapt_starttime_to_endttime() {
		if (dayprice_only) {
			starttime = beginning_of_the_day_of(endtime);
		} else {
			starttime = endtime - DateUtils.HOUR_IN_MILLIS;

		}
	}

	/**
	 * Selects the end row if it is not already selected, then moves the wheels to endtime so the
	 * next scroll edits the end.
	 */
	@Click
	void change_enddate() {
		if (!change_enddate.isSelected()) {
			toggle_selection();
		}
		update_wheel(true);
	}

	/**
	 * Same as change_enddate, for the start row.
	 */
	@Click
	void change_startdate() {
		if (!change_startdate.isSelected()) {
			toggle_selection();
		}
		update_wheel(true);
	}

	/**
	 * Sends a request to the backend to check if the provided time span is
	 * available. If available, it also returns the price.
	 */
	@Background
	public void execute_is_bookable_request() {
		
		// Runs on a background thread via @Background. Both times go out in the server date
		// format, with the progress dialog created in init.
		JsonFacade.Response is_bookable_response = ParkitBackend.is_bookable(parkinglot_id, DateFormats.to_server_date_format(starttime),DateFormats.to_server_date_format(endtime), check_availability_progress);
		
		if (is_bookable_response.is_successful()) {
			
			BookingIsAvailable bookingIsAvailable = (BookingIsAvailable) is_bookable_response.content();
			
			// Save start and end time in results parameters
			Intent intent = new Intent();
			intent.putExtra("starttime_in_ms", starttime);
			// Truncated to whole minutes, e.g. 10:00 to 11:30 is 5,400,000 ms / 60000 = 90.
			intent.putExtra("duration_in_minutes", (int) ((endtime - starttime) / 60000));
			intent.putExtra("calculated_price_from_backend", bookingIsAvailable.price);
			setResult(RESULT_OK, intent);
			
			T.toast_short(R.string.android_parkinglot_detail_available);
			finish();
		} else {
			// With no server message a generic not-available hint is shown. The screen stays open
			// so other times can be tried.
			if (is_bookable_response.status_message == null) {
				T.toast_short( R.string.hint_parkinglot_not_available);
			} else {
				T.toast_short(is_bookable_response.status_message);
			}
		}
	}

	@AfterViews
	public void init() {
		endtime = starttime + (duration_in_minutes * 60 * 1000);

		ParkingLot pl = cache.get(parkinglot_id);
		// An unknown lot id triggers a cache refresh and closes the screen without setting a
		// result.
		if (pl == null) {
			cache.fetch_parkinglots();
			finish();
		} else {
			max_hours_to_book_in_advance = pl.hours_bookable_in_advance();
			time_filter_limit.setText(S.get(R.string.start_end_label_description, pl.days_bookable_in_advance()));
	
			NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0,
					23);
			hourAdapter.setItemResource(R.layout.datepicker_text);
			hourAdapter.setItemTextResource(R.id.text);
	
			hour_wheel.setViewAdapter(hourAdapter);
			hour_wheel.addScrollingListener(this);
	
			NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0,
					59, 15, "%02d");
			minAdapter.setItemResource(R.layout.datepicker_text);
			minAdapter.setItemTextResource(R.id.text);
			minute_wheel.setViewAdapter(minAdapter);
			minute_wheel.addScrollingListener(this);
	
			// Init start day adapter and wheel
		
			cal.setTimeInMillis(System.currentTimeMillis());
			// The day adapter starts from today and covers the lot's days bookable in advance; it
			// also receives the day-price flag.
			day_adapter = new DayArrayAdapter(this, cal, dayprice_only, pl.days_bookable_in_advance());
			day_wheel.addScrollingListener(this);
			day_wheel.setViewAdapter(day_adapter);
	
			// The start row is selected first, so the first scroll edits starttime and
			// toggle_selection later sees exactly one row selected.
			change_startdate.setSelected(true);
	
			endtime = starttime
					+ (duration_in_minutes * 60 * 1000);
	
			// Labels are written first, then the wheels move without animation to the stored
			// times.
			update_dates();
			update_wheel(false);
	
			title.setText(S.get(R.string.filter_lable_subtitle));
			left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow)); 
			V.show(left_button_image);
			ok.setText(R.string.start_end_button_check_availability);
	
			if (dayprice_only) {
				// If we are in dayprice only mode we need to hide the time
				// selectors
				V.hide(hour_wheel);
				V.hide(minute_wheel);
			}

			check_availability_progress = D.show_progress( this, null, R.string.android_please_wait, R.string.android_parkinglot_detail_available, false);

		}
	}

	@Click
	void left_button() {
		onBackPressed();
	}

	@Click
	void ok() {
		// Both times are re-read from the labels, so what is sent is what is shown, including the
		// day-price start and 23:59. On a parse error the values from the last scroll remain.
		try {
			starttime = DateFormats.DATEPICKER_DATE.parse(
					startdate.getText().toString()).getTime();
			endtime = DateFormats.DATEPICKER_DATE.parse(
					enddate.getText().toString()).getTime();
		} catch (ParseException e) {
			Log.w(L.FIX_ME(this), "Error in parsing", e);
		}
		// The start may not lie before now rounded to 15 minutes. Time can pass between the last
		// scroll clamp and the tap.
		if (starttime < DatePickerHelper.now_rounded_to(15)) {
			Log.d(TAG, starttime + " "
					+ DatePickerHelper.now_rounded_to(15));
			T.toast_short( R.string.android_filter_invalid_date);
		} else {
			Events.track("Detail_Book_SelectTime_CheckAvailability");
			execute_is_bookable_request();
		}
	}

	/**
	 * Called once a {@link WheelView} finishes scrolling. Takes the selected
	 * time for start or end time, applies the constraints and updates the
	 * shown dates.
	 */
	@Override
	public void onScrollingFinished(WheelView wheel) {
		Log.d(TAG, "Scrolling finished");
		// Update structures holding scroll data!
		if (change_startdate.isSelected()) {
			// The selected row decides which of the two values the wheels write.
			starttime = DatePickerHelper.get_time_from_wheel(day_adapter,
					day_wheel, hour_wheel, minute_wheel);
		} else {
			endtime = DatePickerHelper.get_time_from_wheel(day_adapter,
					day_wheel, hour_wheel, minute_wheel);
		}

		// Order of clamps: the advance limit, then the raw wheel value against now, then both
		// stored values against now, and last the one-hour gap, so the gap rule works on the
		// values the other clamps settled on.
		prevent_start_and_endtime_beyond_the_hours_bookable_in_advance();
		prevent_scrollwheel_from_selecting_a_past_date();
		prevent_start_and_endtime_in_the_past();
		prevent_endtimes_before_starttime();

		update_dates();

	}

	@Override
	public void onScrollingStarted(WheelView scrolled_wheel) {
		Log.d(TAG, "Scrolling started");
	}

	private void prevent_endtimes_before_starttime() {
		Log.d(TAG, "Prevent endtime before starttime " + starttime + " " + endtime); 
		// Keeps at least an hour between start and end by moving the value not being edited. For
		// example, end 14:30 with start scrolled to 14:00 puts the end at 15:00.
		if (change_startdate.isSelected()) {
			// we are scrolling start time.
			if (endtime - starttime < DateUtils.HOUR_IN_MILLIS) {
				adapt_endtime_to_starttime();
			}
		} else {
			// we are scrolling end, not start time
			if (endtime - starttime < DateUtils.HOUR_IN_MILLIS) {
				adapt_starttime_to_endttime();
			}
		}
	}

	private void prevent_scrollwheel_from_selecting_a_past_date() {
		Log.d(TAG, "Preventing Past date " + starttime + " " + endtime); 
		
		long now = DatePickerHelper.now_rounded_to(15);

		// Reads the wheels again instead of the stored value. A start before now resets the start
		// to now; a wheel end before now plus one hour resets both values. The wheels then animate
		// to the corrected times.
		if (change_startdate.isSelected()) {
			// the user is scrolling the start time
			if (DatePickerHelper
					.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel) < now) {
				reset_starttime(now);
				update_wheel(true);
			}
		} else {
			// he is scrolling the endtime

			if (DatePickerHelper.get_time_from_wheel(day_adapter,
					day_wheel, hour_wheel, minute_wheel) < now + DateUtils.HOUR_IN_MILLIS) {
				reset_starttime(now);
				reset_endtime(now);
				update_wheel(true);
			}
		}
	}

	private void prevent_start_and_endtime_in_the_past() {
		long now = DatePickerHelper.now_rounded_to(15);
		
		// Applies whichever row is selected. The end must lie at least an hour after now,
		// otherwise reset_endtime sets now plus one hour, or 23:59 today in day-price mode.
		if ( starttime < now  ) {
			reset_starttime(now);
		}
		
		if (endtime < now + DateUtils.HOUR_IN_MILLIS) {
			reset_endtime(now);
		}
	}

	/**
	 * Limits how far ahead start or end may be scrolled, using the lot's hours bookable in advance.
	 */
	private void prevent_start_and_endtime_beyond_the_hours_bookable_in_advance() {
		long now = DatePickerHelper.now_rounded_to(15);		
		
		// Parking lots with day price only skip this check

		if (dayprice_only == true) {
			Log.d(TAG, "Skipping 48 hours in advance check because it is dayprice only parkinglot"); 
		} else {
			if (change_startdate.isSelected()) {
				// we schedule starttime
				
				Log.d(TAG, " " + (( starttime - now) / DateUtils.HOUR_IN_MILLIS)); 
				// Integer division floors the hours ahead. With a limit of 48, a start 48 or more
				// hours out becomes now plus 47 hours, and such an end becomes now plus 48 hours,
				// one hour apart.
				if ((( starttime - now) / DateUtils.HOUR_IN_MILLIS) > (max_hours_to_book_in_advance - 1)) {
					starttime = now + ((max_hours_to_book_in_advance - 1) * 3600000);
					update_wheel(true);
				}
			} else {
				// we schedule endtime
				if (((endtime - now) / DateUtils.HOUR_IN_MILLIS) > (max_hours_to_book_in_advance - 1)) {
					endtime = now + ((max_hours_to_book_in_advance) * 3600000);
					update_wheel(true);
				}
			}
		}
	}

	public void reset_endtime(long now) {
		if (dayprice_only) {
			endtime = end_of_the_day_of(now);
		} else {
			endtime = now + DateUtils.HOUR_IN_MILLIS;
		}
	}

	public void reset_starttime(long now) {
		starttime = now;
	}

	
	/**
	 * Toggles the custom checkbox which are the dates
	 */
	private void toggle_selection() {
		// The start row takes the opposite of its old state and the end row takes the old start
		// state, so the two swap while exactly one stays selected.
		boolean old_start_selected = change_startdate.isSelected();
		change_startdate.setSelected(!old_start_selected);
		change_enddate.setSelected(old_start_selected);
		Log.d(TAG, "Toggled selection, startdate is selected " + change_startdate.isSelected() + ", enddate is selected:" + change_enddate.isSelected());
	}

	/**
	 * This method updates the start and end date UI.
	 */
	private void update_dates() {
		// The endtime takes over the minutes of the start time
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(starttime));
		// The end takes the start's minutes, e.g. start 10:15 and end 12:45 make the end 12:15.
		// The set call keeps the end's seconds.
		int startminutes = calendar.get(Calendar.MINUTE);
		
		calendar.setTime(new Date(endtime));
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), startminutes);

		endtime = calendar.getTime().getTime();
		
		Log.d(TAG, "Updating dates for parkinglot " + parkinglot_id + " to: " + starttime + " " + endtime); 
		
		// Day-price labels show the day's beginning (now rounded, if today) and 23:59 rather than
		// the raw values.
		if(dayprice_only) {
			startdate.setText(DatePickerHelper.to_string(beginning_of_the_day_of(starttime)));
			enddate.setText(DatePickerHelper.to_string(end_of_the_day_of(endtime)));
		} else {
			startdate.setText(DatePickerHelper.to_string(starttime));
			enddate.setText(DatePickerHelper.to_string(endtime));			
		}
		
	}
	
	@UiThread
	void update_wheel( boolean animate ) {
	
		Log.d(TAG, "Updating wheel " + starttime + " " + endtime); 
		
		if (change_enddate.isSelected()) {
		
			// The minute selection is only shown for the start time
			V.hide(minute_wheel);
		
			if (dayprice_only) {
				// Calendar with end of day
				cal.setTimeInMillis(end_of_the_day_of(endtime));	
			} else {
				cal.setTimeInMillis(endtime);
			}
			
		} else {
			// Day-price mode keeps the minute selection hidden, as init hides it.
			if (!dayprice_only) {
				V.show(minute_wheel);
			}
			
			if (dayprice_only) {
				cal.setTimeInMillis(beginning_of_the_day_of(starttime));
			} else {
				cal.setTimeInMillis(starttime);
			}
		}

		// Hour and minute positions use the 15-minute step, and the day position comes from the
		// adapter for cal's date.
		minute_wheel.setCurrentItem( DatePickerHelper.get_minutes_position(cal.getTimeInMillis(), 15), animate);
		hour_wheel.setCurrentItem( DatePickerHelper.get_hour_position(cal.getTimeInMillis(),15), animate);
		day_wheel.setCurrentItem(day_adapter.get_position(cal), animate);
		
		day_wheel.postInvalidate();
		
	}

}
