package ch.sbb.prail.parkinglot.map;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DI;
import at.solderia.applicationhelpers.DR;
import at.solderia.applicationhelpers.KB;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Config;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.autoservice.AutoServiceDialog;
import ch.sbb.prail.backend.BackendModule;
import ch.sbb.prail.backend.model.BookingResponse;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.bookings.ViewMyBookings;
import ch.sbb.prail.bookings.ViewParkinglot;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.navigation.BottomNavigation;
import ch.sbb.prail.parkinglot.CarparksCache;
import ch.sbb.prail.parkinglot.ChooseTimefilter;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLot.MarkerData;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.parkinglot.ParkingLotsHelper;
import ch.sbb.prail.parkinglot.list.ViewAsList;
import ch.sbb.prail.widgets.geocode.AutoCompleteListener;
import ch.sbb.prail.widgets.geocode.GeocodeAdapter;
import ch.sbb.prail.widgets.geocode.Geocoder;
import ch.sbb.prail.widgets.geocode.ShouldGeocodeTextWatcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

import rx.Observer;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows a map of parking lots.
 */
@EActivity(R.layout.parkinglot_map)
public class ViewAsMap extends FragmentActivity
        implements ParkingLotsCache.Listener, CarparksCache.Listener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener, Geocoder {
    static final float DEFAULT_ZOOM = 16.0F;
    private static final String TAG = L.TAG(ViewAsMap.class);

    @ViewById TextView title;
    @ViewById ImageView left_button_image;
    @ViewById ImageView right_button_image;
    @ViewById TextView map_button;
    @ViewById TextView list_button;
    @ViewById View switcher_container;
    @ViewById View refresh_progress;
    @ViewById View geocode_progress;
    @ViewById AutoCompleteTextView address;
    @ViewById BottomNavigation navigation_bottom;
    @ViewById Button toggle_map_type_button;
    @ViewById View delete_text;

    @Bean ParkingLotsCache parkinglot_cache;
    @Bean CarparksCache carpark_cache;
    GoogleMap map;
    ShouldGeocodeTextWatcher textwatcher;
    private boolean map_is_refreshing;

    @Bean
    BackendModule backend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure that map is available.
        int play_available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (play_available != ConnectionResult.SUCCESS) {
            // The same request code is used for this dialog in onCreate, onResume and init.
            GooglePlayServicesUtil.getErrorDialog(play_available, this, 484).show();
        } else if (!Preferences.user_authenticated()) {
            // onResume, which follows, shows the login screen.
        } else {
            // Inform about major changes.
            LoginActivity.showStartUpDialog(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh composite is needed on every resume because onPause unsubscribes the old one. An
        // unsubscribed CompositeSubscription immediately unsubscribes anything added later. This
        // must happen before fetchBookingsFromServer, which adds to it.
        subs = new CompositeSubscription();
        // Ensure that map is available.
        int play_available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (play_available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(play_available, this, 484).show();
        } else if (!Preferences.user_authenticated()) {
            // Show login screen.
            startActivityForResult(LoginActivity.create(this), 123);
        } else {
            Log.d(L.TAG(this), "onResume");
            fetchBookingsFromServer();
            update_timefilter_background(right_button_image);
            // The map must exist before the cache is registered and markers are drawn, because
            // refresh_markers reads map.getMarkers().
            setup_map_if_needed();
            navigation_bottom.update(1);
            parkinglot_cache.register(this);
            if (Preferences.show_carparks()) {
                carpark_cache.register(this);
            }
            map_button.setSelected(true);
            list_button.setSelected(false);
            map_button.setTextColor(getResources().getColor(android.R.color.white));
            list_button.setTextColor(getResources().getColor(R.color.parkit_textgrey));
            if (parkinglot_cache.has_parkinglots()) {
                handle_new_parkinglots();
            }
            if (carpark_cache.has_carparks()) {
                handle_new_carparks();
            }
            update_visibility_of_delete_text_button();
        }
    }

    /**
     * Starts this activity, or the list view if the user prefers the list.
     */
    public static void start_for(Activity activity) {
        // A null activity starts nothing.
        if (activity != null) {
            if (Preferences.show_parking_lots_as_map()) {
                Intent intent = new Intent(activity, ViewAsMap_.class);
                // Brings an existing instance of this activity to the front instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                Events.track("Main_ShowMap");
            } else {
                // Show list instead.
                ViewAsList.start_for(activity);
            }
        }
    }

    /**
     * Selects image for selected and unselected state of time-filter button.
     *
     * @param right_navigation_button
     * 		ImageView showing a filter.
     */
    public static void update_timefilter_background(ImageView right_navigation_button) {
        if (ChooseTimefilter.FILTER_IS_SET()) {
            right_navigation_button.setImageDrawable(DR.get(R.drawable.navigation_topnavigation_filter_selected));
        } else {
            right_navigation_button.setImageDrawable(DR.get(R.drawable.navigation_topnavigation_filter));
        }
        Log.d(L.TAG(ViewAsMap.class), "Selecting right_button_image " + ChooseTimefilter.FILTER_IS_SET());
    }

    @Override
    public String address() {
        return address.getText().toString();
    }

    @Override
    public boolean address_was_geocoded() {
        boolean geocoded = false;
        // The adapter stays null until update_geocode_suggestions sets the first suggestions.
        // Without one, the address counts as not geocoded.
        if (address.getAdapter() != null) {
            geocoded = ((GeocodeAdapter) address.getAdapter()).viewport_of(address()) != null;
        }
        return geocoded;
    }

    public void center_at(final LatLngBounds viewport) {
        // The margin dimension is converted to whole pixels and used as padding around the
        // viewport bounds.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(viewport, (int) DI.get(R.dimen.default_margin));
        map.animateCamera(cu);
        // The viewport's centre is where the camera goes, so markers are picked there and not
        // around the position the animation starts from.
        MapHelper.map_center = Util.as_location(viewport.getCenter());
        update_markers(MapHelper.map_center);
    }

    /**
     * Centers map at given point.
     *
     * @param position
     * 		Point to center map at.
     * @param zoomlevel
     * 		Zoomlevel to apply.
     */
    public void center_at_point(LatLng position, float zoomlevel) {
        Log.d(TAG, "Centering at " + position);
        // map_center is set to the target right away, so markers are picked for the destination
        // rather than the position mid-animation.
        MapHelper.map_center = Util.as_location(position);
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(position, zoomlevel);
        map.animateCamera(cu);
        update_markers(MapHelper.map_center);
    }

    /**
     * Centers map at given point.
     *
     * @param center
     * 		Point to center map at.
     * @param zoom_level
     * 		Zoomlevel to apply.
     */
    public void center_at_point(final Location center, float zoom_level) {
        if (center != null) {
            final LatLng position = new LatLng(center.getLatitude(), center.getLongitude());
            center_at_point(position, zoom_level);
        }
    }

    /**
     * Sets address attribute to an empty string and updates visibility of delete-text button.
     */
    @Click
    public void delete_text() {
        address.setText("");
        update_visibility_of_delete_text_button();
    }

    /**
     * Handles result from Login Activity.
     */
    @OnActivityResult(123)
    void handle_authentication(int result) {
        if (!LoginActivity.handle_authentication_result(this, result)) {
        }
    }

    @Override
    public void handle_new_carparks() {
        Log.d(TAG, "Handle new Carparks");
        if (carpark_cache.has_carparks()) {
            update_markers(MapHelper.map_center);
        }
    }

    /**
     * Updates visibility of refresh button and resets map_is_refreshing.
     */
    @UiThread
    @Override
    public void handle_new_parkinglots() {
        Log.d(TAG, "Handle new parkinglots: " + parkinglot_cache.parking_lots.size());
        V.conceal(refresh_progress);
        V.show(left_button_image);
        // Clears the guard that left_button checks before starting another refresh.
        map_is_refreshing = false;
        if (parkinglot_cache.has_parkinglots()) {
            update_markers(MapHelper.map_center);
        }
    }

    /**
     * Hides soft-keyboard.
     */
    @Override
    public void hide_keyboard() {
        KB.close(address);
    }

    /**
     * Hides progress-bar in input.
     */
    @UiThread
    @Override
    public void hide_progress() {
        V.hide(geocode_progress, true);
    }

    /**
     * Checks if a given parkinglot belongs to user.
     *
     * @param id
     * 		Id of parking lot to check.
     *
     * @return True if id is mine, false if id is not mine or parking lot with id isn't available.
     */
    boolean i_have_booked_this_parkinglot(Long id) {
        // A null id, or an id not in the parking-lot cache, yields false. Car parks are never
        // looked up here.
        return id != null && parkinglot_cache.get(id) != null ? parkinglot_cache.get(id).is_booked_by_me() : false;
    }

    /**
     * Ensures that Google Play Services are present and sets contexts where needed.
     */
    @AfterViews
    void init() {
        // Ensure that map is available.
        int play_available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (play_available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(play_available, this, 484).show();
        } else {
            right_button_image.setSelected(true);

            setup_map_if_needed();
            map.setOnInfoWindowClickListener(this);
            map.setOnCameraChangeListener(this);
            map.setInfoWindowAdapter(new ParkingLotInfoWindowAdapter());
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override public boolean onMarkerClick(Marker marker) {
                    boolean handled = false;
                    MarkerData pl = (MarkerData) marker.getData();
                    // Returning false lets the map show the info window as usual. Returning true
                    // consumes the click for lots with auto service.
                    if (pl.autoServiceAvailable) {
                        AutoServiceDialog.newInstance(pl).show(getSupportFragmentManager(), "dd");
                        handled = true;
                    }
                    return handled;
                }
            });
            map.setMapType(Preferences.show_map_in_satellite_view()
                    ? com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID
                    : com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
            // The label names the map type a tap switches to, not the current one.
            toggle_map_type_button.setText(Preferences.show_map_in_satellite_view() ? "Normal" : "Hybrid");
            // Set listeners
            address.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                            V.hide(geocode_progress);
                            search();
                        }
                    });
            address.setDropDownBackgroundDrawable(
                    getResources().getDrawable(R.drawable.parkinglot_searchbar_autocomplete_dropdownbackground));
            address.setDropDownVerticalOffset((int) getResources().getDimension(R.dimen.default_half_margin));
            address.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            address.setOnEditorActionListener(new AutoCompleteListener(this));

            textwatcher = new ShouldGeocodeTextWatcher(this);
            address.addTextChangedListener(textwatcher);
            address.setSelected(false);
            title.setText("");
            V.show(list_button);
            V.show(map_button);
            V.show(right_button_image);
            // The refresh icon is replaced by progress until the first parking lots arrive.
            // handle_new_parkinglots swaps them back.
            V.conceal(left_button_image);
            V.show(refresh_progress);
        }
    }

    /**
     * Opens my bookings or the parking lot whose data the clicked info-window contains.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        Log.d(TAG, "Clicked on marker:" + marker.getSnippet());
        ParkingLot.MarkerData pl = (ParkingLot.MarkerData) marker.getData();
        // Clicks on car park info windows do nothing.
        if (!pl.is_carpark) {
            Events.track("PL_Map_Booking");
            if (pl.is_mine) {
                ViewMyBookings.start_for(this, true);
            } else {
                ViewParkinglot.start_for(this, pl.id);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition new_position) {
        Log.d(TAG, "new camera position");
        update_map_center();
        update_markers(MapHelper.map_center);
        parkinglot_cache.refresh_parkinglots(1);
        if (Preferences.show_carparks()) {
            carpark_cache.refresh_carparks(1);
        }
    }

    @Override
    public void initiate_geocoding() {
        // Re-setting the same text fires the text watchers, including ShouldGeocodeTextWatcher,
        // which start geocoding.
        address.setText(address.getText().toString());
        // setText puts the cursor at the start, so it is moved back to the end of the text.
        address.setSelection(address.getText().toString().length());
    }

    /**
     * Updates parking lots around current position.
     */
    @Click
    void left_button() {
        // The flag is cleared in handle_new_parkinglots, so a new refresh is possible only after
        // results come in.
        if (map_is_refreshing) {
            Log.d(TAG, "Ignoring click because map is already refreshing.");
        } else {
            Events.track("Main_refresh");
            map_is_refreshing = true;
            V.conceal(left_button_image);
            V.show(refresh_progress);
            parkinglot_cache.refresh_parkinglots(0);
            if (Preferences.show_carparks()) {
                carpark_cache.refresh_carparks(0);
            }
        }
    }

    /**
     * Switches to list view.
     */
    @Click
    void list_button() {
        // The choice is stored, so start_for elsewhere opens the list from now on.
        Preferences.set_show_parking_lots_as_map(false);
        ViewAsList.start_for(this);
    }

    @Click
    void map_button(){
        // The choice is stored before start_for, which reads it to decide between map and list.
        Preferences.set_show_parking_lots_as_map(true);
        start_for(this);
    }

    /**
     * Checks whether a marker no longer matches its parking lot, i.e. the booking state differs
     * or, for car parks, the capacity marker differs.
     *
     * @param pl The parking lot from the cache
     * @param md The parking lot marker data
     * @return True if the marker should be replaced.
     */
    boolean marker_should_be_replaced(ParkingLot pl, MarkerData md) {
        // Defaults to true, so a missing parking lot or missing marker data always causes a
        // replacement.
        boolean should_be_replaced = true;
        if (md != null && pl != null) {
            if (pl.is_booked_by_me() && !md.is_mine) {
                Log.d(L.TAG(this), "Parkinglot " + pl.id + " is booked by me but marker is not");
            } else if (!pl.is_booked_by_me() && md.is_mine) {
                Log.d(L.TAG(this), "Parkinglot " + pl.id + " is not booked by me but marker is ");
            } else if (pl.is_car_park &&
                       !ParkingLotsHelper.have_same_capacity_marker(pl.actual_capacity(), md.capacity)) {
                Log.d(L.TAG(this), "Carpark " + pl.id + " has not the same marker then " + pl.actual_capacity() + " " + md.capacity);
            } else {
                should_be_replaced = false;
            }
        }
        return should_be_replaced;
    }

    /**
     * Centers map at my last known location.
     */
    @Click
    public void move_to_my_position() {
        Location users_last_position = LocationService.get_last_known_location(true);
        if (users_last_position == null) {
            T.toast_short(R.string.hint_unexpected_error);
        } else {
            // Zoom 12 is wider than DEFAULT_ZOOM, 16.
            center_at_point(users_last_position, 12.0F);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        parkinglot_cache.unregister(this);
        carpark_cache.unregister(this);
        if (subs != null) {
            subs.unsubscribe();
        }

    }

    private void fetchBookingsFromServer() {
        // Registering the subscription in subs lets onPause cancel the request when the activity
        // leaves the foreground.
        subs.add(
                backend.getBookings(Preferences.current_user().id, new Observer<List<BookingResponse>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    /**
                     * Refreshes the booking table with the given results.
                     */
                    @Override
                    public void onNext(List<BookingResponse> response) {
                        ViewMyBookings.refreshBookingTable(response);
                    }
                })
                );
    }

    /**
     * The parking-lot cache is checked first. The car park cache is consulted only when no parking
     * lot has this id.
     */
    public ParkingLot pl_or_cp(Long id) {
        ParkingLot pl_or_cp = parkinglot_cache.get(id);
        if (pl_or_cp == null) {
            pl_or_cp = carpark_cache.get(id);
        }
        return pl_or_cp;
    }

    private CompositeSubscription subs;

    /**
     * This method should only be called from within the main thread. It removes, replaces and
     * adds markers so that the map matches the given markers.
     *
     * @param markers_to_add A collection to take all the parking lot markers that need to be
     *                       add to the map.
     */
    @UiThread
    void refresh_markers(Map<Long, MarkerOptions> markers_to_add) {
        int replaced = 0;
        int removed = 0;
        int added = 0;
        // Markers whose id is in neither cache are left untouched. Only markers backed by a cached
        // parking lot or car park are reconciled.
        for (Marker m : map.getMarkers()) {
            MarkerData md = (MarkerData) m.getData();
            Long id = md.id;
            ParkingLot pl_or_cp = pl_or_cp(id);
            if (pl_or_cp != null) {
                boolean should_not_be_on_map_anymore = true;
                // A marker stays only if it is still among the selected nearest ones. Car park
                // markers also need car parks to be enabled in the preferences.
                if (markers_to_add.containsKey(id) && (Preferences.show_carparks() || !md.is_carpark)) {
                    should_not_be_on_map_anymore = false;
                }
                if (should_not_be_on_map_anymore) {
                    Log.d(TAG, "Marker " + id + " should not be on map anymore.");
                    // Markers of lots booked by me stay on the map even when they fall out of the
                    // selection.
                    if (!i_have_booked_this_parkinglot(id)) {
                        m.remove();
                        // Dropping the id also keeps a hidden car park from being re-added by the
                        // second loop.
                        markers_to_add.remove(id);
                        removed++;
                    }
                    // if it's my parking lot, let's leave it on the map
                    continue;
                }

                // The marker is out of date, for example its booking state or capacity marker
                // changed. It is rebuilt from the fresh options and cache data.
                boolean marker_should_be_replaced = marker_should_be_replaced(pl_or_cp, md);
                if (marker_should_be_replaced) {
                    m.remove();
                    Marker added_marker = map.addMarker(markers_to_add.get(id));
                    // Marker data must always be set, because the click and info-window listeners
                    // cast getData() to MarkerData.
                    added_marker.setData(new MarkerData(pl_or_cp));
                    markers_to_add.remove(id);
                    replaced++;
                    continue;
                }

                if (md.is_mine) {
                    Log.d(TAG, "My ParkingLot is active: " + BookingTimeCache.there_is_an_active_booking_of(md.id));
                    if (BookingTimeCache.there_is_an_active_booking_of(md.id)) {
                        // Marker is mine but my booking is still active.
                        // Leave it on the map and don't add it to the markers again.
                        replaced++;
                        markers_to_add.remove(id);
                        continue;
                    } else {
                        // The id stays in markers_to_add, so the second loop draws the lot anew.
                        m.remove();
                        continue;
                    }
                }

                // The marker already matches. Dropping the id keeps the second loop from adding a
                // duplicate.
                if (markers_to_add.containsKey(id)) {
                    replaced++;
                    markers_to_add.remove(id);
                }
            }
        }

        // now let's add all the new markers
        for (Long id : markers_to_add.keySet()) {
            ParkingLot pl_or_cp = pl_or_cp(id);
            if (pl_or_cp != null) {
                Marker added_marker = map.addMarker(markers_to_add.get(id));
                added_marker.setData(new MarkerData(pl_or_cp));
                added++;
            }
        }

        Log.d(TAG, "Added " + added + " markers, replaced " + replaced + " and removed " + removed + " markers.");
        // Releases the guard so the next update_markers call can run.
        is_updating = false;
    }

    /**
     * Opens time-filter dialog.
     */
    @Click
    public void right_button() {
        ChooseTimefilter.start_for(this);
        Events.track("Main_filter_opened");
    }

    @Override
    public void search() {
        Events.track("Main_search_used");
        LatLngBounds viewport = ((GeocodeAdapter) address.getAdapter()).viewport_of(address());
        if (viewport == null) {
            Log.d(L.TAG(this), "viewport for " + address() + " was null");
        } else {
            center_at(viewport);
        }
    }

    /**
     * Initializes the map once and centers it at the configured default position.
     */
    private void setup_map_if_needed() {
        if (map != null) {
            Log.d(L.TAG(this), "Map is already initialized.");
        } else {
            map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getExtendedMap();

            if (map == null) {
                Events.track("Failed_To_Open_Map");
                Log.w(L.FIX_ME(this), "Failed to open map, App will most like crash soon afterwards.");
            } else {
                map.setMyLocationEnabled(true);
                // The built-in my-location button is off. Centering on the user goes through
                // move_to_my_position, which uses the last known location.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                // This runs only on the first setup, so later resumes keep the current camera
                // position.
                center_at_point(Config.INITIAL_MAP_CENTER, 12.0F);
            }
        }
    }

    @UiThread
    @Override
    public void show_progress() {
        V.show(geocode_progress, true);
    }

    @UiThread
    @Override
    public void started_fetching_parkinglots() {
        V.conceal(left_button_image);
        V.show(refresh_progress);
    }

    /**
     * Toggles between satellite images and normal map.
     */
    public void toggle_map_type() {
        // The preference is flipped first. The map type, label and tracking below all read the new
        // value.
        Preferences.toggle_show_map_in_satellite_view();
        map.setMapType(Preferences.show_map_in_satellite_view()
                ? com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID
                : com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        toggle_map_type_button.setText(Preferences.show_map_in_satellite_view() ? "Normal" : "Hybrid");
        Log.d(TAG, (Preferences.show_map_in_satellite_view() ? "Enabled" : "Disabled") + " hybrid mode.");
        Events.track(Preferences.show_map_in_satellite_view() ? "Map_Hybrid" : "Map_Default");
    }

    @Click
    void toggle_map_type_button() {
        toggle_map_type();
    }

    @UiThread
    @Override
    public void update_geocode_suggestions(GeocodeAdapter geocodeAdapter) {
        // If person already moved on, forget about updating suggestions.

        if (isFinishing()) {
            return;
        }

        address.setAdapter(geocodeAdapter);
        address.showDropDown();
        KB.close(address);
    }

    /**
     * Updates current map_center to be the the center of the cameras current target.
     */
    @UiThread
    void update_map_center() {
        MapHelper.map_center = Util.as_location(map.getCameraPosition().target);
    }

    boolean is_updating = false;

    /**
     * This method will be run on the background thread queue and then later
     * invoke the refresh method on the UI thread queue, so that picking the
     * right markers does not block the UI thread.
     *
     * The loads are proportional to MAX_PARKINGLOT_MARKERS and MAX_CARPARK_MARKERS.
     *
     * @param map_center The current location of the map_center.
     */
    @Background
    public void update_markers(Location map_center) {
        // Only one marker update runs at a time. The flag is cleared at the end of
        // refresh_markers, and calls that arrive while it is set are dropped rather than queued,
        // so the map can lag behind until the next camera change or cache update.
        if (!is_updating) {
            is_updating = true;
            Map<Long, MarkerOptions> markers_to_add = new HashMap<>();

            int pl_count = 0;
            for (ParkingLot pl : parkinglot_cache.parkinglots_sorted_by_distance_to_mapcenter(map_center)) {
                markers_to_add.put(pl.id, parkinglot_cache.get_marker_for(pl.id));
                pl_count++;
                // The check comes after the increment, so exactly MAX_PARKINGLOT_MARKERS lots are
                // kept. With a limit of 50, the 50 lots nearest the map center are taken and the
                // rest are ignored.
                if (pl_count >= Config.MAX_PARKINGLOT_MARKERS) {
                    break;
                }
            }

            int cp_count = 0;
            // Car parks go into the same id-keyed map after the parking lots, so an id already
            // present would have its options overwritten by the car park's.
            for (ParkingLot cp : carpark_cache.carparks_sorted_by_distance_to_mapcenter(map_center)) {
                markers_to_add.put(cp.id, carpark_cache.get_marker_for(cp.id));
                cp_count++;
                if (cp_count >= Config.MAX_CARPARK_MARKERS) {
                    break;
                }
            }
            // refresh_markers is posted to the UI thread because markers may only be added to or
            // removed from the map there.
            refresh_markers(markers_to_add);
        }
    }

    /**
     * If address contains text, the delete-text button is made visible,
     * hidden otherwise.
     */
    @UiThread
    @Override
    public void update_visibility_of_delete_text_button() {
        Log.d(L.TAG(this), "Updating visibility of delete button, " + address.length());
        if (address.length() > 0) {
            V.show(delete_text, true);
        } else {
            V.hide(delete_text, true);
        }
    }
}
