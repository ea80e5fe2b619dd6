/*
 * Drives a Notifiable through enqueue, update and stop while Driver.pass advances time. The
 * notification drawer is read through Robolectric's shadow of NotificationManager. Reminder counts
 * its refreshes, and the test looks its notification up by the tag "r1" and id 7 that match its
 * id() and type().
 */
package at.solderia.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import ch.sbb.prail.Driver;

/** The notification scheduler, as a caller enqueues, repeats, updates and stops a Notifiable. */
@RunWith(RobolectricTestRunner.class)
public class NTest {

	/**
	 * delay() is in seconds. The 60 here matches the 59000 ms and 1000 ms steps of the first test.
	 */
	static class Reminder implements Notifiable {
		int runs;
		boolean repeat = true;

		@Override public int type() { return 7; }
		@Override public int delay() { return 60; }
		@Override public boolean should_be_executed() { return true; }
		@Override public void refresh() { runs++; }
		@Override public boolean should_be_executed_again() { return repeat; }
		@Override public Object id() { return "r1"; }
		@Override public Notification notification() {
			return new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentTitle("run " + runs).build();
		}
	}

	@Test
	public void enqueuedNotifiableShowsAfterItsDelayRepeatsAndStops() {
		ShadowNotificationManager drawer = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		Reminder reminder = new Reminder();
		N.enqueue(reminder);
		// Nothing is expected at 59 s. One more second reaches the 60 s delay.
		Driver.pass(59000);
		assertNull(drawer.getNotification("r1", 7));
		Driver.pass(1000);
		assertNotNull(drawer.getNotification("r1", 7));
		// A further 60 s should bring a second run, so a repeating Notifiable is expected to run
		// again after each delay.
		Driver.pass(60000);
		assertEquals(2, reminder.runs);

		N.update(reminder);
		// After update, the notification is expected to be gone until the third run, one full
		// delay later.
		assertNull(drawer.getNotification("r1", 7));
		Driver.pass(60000);
		assertEquals(3, reminder.runs);

		N.stop(reminder);
		// Two more delays pass after stop with no run, and the drawer stays empty.
		Driver.pass(120000);
		assertEquals(3, reminder.runs);
		assertNull(drawer.getNotification("r1", 7));
	}

	@Test
	public void aNotifiableAMonthAheadWaitsItsMonth() {
		ShadowNotificationManager drawer = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
		Reminder reminder = new Reminder() {
			// Thirty days is 2,592,000 s, which fits an int. In ms it is 2,592,000,000, beyond int
			// range, which is why the pass below uses a long literal.
			@Override public int delay() { return 30 * 24 * 3600; }
		};
		reminder.repeat = false;
		N.enqueue(reminder);
		Driver.pass(1000);
		assertNull(drawer.getNotification("r1", 7));
		Driver.pass(30L * 24 * 3600 * 1000);
		assertNotNull(drawer.getNotification("r1", 7));
	}
}
