/*
 * Checks how the app starts under Robolectric. The launcher opens the splash screen, which hands
 * over to the map after its show time, and the map sends a logged-out user to exactly one login
 * screen. The second test moves the splash's settings from the application element onto the
 * splash's own activity element and checks that the splash still reaches the map.
 */
package ch.sbb.prail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.solderia.android.Splashscreen;
import ch.sbb.prail.login.LoginActivity_;
import ch.sbb.prail.parkinglot.map.ViewAsMap_;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenMapWhichSendsLoggedOutUserToLogin() {
		Driver.fresh();
		Activity splash = Driver.launch();
		assertEquals(Splashscreen.class, splash.getClass());
		// Nothing has started after 2900 ms. The next 200 ms make 3100 ms in all, and within that
		// time the splash starts the map.
		Driver.pass(2900);
		assertNull("the splash waits its show time", Driver.next(splash));
		Driver.pass(200);
		Activity map = Driver.next(splash);
		assertEquals(ViewAsMap_.class, map.getClass());
		// The map started this intent itself. Reading it off the map's queue and then finding the
		// queue empty proves that only one login screen was requested.
		Intent login = shadowOf(map).getNextStartedActivity();
		assertNull("one login screen", shadowOf(map).getNextStartedActivity());
		assertEquals(LoginActivity_.class, Driver.start(login).getClass());
	}

	@Test
	public void splashTakesItsSettingsFromItsOwnActivityElement() {
		Driver.fresh();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Each activity element named Splashscreen gets the application's metaData, and the
		// application then loses it, so the splash can find its settings only on its own element.
		for (ActivityInfo activity : info.activities)
			if (activity.name.equals(Splashscreen.class.getName()))
				activity.metaData = info.applicationInfo.metaData;
		info.applicationInfo.metaData = null;
		Activity splash = Driver.launch();
		// 3100 ms is the same total that reached the map in the first test.
		Driver.pass(3100);
		assertEquals(ViewAsMap_.class, Driver.next(splash).getClass());
	}
}
