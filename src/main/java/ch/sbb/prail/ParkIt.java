package ch.sbb.prail;

import android.app.Application;
import android.content.Context;

import at.solderia.android.jsonfacade.JF;
import at.solderia.android.loghelpers.L;
import at.solderia.android.notifications.N;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.TV;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.App;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.bookings.BookingNotifications;
import ch.sbb.prail.parkinglot.map.MarkerHelper;

import com.activeandroid.ActiveAndroid;

/**
 * The Application: keeps the application context for the static helpers and initializes them
 * before any activity starts.
 */
public class ParkIt extends Application
{
	private static Context context;

	/**
	 * The application context, set in onCreate.
	 */
	public static Context CONTEXT()
	{
		return context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();

		ActiveAndroid.initialize(this);

		// L first: the other helpers' tags are built from its app name.
		L.init(context);
		App.init(context, L.TAG(this));
		S.init(context);
		T.init(context);
		V.init(context);
		TV.init(context);
		N.init(context);
		JF.init(context);
		LocationService.init(context, Util.as_location(Config.INITIAL_MAP_CENTER));
		BookingNotifications.init(context);
		// Needs App.init, since it reads its dimensions through DI.
		MarkerHelper.init(context);
	}
}
