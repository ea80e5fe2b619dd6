/*
 * Keeps the most recently fetched parking lots in a bounded LRU map keyed by id, and polls the
 * backend for them every 30 seconds while listeners are registered. Registering a new listener
 * restarts polling with an immediate fetch. Unregistering the last listener, or finishing a fetch
 * with none left, cancels polling. Each fetch runs in the background: listeners hear that it
 * started, lots from the response are stored with a fresh timestamp, stale lots without an active
 * booking are evicted, and listeners are told the new data is ready. Custom pin images are
 * prefetched on the UI thread as the parser extracts lots.
 */
package ch.sbb.prail.parkinglot;

import android.location.Location;
import android.support.v4.util.LruCache;
import android.util.Log;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.toasthelpers.T;

import ch.sbb.prail.Config;
import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.backend.ParkinglotResponseParser;
import ch.sbb.prail.backend.ParkinglotsResponseParser;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.parkinglot.map.MapHelper;

import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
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

@EBean(scope = EBean.Scope.Singleton)
public class ParkingLotsCache
{
    /**
     * Bounded by Config.PARKINGLOTS_CACHE_SIZE. When full, the least recently used lot is evicted,
     * and a put with an existing id replaces the old lot.
     */
    public LruCache<Long, ParkingLot> parking_lots = new LruCache<>(Config.PARKINGLOTS_CACHE_SIZE);

    private static final String TAG = L.TAG(ParkingLotsCache.class);
    /**
     * Copy-on-write, so the background fetch can iterate over the list while listeners register or
     * unregister from other threads.
     */
    public List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * A single thread runs the periodic task; periodic_parkinglots_fetching holds the one current
     * schedule.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> periodic_parkinglots_fetching;

    public interface Listener
    {
        void handle_new_parkinglots();
        void started_fetching_parkinglots();
    }

    public interface ListenerParkingLot
    {
        void onFetched(ParkingLot pl);
    }

    /**
     * Holds the cache weakly so the scheduled task does not keep it alive; once the cache is
     * collected, each run does nothing.
     */
    private static class FetchParkingLots implements Runnable
    {

        private final WeakReference<ParkingLotsCache> cache_ref;

        public FetchParkingLots(ParkingLotsCache cache)
        {
            this.cache_ref = new WeakReference<>(cache);
        }

        @Override
        public void run ()
        {
            ParkingLotsCache cache = cache_ref.get();
            if (cache != null) {
                this.cache_ref.get().fetch_parkinglots();
            }
        }
    }

    /**
     * The parser calls this for each lot it extracts, and only lots with a custom pin trigger a
     * prefetch.
     */
    private static class CacheImageExtractionHandler implements ParkinglotsResponseParser.Listener
    {
        private final WeakReference<ParkingLotsCache> cache_ref;

        public CacheImageExtractionHandler(ParkingLotsCache cache)
        {
            this.cache_ref = new WeakReference<>(cache);
        }

        @Override
        public void extracted(ParkingLot p)
        {
            if (this.cache_ref.get() != null && p.has_custom_pin()) {
                this.cache_ref.get().cache_custom_parkinglot_pin(p);
            }
        }
    }

    @UiThread
    void cache_custom_parkinglot_pin(ParkingLot pl)
    {
        Log.d(TAG, "Caching " + pl.pin_url() + " to filesystem.");
        // fetch() downloads the image into Picasso's cache without displaying it.
        Picasso.with(ParkIt.CONTEXT()).load(pl.pin_url()).fetch();
    }

    @UiThread
    void toast_parkinglot_fetcherror()
    {
        T.toast_short(R.string.android_filter_no_pl_found);
    }

    /**
     * Runs after each fetch and on unregister, so polling stops at the next of these once no
     * listener remains.
     */
    private void check_whether_to_stop_polling()
    {
        if (listeners.size() == 0) {
            stop_fetching_parkinglots_task();
        }
    }

    public void clear()
    {
        parking_lots.evictAll();
    }

    @Background
    public void fetch_parkinglots()
    {
        Log.d(TAG, "Running FetchParkingLots for " + listeners.size() + " listeners.");
        notify_listeners_of_started_fetching_parkinglots();
        ParkinglotsResponseParser response_parser = new ParkinglotsResponseParser();
        response_parser.register(new CacheImageExtractionHandler(this));
        // The request is centred on MapHelper.map_center as it is at the time of the call.
        JsonFacade.Response resp = ParkitBackend.fetch_parkinglots(MapHelper.map_center, response_parser);
        if (resp.is_successful()) {
            // The response content is expected to be a map from lot id to lot.
            HashMap<Long, ParkingLot> new_parkinglots = (HashMap<Long, ParkingLot>) resp.content();
            Log.d(L.TAG(this), "fetch_parkingots was successful,  received " + new_parkinglots.size() + " new parkinglots");
            for (Long pl_id : new_parkinglots.keySet()) {
                final ParkingLot new_pl = new_parkinglots.get(pl_id);
                // Storing each lot refreshes its timestamp, so the outdated sweep below never
                // removes a lot from this response.
                update_last_refreshed_time_of(new_pl);

                // if we have a booking for this parkinglot, but not an active one, there's something wrong
                reload_bookings_if_there_is_no_booking_for_booked_parkinglot(new_pl);
            }

            // check if cached parkinglots are outdated and remove them
            for (Long id : parking_lots.snapshot().keySet()) {
                ParkingLot pl = parking_lots.get(id);
                // Only lots missing from this response can be stale by now. They are kept while
                // they have an active booking. A lot another fetch evicted since the snapshot is
                // gone already.
                if (pl != null) {
                    remove_parkinglot_if_outdated(pl);
                }
            }

            notify_listeners_of_new_parkinglots();
            Log.d(L.TAG(this), "Fetch parkinglots was successful " + parking_lots.size());
        } else {
            Log.d(L.TAG(this), "Failed request " + Util.GSON.toJson(resp));
            toast_parkinglot_fetcherror();
        }

        // stop whenever there's no more listeners
        check_whether_to_stop_polling();
    }

    /**
     * Logs when the server flags a lot as booked by me while BookingTimeCache holds no active
     * booking for it.
     */
    private void reload_bookings_if_there_is_no_booking_for_booked_parkinglot(ParkingLot new_pl)
    {
        if (new_pl.booked_by_me && !BookingTimeCache.there_is_an_active_booking_of(new_pl.id)) {
            Log.d(L.TAG(this), "Parkinglot is booked by me but there is no active booking cached, reload bookings from server");
        }
    }

    public void remove_parkinglot_if_outdated(ParkingLot pl)
    {
        // A lot with an active booking stays cached however old its data is.
        if (pl.was_refreshed_too_long_ago() && !pl.has_an_active_booking()) {
            Log.d(L.TAG(this), "Removing parkinglot " + pl.id + " because it was refreshed too long ago");
            parking_lots.remove(pl.id);
        }
    }

    public void update_last_refreshed_time_of(ParkingLot new_pl)
    {
        Log.d(L.TAG(this), "Updating last_refreshed time of parking_lot " + new_pl.id);
        // The timestamp is set before the put, so the lot is already fresh when it becomes visible
        // in the cache.
        new_pl.last_refreshed_from_server = System.currentTimeMillis();
        parking_lots.put(new_pl.id, new_pl);
    }

    /**
     * Fetches one lot by id, stores it like a polled lot, and passes it to the listener on the
     * background thread. On failure a toast is shown and the listener is not called.
     */
    @Background
    public void fetch_parkinglot(long parkinglot_id, ListenerParkingLot listenerParkingLot)
    {
        JsonFacade.Response resp = ParkitBackend.fetch_parkinglot(parkinglot_id, new ParkinglotResponseParser());
        if (resp.is_successful()) {
            ParkingLot pl = (ParkingLot) resp.content();

            Log.d(L.TAG(this), "Fetch parkinglot successful: " + pl);

            // update parkinglot in cache
            update_last_refreshed_time_of(pl);

            // notify listener of new parkinglot
            listenerParkingLot.onFetched(pl);
        } else {
            Log.d(L.TAG(this), "Failed request ");
            toast_parkinglot_fetcherror();
        }

    }
    public ParkingLot get(Long parkinglot_id)
    {
        // LruCache rejects null keys with a NullPointerException, hence the explicit null check.
        return parkinglot_id == null ? null : parking_lots.get(parkinglot_id);
    }

    public boolean is_empty()
    {
        return parking_lots.size() == 0;
    }

    public boolean has_parkinglots() {
        return parking_lots.size() > 0;
    }

    /**
     * Returns null when the id is null or the lot is not cached, for example after an eviction.
     */
    public MarkerOptions get_marker_for(Long parkinglot_id)
    {
        MarkerOptions marker = null;
        if (parkinglot_id != null) {
            ParkingLot pl = parking_lots.get(parkinglot_id);
            if (pl == null) {
                Log.d(TAG, "get_marker - Parkinglot " + parkinglot_id + " was null ");
            } else {
                marker = pl.getMarker();
            }
        }

        return marker;
    }

    /**
     * Tests is_booked_by_me(), which means an active booking, not the owned_by_me field.
     */
    public boolean all_parkinglots_are_owned_by_me()
    {
        boolean owned_by_me = true;
        for (Long id : parking_lots.snapshot().keySet()) {
            ParkingLot pl = this.get(id);
            // Any cached lot not actively booked by me makes this false. An empty cache gives
            // true, and a lot evicted since the snapshot counts for nothing.
            if (pl != null && !pl.is_booked_by_me()) {
                owned_by_me = false;
                break;
            }
        }

        return owned_by_me;
    }


    public void notify_listeners_of_started_fetching_parkinglots()
    {
        // The copy-on-write iterator walks a snapshot, so listeners added or removed during this
        // loop do not disturb it.
        for (Listener l : listeners) {
            l.started_fetching_parkinglots();
            Log.d(L.TAG(this), "Notified " + l.getClass().getSimpleName() + " of " + parking_lots.size() + " started_fetching_parkinglots");
        }
    }

    public void notify_listeners_of_new_parkinglots()
    {
        // A copy, because a listener may unregister itself while it is notified.
        for (Listener l : new ArrayList<>(listeners)) {
            l.handle_new_parkinglots();
            Log.d(L.TAG(this), "Notified " + l.getClass().getSimpleName() + " of " + parking_lots.size() + " new parkinglots");
        }
    }

    public List<ParkingLot> parkinglots_sorted_by_distance_to_mapcenter(Location mapcenter)
    {
        // snapshot() is a copy, so sorting leaves the cache and its LRU order untouched.
        return ParkingLotsHelper.sort_by_distance_to_point(parking_lots.snapshot(), mapcenter);
    }

    /**
     * Cancels the current schedule and starts a new one: the first fetch comes after
     * delay_in_seconds, then one every 30 seconds.
     */
    public void refresh_parkinglots(int delay_in_seconds)
    {
        stop_fetching_parkinglots_task();
        start_fetching_parkinglots_task(delay_in_seconds);
    }

    private void start_fetching_parkinglots_task(int delay_in_seconds)
    {
        stop_fetching_parkinglots_task();
        // Each period is 30 seconds from the previous scheduled start; the old schedule was
        // cancelled just before, so only one is active.
        periodic_parkinglots_fetching = scheduler.scheduleAtFixedRate(new FetchParkingLots(this), delay_in_seconds, 30, TimeUnit.SECONDS);
    }

    public void start_polling()
    {
        Log.d(TAG, "Start polling, " + listeners.size() + " Listeners. ");
        start_fetching_parkinglots_task(0);
    }

    private void stop_fetching_parkinglots_task()
    {
        if (periodic_parkinglots_fetching != null && !periodic_parkinglots_fetching.isCancelled()) {
            // cancel(true) also interrupts a run in progress; the isCancelled check keeps repeated
            // stops from cancelling and logging again.
            periodic_parkinglots_fetching.cancel(true);
            Log.d(L.TAG(this), "Cancelled parkinglot fetching task");
        }
    }

    public void stop_polling() {
        stop_fetching_parkinglots_task();
        Log.d(TAG, "Stopped polling.");
    }

    public void register(Listener l)
    {
        if (l != null) {
            // A duplicate registration is ignored and does not restart polling.
            if (listeners.contains(l)) {
                Log.d(L.TAG(this), l.getClass().getSimpleName() + " is already registered, " + listeners.size() + " listeners registered.");
            } else {
                listeners.add(l);
                Log.d(L.TAG(this), "Registered " + l.getClass().getSimpleName() + ", " + listeners.size() + " listeners registered.");
                // After an add the size is at least one, so every newly registered listener
                // restarts polling with an immediate fetch.
                if(listeners.size() > 0) {
                    start_polling();
                }
            }

        }
    }

    public void unregister(Listener l)
    {
        if (l != null) {
            if (listeners.remove(l)) {
                Log.d(L.TAG(this), "Unregistered " + l.getClass().getSimpleName() + ", " + listeners.size() + " Listners registered.");
            }
            // Runs even when the listener was not registered, so an unregister still stops polling
            // when the list is empty.
            check_whether_to_stop_polling();
        }
    }

}
