/*
 * Lets the user pick a start and an end time for filtering parking lots, with day, hour and minute
 * wheels that edit whichever of the two dates is selected. After each scroll the picked time is
 * clamped: about a week ahead at most, not in the past, and the end at least SIXTY_MIN after the
 * start. Both labels are then redrawn. Confirming parses the labels, stores the timestamps in
 * static fields that FILTER_IS_SET guards, asks the parking lots cache to refresh, and waits as
 * its listener behind a progress dialog. The screen closes only if lots come back and not all of
 * them are reported as owned by the user; otherwise the stored timestamps are cleared.
 */
package ch.sbb.prail.parkinglot;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DI;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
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
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.parkinglot_choosetimefilter)
public class ChooseTimefilter extends FragmentActivity implements OnWheelScrollListener, ParkingLotsCache.Listener,
		DialogInterface.OnCancelListener {

	private static final String			TAG	= L.TAG(ChooseTimefilter.class);

	/**
	 * Static, so the chosen filter outlives this screen. The timestamp fields hold epoch
	 * milliseconds and are null when no filter is stored.
	 */
	public static String				FILTER_END_TIME;

	public static Long 					FILTER_END_TIMESTAMP;

	public static String				FILTER_START_TIME;

	public static Long 					FILTER_START_TIMESTAMP;

	/**
	 * Shared by the days wheel setup and update_wheel. Being static, it is reused across instances
	 * of the screen.
	 */
	static Calendar						cal = Calendar.getInstance(Locale.getDefault());

	/**
	 * Set to true only by ok. It is read through FILTER_IS_SET, which first resets a filter that
	 * has gone stale.
	 */
	private static boolean				FILTER_SET			= false;

	@Bean
	ParkingLotsCache					cache;

	@ViewById
	LinearLayout						change_enddate;

	@ViewById
	LinearLayout						change_startdate;

	DayArrayAdapter						day_adapter;

	@ViewById
	WheelView							day_wheel;

	@ViewById
	TextView							enddate;

	/**
	 * Working value in milliseconds, edited by the wheels. It is copied to the static fields only
	 * in ok.
	 */
	long								endtime;

	@ViewById
	WheelView							hour_wheel;

	@ViewById
	Button								left_button_text;

	@ViewById
	WheelView							minute_wheel;

	@ViewById
	View								ok;

	ProgressDialog						refreshing_parkinglots_dialog;

	@ViewById
	ImageView							right_button_image;

	@ViewById
	TextView							startdate;

	long								starttime;

	@ViewById
	TextView							time_filter_limit;

	@ViewById
	TextView							title;

	/**
	 * @return How long does the timefilter last in minutes?
	 */
	public static int duration_in_minutes_of_selected_timefilter(){
		// Whole minutes between the stored timestamps. For example, 14:00 to 16:30 gives 9,000,000
		// ms / 60,000 = 150. Both fields are unboxed, so they must be non-null.
		return (int) ((FILTER_END_TIMESTAMP - FILTER_START_TIMESTAMP) / (60 * 1000));
	}

	/**
	 * Has a time filter been set?
	 */
	public static boolean FILTER_IS_SET() {

		// A stored filter whose start has passed, or whose span is under SIXTY_MIN, is cleared
		// here. As a result, a filter expires once its start time goes by.
		if (selected_timefilter_is_sane() == false) {
			reset_time_filter();
		}
		return FILTER_SET;
	}

	public static void reset_time_filter() {
		FILTER_SET = false;

		Events.track("Filter_reset");

		FILTER_START_TIMESTAMP = null;
		FILTER_END_TIMESTAMP = null;


	}

	/**
	 * Is the selected time filter OK?
	 *
	 * @return true if OK, false if something is wrong with the time filter
	 *         (starttime in past, endtime before start time)
	 */
	public static boolean selected_timefilter_is_sane() {
		// Compares against the exact current time, not the rounded one. For example, a start at
		// 10:00 with an end at 10:45 fails the span test.
		return FILTER_START_TIMESTAMP != null && FILTER_END_TIMESTAMP != null && FILTER_START_TIMESTAMP >= System.currentTimeMillis()
				&& FILTER_END_TIMESTAMP - FILTER_START_TIMESTAMP >= DatePickerHelper.SIXTY_MIN;
	}

	public static void start_for(Activity activity) {
		if (activity != null) {
			Intent intent = new Intent(activity, ChooseTimefilter_.class);
			// The request code 934 identifies this screen's result to the calling activity.
			activity.startActivityForResult(intent, 934);

			activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
		}
	}

	@Click
	void change_enddate() {

		// Select the end date
		if (change_enddate.isSelected() == false) {
			toggle_selection();
		}
		update_wheel(true);
	}

	@Click
	void change_startdate() {

		// Select the start date
		if (change_startdate.isSelected() == false) {
			toggle_selection();
		}
		update_wheel(true);
	}

	@Override
	public void handle_new_parkinglots() {

		D.dismiss(refreshing_parkinglots_dialog);
		// Listens for a single result, so it stops listening as soon as one refresh has been
		// delivered.
		cache.unregister(this);

		if (cache.is_empty()) {
			handle_no_parkinglots_found();
		} else {
			if (cache.all_parkinglots_are_owned_by_me() == true) {
				handle_no_parkinglots_found();
			} else {
				finish();
			}
		}

	}

	@UiThread
	void handle_no_parkinglots_found() {
		// FILTER_SET is left as it is. The next FILTER_IS_SET call sees the null timestamps, fails
		// the sanity check and resets it.
		FILTER_END_TIMESTAMP = null;
		FILTER_START_TIMESTAMP = null;
		T.toast_short(R.string.android_filter_no_pl_found);

	}

	@AfterViews
	public void init() {
		init_hours_wheel();
		init_minutes_wheel();

		time_filter_limit.setText(S.get(R.string.filter_label_description, 7));

		title.setText(S.get(R.string.filter_lable_subtitle));

		left_button_text.setText(R.string.filter_button_reset);
		V.show(left_button_text);

		V.show(right_button_image);
		right_button_image.setImageDrawable(DR.get(R.drawable.icon_cross));

		right_button_image.setPadding((int)DI.get(R.dimen.cross_padding), (int)DI.get(R.dimen.cross_padding),(int) DI.get(R.dimen.cross_padding), (int)DI.get(R.dimen.cross_padding));

	}

	public void init_days_wheel() {

		cal.setTimeInMillis(System.currentTimeMillis());

		// Rebuilt on each resume from the current time, so day positions stay relative to today.
		day_adapter = new DayArrayAdapter(ChooseTimefilter.this, cal, false, 7);

		// Removed first, so each resume leaves this screen one listener.
		day_wheel.removeScrollingListener(this);
		day_wheel.addScrollingListener(this);
		day_wheel.setViewAdapter(day_adapter);


	}

	public void init_hours_wheel() {

		final NumericWheelAdapter numadapter_hours = new NumericWheelAdapter(this, 0, 23);

		numadapter_hours.setItemResource(R.layout.datepicker_text);
		numadapter_hours.setItemTextResource(R.id.text);

		hour_wheel.setViewAdapter(numadapter_hours);


		// The hour and minute wheels get their listener once, in init. The day wheel is re-wired
		// on every resume instead.
		hour_wheel.addScrollingListener(ChooseTimefilter.this);
	}

	public void init_minutes_wheel() {
		// Uses 15, the same step that update_wheel passes to the position helpers.
		final NumericWheelAdapter minuteadapter = new NumericWheelAdapter(this, 0, 59, 15, "%02d");

		minuteadapter.setItemResource(R.layout.datepicker_text);
		minuteadapter.setItemTextResource(R.id.text);
		minute_wheel.setViewAdapter(minuteadapter);


		minute_wheel.addScrollingListener(ChooseTimefilter.this);
	}

	@Click
	void left_button_text() {

		// Clears the stored filter but keeps the screen open. It shows a default window that
		// starts at now rounded to 15 minutes and lasts SIXTY_MIN.
		reset_time_filter();
		starttime = DatePickerHelper.now_rounded_to(15);
		endtime = starttime + DatePickerHelper.SIXTY_MIN;
		update_dates();
		update_wheel(true);
		T.toast_short(R.string.android_filter_removed);
	}

	@Click
	void ok() {

		try {
			// The labels are taken as the final values. If parsing fails, the last values derived
			// from the wheels are kept.
			starttime = DateFormats.DATEPICKER_DATE.parse(startdate.getText().toString()).getTime();
			endtime = DateFormats.DATEPICKER_DATE.parse(enddate.getText().toString()).getTime();

		} catch (ParseException e) {
			Log.w(L.FIX_ME(this), "Error in parsing", e);
		}

		// Only the start is checked here. The end is used as the scroll clamps and update_dates
		// left it.
		if (starttime < DatePickerHelper.now_rounded_to(15)) {
			Log.d(TAG, starttime + " " + DatePickerHelper.now_rounded_to(15));
			T.toast_short(R.string.android_filter_invalid_date);

		} else {

			FILTER_START_TIMESTAMP = starttime;
			FILTER_END_TIMESTAMP = endtime;

			FILTER_START_TIME = DateFormats.to_server_date_format(starttime);

			FILTER_END_TIME = DateFormats.to_server_date_format(endtime);

			FILTER_SET = true;

			Events.track("Filter_set");


			// The dialog stays up until handle_new_parkinglots dismisses it.
			refreshing_parkinglots_dialog = D.show_progress(ChooseTimefilter.this, refreshing_parkinglots_dialog,
					R.string.android_please_wait, R.string.android_filter_load_pl);

			// Refreshes with no delay, then registers so the result reaches
			// handle_new_parkinglots.
			cache.refresh_parkinglots(0);
			cache.register(this);

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Util.finish_modal(ChooseTimefilter.this);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops listening when cancelled, so a refresh that finishes later does not close the
		// screen.
		cache.unregister(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters so a refresh that finishes while the screen is paused is not delivered to
		// it.
		cache.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The day adapter must be rebuilt before update_wheel, which reads positions from it.
		init_days_wheel();

		// Every resume starts with the start label selected.
		change_startdate.setSelected(true);
		change_enddate.setSelected(false);
		// Loads the stored filter if it is still valid. Otherwise it loads a default hour-long
		// window from now rounded to 15 minutes.
		if (FILTER_IS_SET()) {

			Log.d(L.TAG(ChooseTimefilter.this), "Filter is set");

			starttime = FILTER_START_TIMESTAMP;

			endtime = FILTER_END_TIMESTAMP;

		} else {

			starttime = DatePickerHelper.now_rounded_to(15);
			endtime = starttime + DatePickerHelper.SIXTY_MIN;

		}

		update_dates();
		update_wheel(false);
	}

	@Override
	public void onScrollingFinished(WheelView scrolled_wheel) {

		Log.d(L.TAG(DatePickerHelper.class), day_wheel + " " + hour_wheel + " " + minute_wheel);

		// The wheels write into whichever time is selected. The clamps below then adjust both
		// times.
		if (change_startdate.isSelected()) {
			// We are changing the start date
			starttime = DatePickerHelper.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel);
		} else {
			// We are changing the end date
			endtime = DatePickerHelper.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel);
		}

		Log.d(TAG, "Scrolling finished, time on wheel is " + DatePickerHelper.to_string(starttime) + ", "
				+ DatePickerHelper.to_string(endtime));

		// Order matters: the week cap runs first, then the past checks, and the span rule last, so
		// the SIXTY_MIN gap holds at the end. Example: with now at 9:00, start 10:00 and the end
		// scrolled to 10:30, both past checks pass and the span rule moves the start to 9:30.
		prevent_start_and_endtime_more_than_a_week_in_the_future();

		prevent_scrollwheel_from_selecting_a_past_date();

		prevent_start_and_endtime_in_the_past();

		prevent_endtimes_before_starttime();

		update_dates();

	}

	@Override
	public void onScrollingStarted(WheelView wheel) {

		Log.d(TAG, "Scrolling started");
	}

	private void prevent_endtimes_before_starttime() {
		/**
		 * Prevent endtimes before starttime
		 */

		Log.d(TAG, "Prevent endtime before starttime " + starttime + " " + endtime);

		if (change_startdate.isSelected()) {

			// we are editing starttime

			if (endtime - starttime < DatePickerHelper.SIXTY_MIN) {
				// Example: start scrolled to 11:00 with the end at 11:30 pushes the end to 12:00.
				endtime = starttime + DatePickerHelper.SIXTY_MIN; // increase endtime
				Log.d(TAG, "Endtime increased");
			}
		} else {

			// we are editing endtime

			if (endtime - starttime < DatePickerHelper.SIXTY_MIN) { // at least one hour
				// appart, increase starttime
				Log.d(TAG, endtime - starttime + " in seconds, starttime " + starttime + ", endtime" + endtime);
				// Moves the start back, not the end forward, so the end the user scrolled to is
				// kept.
				starttime = endtime - DatePickerHelper.SIXTY_MIN; // increase starttime
				Log.d(TAG, "Starttime increased");
			}
		}
	}

	private void prevent_scrollwheel_from_selecting_a_past_date() {
		/**
		 * Prevent scrollwheel from selecting a past date
		 */

		Log.d(TAG, "Preventing Past date: " + " " + DatePickerHelper.now_rounded_to(15) + " " + starttime + " "
				+ endtime + " " + DatePickerHelper.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel));

		long now = DatePickerHelper.now_rounded_to(15);

		if (change_startdate.isSelected()) {

			// Check if date was in the past, then reset

			if (DatePickerHelper.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel) < now) {
				Log.d(TAG, "Starttime is in past");
				starttime = now;
				update_wheel(true);

			}

		}

		else {
			// Endtime must be at least one hour in the future
			if (DatePickerHelper.get_time_from_wheel(day_adapter, day_wheel, hour_wheel, minute_wheel) < now + DatePickerHelper.SIXTY_MIN) {
				Log.d(TAG, "Endtime is in past");
				// Resets both times: the start to now and the end SIXTY_MIN after it.
				starttime = now;
				endtime = now + DatePickerHelper.SIXTY_MIN; // set one hour
				update_wheel(true);

			}
		}
	}

	private void prevent_start_and_endtime_in_the_past() {

		long now = DatePickerHelper.now_rounded_to(15);

		if (starttime < now) {
			starttime = now;
		}

		if (endtime < now + DatePickerHelper.SIXTY_MIN) { // Endtime has to be at least one hour after now
			endtime = now + DatePickerHelper.SIXTY_MIN;
		}
	}

	private void prevent_start_and_endtime_more_than_a_week_in_the_future() {
		long now = DatePickerHelper.now_rounded_to(15);

		if (change_startdate.isSelected()) {

			// Starttime must be less than a week in the future

			Log.d(TAG, " " + ((starttime - now) / DatePickerHelper.SIXTY_MIN));

			// The hour count is truncated, so any start 168 or more whole hours ahead triggers.
			// The start is then capped at 167 hours: with now at Monday 9:00, the latest start is
			// the next Monday at 8:00.
			if ((starttime - now) / DatePickerHelper.SIXTY_MIN > 24L * 7L - 1L) {

				starttime = now + DatePickerHelper.SIXTY_MIN * (24L * 7L - 1L); // set 167 hours from now
				update_wheel(true);
			}

		} else {
			// Endtime must be at most a week in the future

			if ((endtime - now) / DatePickerHelper.SIXTY_MIN > 24 * 7 - 1) {
				// Caps the end at 168 hours, one hour after the latest allowed start, so a
				// SIXTY_MIN span still fits.
				endtime = now + DatePickerHelper.SIXTY_MIN * 24 * 7; // set a week from now
				update_wheel(true);
			}
		}
	}

	@Click
	void right_button() {

		Util.finish_modal(ChooseTimefilter.this);
	}

	@Override
	public void started_fetching_parkinglots() {

	}

	private void toggle_selection() {

		// The two labels are kept opposite: the end takes the start's old state.
		boolean old_start = change_startdate.isSelected();
		change_startdate.setSelected(!old_start);
		change_enddate.setSelected(old_start);

		Log.d(TAG, "Toggled selection, startdate is selected " + change_startdate.isSelected() + ", enddate is selected:"
				+ change_enddate.isSelected());
	}

	private void update_dates() {
		/**
		 * Give endtime the minutes of starttime, then show both dates
		 */
		Calendar cal2 = Calendar.getInstance();

		// Copies the start's minutes onto the end. For example, a start at 10:15 and an end at
		// 12:00 gives an end of 12:15, which is why the minute wheel is hidden while the end is
		// edited.
		cal2.setTime(new Date(starttime));
		int startminutes = cal2.get(Calendar.MINUTE);

		cal2.setTime(new Date(endtime));
		cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DAY_OF_MONTH),
				cal2.get(Calendar.HOUR_OF_DAY), startminutes);

		endtime = cal2.getTime().getTime();

		Log.d(TAG,
				"Updating dates " + starttime + " " + endtime + DatePickerHelper.to_string(starttime) + " "
						+ DatePickerHelper.to_string(endtime));

		startdate.setText(DatePickerHelper.to_string(starttime));

		enddate.setText(DatePickerHelper.to_string(endtime));

	}

	@UiThread
	void update_wheel(boolean animated) {

		Log.d(TAG, "Updating wheel " + starttime + " " + endtime);
		// Positions the wheels from the selected time, which is held in the shared calendar.
		if (change_enddate.isSelected()) {

			V.hide(minute_wheel);
			Log.d(TAG, "Using endtime ");

			cal.setTimeInMillis(endtime);
		} else {

			V.show(minute_wheel);

			Log.d(TAG, "Using starttime ");
			cal.setTimeInMillis(starttime);
		}

		Log.d(L.TAG(this), "Updating wheel to " + day_adapter.get_position(cal) + " "
				+ DatePickerHelper.get_hour_position(cal.getTimeInMillis(), 15) + " "
				+ DatePickerHelper.get_minutes_position(cal.getTimeInMillis(), 15));



		// The position helpers use the same 15-minute step as the minute adapter.
		minute_wheel
				.setCurrentItem(DatePickerHelper.get_minutes_position(cal.getTimeInMillis(), 15), animated);
		hour_wheel.setCurrentItem(DatePickerHelper.get_hour_position(cal.getTimeInMillis(), 15), animated);
		day_wheel.setCurrentItem(day_adapter.get_position(cal), animated);

		// Requests a redraw of the day wheel after its item changes.
		day_wheel.postInvalidate();

		Log.d(L.TAG(DatePickerHelper.class), day_wheel + " " + R.id.wheel2 + " " + minute_wheel);

	}

}
