/*
 * Robolectric tests of the parking-lot list screen. They check that, with a faked GPS fix, the
 * screen lists lots nearest first and that a row opens either the lot or its auto services. They
 * also check that a logged-out user is sent to the login screen. Two tests use the list adapter
 * directly to check what a recycled row shows when it is rebound to another lot.
 */
package ch.sbb.prail.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.sbb.prail.Config;
import ch.sbb.prail.Driver;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.autoservice.AutoServiceListActivity_;
import ch.sbb.prail.bookings.ViewMyBookings_;
import ch.sbb.prail.bookings.ViewParkinglot_;
import ch.sbb.prail.login.LoginActivity_;
import ch.sbb.prail.parkinglot.list.ParkingLotListAdapter;
import ch.sbb.prail.parkinglot.list.ViewAsList_;
import ch.sbb.prail.parkinglot.map.MapHelper;

@RunWith(RobolectricTestRunner.class)
public class ViewAsListTest {

	@Before
	public void fresh() {
		Driver.fresh();
	}

	/**
	 * Starts the generated ViewAsList_ activity through Driver with an explicit intent.
	 */
	private static Activity open() {
		return Driver.start(new Intent(RuntimeEnvironment.getApplication(), ViewAsList_.class));
	}

	/**
	 * Robolectric's getNextStartedActivity takes the intent out of the queue, so each call sees
	 * the following start. If nothing was started it returns null, and getComponent then throws.
	 */
	private static String next(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Linear search of the adapter for a lot id. It gives -1 while the lot is not loaded, and the
	 * waits below rely on that.
	 */
	private static int position(ListView rows, long id) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (((ParkingLot) rows.getAdapter().getItem(i)).id == id) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void listShowsLotsByDistanceAndOpensTheLotOrItsAutoServices() {
		Driver.logIn();
		// The fix is placed and the provider enabled before open(), so the screen can already get
		// a last known position when it starts.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(46.942);
		here.setLongitude(7.451);
		here.setTime(System.currentTimeMillis());
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MapHelper.map_center = Util.as_location(Config.INITIAL_MAP_CENTER);

		Activity list = open();
		ListView rows = list.findViewById(R.id.parkinglots_list);
		// The rows arrive asynchronously, so the test waits until all three lots are present
		// before it compares their order.
		Driver.waitUntil(() -> position(rows, 1) >= 0 && position(rows, 2) >= 0 && position(rows, 3) >= 0);
		// From 46.942, 7.451 lot 3 lies nearest and lot 1 farthest, so the rows must read 3, 2, 1.
		assertTrue("nearest first", position(rows, 3) < position(rows, 2) && position(rows, 2) < position(rows, 1));

		View row = rows.getAdapter().getView(position(rows, 3), null, rows);
		row.findViewById(R.id.parkinglot_list_parkinglot_item).performClick();
		ParkingLot lot = (ParkingLot) rows.getAdapter().getItem(position(rows, 3));
		assertEquals(lot.is_booked_by_me() ? ViewMyBookings_.class.getName() : ViewParkinglot_.class.getName(), next(list));

		// Lot 1 offers auto services, so its auto-service item must be visible before it can be
		// clicked.
		View with_service = rows.getAdapter().getView(position(rows, 1), null, rows);
		assertEquals(View.VISIBLE, with_service.findViewById(R.id.parkinglot_list_autoservice_item).getVisibility());
		with_service.findViewById(R.id.parkinglot_list_autoservice_item).performClick();
		assertEquals(AutoServiceListActivity_.class.getName(), next(list));
	}

	@Test
	public void openedLoggedOutTheListAsksForTheLogin() {
		// No Driver.logIn here, so the screen has no session when it opens.
		Activity list = open();
		assertEquals(LoginActivity_.class.getName(), next(list));
		// The first call already took the login intent, so null here means exactly one screen was
		// started.
		assertNull("one login screen", shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aRecycledRowShowsThePricesItHidBefore() {
		// One lot without rates and one with both rates, so the same row view has to switch the
		// price views from hidden to shown.
		ParkingLot without = new ParkingLot();
		without.id = 1L;
		ParkingLot with = new ParkingLot();
		with.id = 2L;
		with.hour_rate = 2f;
		with.day_rate = 20f;
		ParkingLotListAdapter adapter = new ParkingLotListAdapter(RuntimeEnvironment.getApplication(), R.layout.parkinglot_list_item);
		adapter.set_parkinglots(Arrays.asList(without, with));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		View row = adapter.getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.hourprice).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.dayprice).getVisibility());
		// The row is passed back as convertView, as a ListView does when it recycles a row, so the
		// adapter must set the price views visible again.
		adapter.getView(1, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.hourprice).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.dayprice).getVisibility());
	}

	@Test
	public void aRecycledRowKeepsItsPinWhenTheFormerLotsIconArrivesLate() {
		// Lot 1 has an icon URL on the server; lot 2 has none and so shows the adapter's pin.
		String icon_url = Driver.SERVER.url() + "/images/31.png";
		ParkingLot remote = new ParkingLot();
		remote.id = 1L;
		remote.list_image_url = icon_url;
		ParkingLot local = new ParkingLot();
		local.id = 2L;
		ParkingLotListAdapter adapter = new ParkingLotListAdapter(RuntimeEnvironment.getApplication(), R.layout.parkinglot_list_item);
		adapter.set_parkinglots(Arrays.asList(remote, local));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		View row = adapter.getView(0, null, parent);
		adapter.getView(1, row, parent);
		ImageView icon = row.findViewById(R.id.parkinglot_list_parkinglot_item_icon);
		// This is the drawable the row shows once it is bound to the local lot; the late icon must
		// not replace it.
		Drawable pin = icon.getDrawable();
		ImageView other = new ImageView(RuntimeEnvironment.getApplication());
		// The same URL is loaded into an unrelated view, so once it has a drawable, the request
		// the row made for lot 1 has had time to finish too.
		Picasso.with(RuntimeEnvironment.getApplication()).load(icon_url).into(other);
		// The loader hands its results over in batches, after a delay on the app's clock.
		Driver.waitUntil(() -> {
			Driver.pass(250);
			return other.getDrawable() != null;
		});
		assertSame(pin, icon.getDrawable());
	}
}
