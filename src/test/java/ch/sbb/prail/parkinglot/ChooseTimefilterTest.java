/*
 * Tests the time filter screen, whose day, hour and quarter-hour wheels set a start and an end
 * window. OK stores the window in static fields of ChooseTimefilter, which is why every test
 * clears it afterwards. turn moves the wheels one at a time, idling between them as a user
 * scrolling would. Other tests cover the one-hour minimum, the screen leaving the lot cache's
 * listeners, which field a resumed screen edits, and finding a day across a year end.
 */
package ch.sbb.prail.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.sbb.prail.Config;
import ch.sbb.prail.Driver;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.parkinglot.map.MapHelper;
import ch.sbb.prail.widgets.time.DatePickerHelper;
import ch.sbb.prail.widgets.time.DayArrayAdapter;

@RunWith(RobolectricTestRunner.class)
public class ChooseTimefilterTest {

	private static final long HOUR = 3600000;

	@Before
	public void fresh() {
		Driver.fresh();
		// map_center is static, so each test sets it to the configured initial center before the
		// screen opens.
		MapHelper.map_center = Util.as_location(Config.INITIAL_MAP_CENTER);
	}

	@After
	public void noFilter() {
		// The filter lives in static fields, so resetting it keeps one test's window out of the
		// next.
		ChooseTimefilter.reset_time_filter();
	}

	private static ChooseTimefilter open() {
		return (ChooseTimefilter) Driver.start(new Intent(RuntimeEnvironment.getApplication(), ChooseTimefilter_.class));
	}

	/** Turns the wheels to the items, as the user scrolls them one after the other. */
	private static void turn(ChooseTimefilter filter, int day, int hour, int quarter) {
		filter.day_wheel.setCurrentItem(day, true);
		Driver.idle();
		filter.hour_wheel.setCurrentItem(hour, true);
		Driver.idle();
		filter.minute_wheel.setCurrentItem(quarter, true);
		Driver.idle();
	}

	@Test
	public void okSetsTheWindowAndReloadsTheLotsResetClearsItAndTheCrossCloses() {
		Driver.logIn();
		ChooseTimefilter filter = open();
		// Day item 1, hour item 10, quarter item 2; the stored window must start in the future and
		// end exactly one hour (3600000 ms) later.
		turn(filter, 1, 10, 2);
		filter.findViewById(R.id.ok).performClick();
		Driver.waitUntil(filter::isFinishing);
		assertTrue(ChooseTimefilter.FILTER_IS_SET());
		assertTrue(ChooseTimefilter.FILTER_START_TIMESTAMP > System.currentTimeMillis());
		assertEquals(HOUR, ChooseTimefilter.FILTER_END_TIMESTAMP - ChooseTimefilter.FILTER_START_TIMESTAMP);

		ChooseTimefilter again = open();
		// Reopening must show the stored start; the left button text resets the filter, and the
		// right button, the cross, closes the screen.
		assertEquals("the set window is shown again", (long) ChooseTimefilter.FILTER_START_TIMESTAMP, again.starttime);
		again.findViewById(R.id.left_button_text).performClick();
		assertFalse(ChooseTimefilter.FILTER_IS_SET());
		again.findViewById(R.id.right_button).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void theWindowStartsNoEarlierThanNowAndLastsAtLeastAnHour() {
		ChooseTimefilter filter = open();
		// With every wheel at item 0, the start is now rounded by now_rounded_to(15) and the end
		// is one hour after it.
		turn(filter, 0, 0, 0);
		long now = DatePickerHelper.now_rounded_to(15);
		assertEquals(DatePickerHelper.to_string(now), filter.startdate.getText().toString());
		assertEquals(DatePickerHelper.to_string(now + HOUR), filter.enddate.getText().toString());

		// Tomorrow: the items before the shown day are past days.
		turn(filter, filter.day_wheel.getCurrentItem() + 1, 10, 0);
		// The end's hour item 10 matches the start set just above, so the end lands on the start;
		// the start must then move one hour back to keep the one-hour gap.
		filter.findViewById(R.id.change_enddate).performClick();
		Driver.idle();
		filter.hour_wheel.setCurrentItem(10, true);
		Driver.idle();
		assertEquals("an end at the start moves the start an hour back", filter.endtime - HOUR, filter.starttime);
	}

	@Test
	public void theScreenLeavesTheListenersWhileTheCacheNotifiesThem() {
		ChooseTimefilter filter = open();
		// OK closes the screen; a later notify from the cache must find it gone from the
		// listeners.
		filter.findViewById(R.id.ok).performClick();
		ParkingLotsCache cache = ParkingLotsCache_.getInstance_(RuntimeEnvironment.getApplication());
		cache.notify_listeners_of_new_parkinglots();
		assertFalse(cache.listeners.contains(filter));
	}

	@Test
	public void afterEditingTheEndALeftAndResumedScreenEditsTheStartAgain() {
		// A controller lets the test pause, stop, restart and resume the screen. After resuming
		// from editing the end, the start must be selected again, and one day ahead on the wheel
		// must put the start more than 20 hours ahead.
		ActivityController<ChooseTimefilter_> controller = Robolectric
				.buildActivity(ChooseTimefilter_.class, new Intent(RuntimeEnvironment.getApplication(), ChooseTimefilter_.class)).setup();
		ChooseTimefilter filter = controller.get();
		Driver.idle();
		filter.findViewById(R.id.change_enddate).performClick();
		Driver.idle();
		controller.pause().stop().restart().start().resume();
		Driver.idle();
		assertTrue(filter.change_startdate.isSelected());
		assertFalse(filter.change_enddate.isSelected());
		filter.day_wheel.setCurrentItem(filter.day_wheel.getCurrentItem() + 1, true);
		Driver.idle();
		assertTrue("the next day on the wheel moves the start", filter.starttime > System.currentTimeMillis() + 20 * HOUR);
	}

	@Test
	public void theDayWheelFindsADayOfTheNextYear() {
		Calendar start = Calendar.getInstance();
		start.set(2026, Calendar.DECEMBER, 30, 10, 0);
		DayArrayAdapter days = new DayArrayAdapter(RuntimeEnvironment.getApplication(), (Calendar) start.clone(), false, 7);
		Calendar chosen = Calendar.getInstance();
		chosen.set(2027, Calendar.JANUARY, 2, 10, 0);
		// Starting from 30 December, the items run 27, 28 and 29 December, the start day, then 31
		// December, 1 and 2 January, so 2 January is position 6.
		assertEquals("three past days, the start day, then three days on", 6, days.get_position(chosen));
	}
}
