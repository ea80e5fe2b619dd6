/*
 * Keeps a size-bounded in-memory cache of carparks keyed by id, and refreshes it from the backend
 * on a schedule while listeners are registered. Each newly registered listener restarts a task
 * that runs at once and then every 100 seconds. Each run fetches carparks around the map center,
 * stamps and stores them, and notifies every listener. A run cancels the schedule once no listener
 * remains, and unregistering the last listener does the same. A failed fetch shows a toast on the
 * UI thread instead of notifying.
 */
package ch.sbb.prail.parkinglot;

import android.location.Location;
import android.support.v4.util.LruCache;
import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.toasthelpers.T;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Config;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.CarparksResponseParser;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.parkinglot.map.MapHelper;

import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Caches carparks and polls the backend for them periodically while listeners are registered.
 */
@EBean(scope = EBean.Scope.Singleton)
public class CarparksCache {

	private static final String				TAG					= L.TAG(CarparksCache.class);

	/**
	 * One thread is enough because each run only calls fetch_carparks, which the generated
	 * subclass hands off to the background executor.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * Handle of the current scheduled task. It is null until polling first starts and is replaced
	 * on each restart, so only the latest schedule can be cancelled through it.
	 */
	private ScheduledFuture<?>			periodic_carpark_fetching;

	public static Location map_center = LocationService.get_last_known_location();


	/**
	 * Holds at most Config.CARPARKS_CACHESIZE entries. When full, put evicts the least recently
	 * used carpark, so get can return null for an id that was fetched earlier.
	 */
	public LruCache<Long, ParkingLot> car_parks = new LruCache<Long, ParkingLot>(Config.CARPARKS_CACHESIZE);
	public List<Listener> listeners = new CopyOnWriteArrayList<Listener>();


	/**
	 * Sorts a snapshot, so later puts or evictions do not change the returned list. The distance
	 * is measured to the given location, not to a stored map center.
	 */
	public List<ParkingLot> carparks_sorted_by_distance_to_mapcenter(Location location_close_to_carpark){

		return ParkingLotsHelper.sort_by_distance_to_point(car_parks.snapshot(), location_close_to_carpark);
	}





	private void check_whether_to_stop_polling() {

		if (listeners.size() == 0) {
			stop_fetching_carparks_task();
		}
	}


	public void clear() {
		car_parks.evictAll();
	}
	/**
	 * Runs on a background thread through the generated subclass, so the blocking backend call
	 * stays off the UI thread. New entries are merged into the cache, not swapped in, so carparks
	 * missing from a newer response stay until they are evicted or cleared.
	 */
	@Background
	public void fetch_carparks() {

		Log.d(TAG, "Running FetchParkingLots." + listeners.size() + " listeners.");

		CarparksResponseParser parser = new CarparksResponseParser();

		JsonFacade.Response response = ParkitBackend.fetch_carparks(MapHelper.map_center, parser);

		if (response.is_successful()) {
			// Relies on the parser producing a map from carpark id to ParkingLot.
			final HashMap<Long, ParkingLot> new_carparks_map = (HashMap<Long, ParkingLot>) response.content();

			for (Long cp_id : new_carparks_map.keySet()) {

				ParkingLot new_carpark = new_carparks_map.get(cp_id);

				// Records when this entry last came from the server.
				new_carpark.last_refreshed_from_server = System.currentTimeMillis();
				car_parks.put(cp_id, new_carpark);

			}
			notify_listeners_of_new_carparks();

		} else {

			toast_carpark_fetcherror(response);

		}

		// Stop polling if no listener is listening
		check_whether_to_stop_polling();

	}

	public ParkingLot get(Long id) {

		return car_parks.get(id);
	}








	/**
	 * Returns null both for a null id and for an id that is not cached, either never fetched or
	 * already evicted.
	 */
	public MarkerOptions get_marker_for(Long carpark_id) {

		MarkerOptions res = null;

		if (carpark_id != null) {
			ParkingLot pl = car_parks.get(carpark_id);

			if (pl == null){
				Log.d(TAG, "get_marker - Carpark "+carpark_id + " was null ");
			}
			else{
				res = pl.getMarker();
			}
		}
		return res;
	}

	public boolean has_carparks() {
		return car_parks.size() > 0;
	}

	public void notify_listeners_of_new_carparks() {

		// The list is copied on each change, so screens may register or unregister on the UI
		// thread while this iterates.
		for (Listener lis : listeners) {

			lis.handle_new_carparks();
			Log.d(L.TAG(this), "Notified " + lis.getClass().getSimpleName() + " of " + car_parks.size() + " new carparks");
		}

	}

	/**
	 * Restarts the periodic fetching of carparks after the given delay.
	 */
	public void refresh_carparks(int after_how_many_seconds) {

		stop_fetching_carparks_task();
		start_fetching_carparks_task(after_how_many_seconds);

	}

	public void register(Listener listener) {
		if (listener != null) {
			if (listeners.contains(listener)) {
				Log.d(L.TAG(this), listener.getClass().getSimpleName() + " is already registered, " + listeners.size() + " listeners registered.");
			} else {

				listeners.add(listener);

				Log.d(L.TAG(this), "Registered " + listener.getClass().getSimpleName() + ", " + listeners.size() + " listeners registered.");

				if (listeners.size() > 0) {
					start_polling();
				}
			}
		}
	}

	/**
	 * Starts a new scheduled fetch-parkinglots task, cancels the current one.
	 */
	private void start_fetching_carparks_task(int after_how_many_seconds) {
		stop_fetching_carparks_task();
		// The first run comes after the given delay, and later runs start every 100 seconds. The
		// task holds the cache only through a weak reference.
		periodic_carpark_fetching = scheduler.scheduleAtFixedRate(new FetchCarparksLots(CarparksCache.this), after_how_many_seconds, 100, TimeUnit.SECONDS);

	}

	public void start_polling() {
		start_fetching_carparks_task(0);
		Log.d(TAG, "Started polling, " + listeners.size() + " Listeners. ");
	}

	private void stop_fetching_carparks_task() {
		if (periodic_carpark_fetching != null && !periodic_carpark_fetching.isCancelled()) {
			// Passing true may interrupt a run that is in progress.
			periodic_carpark_fetching.cancel(true);
		}
	}

	public void stop_polling() {
		stop_fetching_carparks_task();

		Log.d(TAG, "Stopped polling.");

	}


	@UiThread
	public void toast_carpark_fetcherror(JsonFacade.Response res) {
		// Without a status message from the backend, falls back to the generic no-carparks text.
		if (res.status_message == null) {
			T.toast_short(R.string.android_error_no_cp_found);
		} else {
			T.toast_short(res.status_message);
		}
	}

	public void unregister(Listener listener) {
		if (listener != null) {
			// remove returns false for a listener that was never registered. The polling check
			// still runs in that case.
			if (listeners.remove(listener)) {
				Log.d(L.TAG(this), "Unregistered " + listener.getClass().getSimpleName() + ", " + listeners.size() + " Listners registered.");
			}
			check_whether_to_stop_polling();
		}
	}

	public interface Listener {

		public void handle_new_carparks();

	}

	/**
	 * The weak reference keeps the scheduler from holding the cache alive. Once the cache is
	 * collected, each run does nothing.
	 */
	private static class FetchCarparksLots implements Runnable {

		private final WeakReference<CarparksCache> cache_ref;

		public FetchCarparksLots(CarparksCache carparks_cache) {
			this.cache_ref = new WeakReference<CarparksCache>(carparks_cache);
		}

		@Override
		public void run() {
			Log.d(CarparksCache.TAG, "Running Carparks.");

			CarparksCache cache = this.cache_ref.get();
			if (cache != null) {
				cache.fetch_carparks();
			}
		}
	}



}
