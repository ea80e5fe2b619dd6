/*
 * Feeds a wheel of days that starts three days before a given calendar day, labels that day as
 * today, and shows earlier days in grey. Positions and days of the year map linearly through
 * DAY_OFFSET, and get_position inverts day_of_year across a year boundary. getItem writes each
 * shown day into the shared calendar before formatting it.
 */
package ch.sbb.prail.widgets.time;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.R;

import java.util.Calendar;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DayArrayAdapter extends AbstractWheelTextAdapter {
	private final int start_day;
	private final int start_year;
	private final int days_of_start_year;
	Calendar calendar;
	/**
	 * Number of past days shown before the start day, which sits at position 3.
	 */
	private static final int DAY_OFFSET = 3;
	private int days_to_be_shown = DAY_OFFSET;
	boolean dayprice_only;

	public DayArrayAdapter(Context context, Calendar calendar, boolean dayprice_only) {
		super(context, R.layout.datepicker_monthday, 0);
		start_day = calendar.get(Calendar.DAY_OF_YEAR);
		start_year = calendar.get(Calendar.YEAR);
		days_of_start_year = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
		this.calendar = calendar;
		setItemTextResource(R.id.time2_monthday);
		this.dayprice_only = dayprice_only;
	}

	public DayArrayAdapter(Context context, Calendar calendar, boolean dayprice_only, int days_to_be_shown) {
		this(context, calendar, dayprice_only);
		// Adds one for the start day, so 5 requested days give 5 + 1 + 3 = 9 wheel items.
		this.days_to_be_shown = days_to_be_shown + 1;

	}

	public int day_of_year(int position) {
		// With start day 100, position 0 is day 97 and position 3 is day 100.
		return start_day + position - DAY_OFFSET;
	}

	/**
	 * This is the inverse of day_of_year, and any earlier day clamps to the start day position. A
	 * day of the next year counts on past the start year's last day, as day_of_year does.
	 */
	public int get_position(Calendar time) {
		int other_day_of_the_year = time.get(Calendar.DAY_OF_YEAR);
		if (time.get(Calendar.YEAR) > start_year) {
			// Day 2 of the next year, after a 365 day start year, counts as 367. With start day
			// 360 that gives position 367 - 360 + 3 = 10.
			other_day_of_the_year += days_of_start_year;
		}
		int result = other_day_of_the_year - start_day + DAY_OFFSET;
		if (result < DAY_OFFSET) {
			result = DAY_OFFSET;
		}
		return result;
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		int day = start_day + index - DAY_OFFSET;
		// This changes the calendar passed to the constructor, so the caller's date is moved too.
		// Days past the start year's end roll over into the next year.
		calendar.set(Calendar.YEAR, start_year);
		// A day below 1 rolls back into the previous year because Calendar is lenient by default;
		// for example, start day 1 at index 0 gives day -2.
		calendar.set(Calendar.DAY_OF_YEAR, day);
		View view = super.getItem(index, cachedView, parent);
		TextView weekday = (TextView) view.findViewById(R.id.time2_weekday);
		if (day == start_day) {
			weekday.setText("");
		} else {
			if (dayprice_only) {
				weekday.setText(DateFormats.to_longday_format(calendar.getTime()));
			} else {
				weekday.setText(DateFormats.to_day_format(calendar.getTime()));
			}
		}
		TextView monthday = (TextView) view.findViewById(R.id.time2_monthday);
		monthday.setTextColor(Color.BLACK);
		if (day == start_day) {
			monthday.setText(S.get(R.string.android_today));
		} else {
			if (day < start_day) {
				monthday.setTextColor(monthday.getResources().getColor(R.color.parkit_lightgrey));
			}
			if (dayprice_only) {
				monthday.setText(DateFormats.to_longmonth_format(calendar.getTime()));
			} else {
				monthday.setText(DateFormats.to_month_format(calendar.getTime()));
			}
		}
		return view;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Returns empty text, since getItem fills in the labels itself.
		return "";
	}

	@Override
	public int getItemsCount() {
		return days_to_be_shown + DAY_OFFSET;
	}
}
