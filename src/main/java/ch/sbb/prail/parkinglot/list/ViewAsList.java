/*
 * Shows the cached parking lots as a list sorted by distance, with header buttons for refresh, the
 * map view and the time filter. onCreate builds the adapter, and init attaches it to the ListView
 * once the views are injected. onResume sends an unauthenticated user to login, with the result
 * handled under request code 123. Otherwise it registers with the ParkingLotsCache and loads any
 * lots it already holds. Sorting runs in a background method, the adapter update is posted to the
 * UI thread, and the cache listener is removed again in onPause.
 */
package ch.sbb.prail.parkinglot.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.C;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.autoservice.AutoServiceListActivity_;
import ch.sbb.prail.bookings.ViewMyBookings;
import ch.sbb.prail.bookings.ViewParkinglot;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.navigation.BottomNavigation;
import ch.sbb.prail.parkinglot.ChooseTimefilter;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.parkinglot.map.ViewAsMap;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.parkinglot_list)
public class ViewAsList extends Activity
        implements ParkingLotsCache.Listener, ParkingLotListAdapter.OnItemClickListener {
    private final static String TAG = L.TAG(ViewAsList.class);

    @ViewById TextView map_button, list_button, title;
    @ViewById ImageView left_button_image, right_button_image;
    @ViewById ListView parkinglots_list;
    @ViewById View switcher_container, refresh_progress;
    @ViewById BottomNavigation navigation_bottom;

    @Bean ParkingLotsCache cache;

    private ParkingLotListAdapter adapter;

    /**
     * A null activity does nothing. If the stored preference asks for the map, the map screen
     * opens instead. Otherwise REORDER_TO_FRONT brings an existing list screen forward rather than
     * stacking a new one.
     */
    public static void start_for(Activity activity) {
        if (activity != null) {
            if (Preferences.show_parking_lots_as_map()) {
                ViewAsMap.start_for(activity);
            } else {
                Intent i = new Intent(activity, ViewAsList_.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                Events.track("Main_ShowList");
                activity.startActivity(i);
            }
        }
    }

    /**
     * 123 matches the request code used for the login screen in onResume.
     */
    @OnActivityResult(123)
    void handle_authentication(int result) {
        LoginActivity.handle_authentication_result(this, result);
    }

    @Override
    @Background
    public void handle_new_parkinglots() {
        // Runs off the UI thread because of @Background, sorting by distance with the last known
        // location. An empty result leaves the current rows and the refresh spinner unchanged.
        List<ParkingLot> sorted_parkinglots = cache.parkinglots_sorted_by_distance_to_mapcenter(LocationService.get_last_known_location());
        if (sorted_parkinglots.size() > 0) {
            update_parkinglots(sorted_parkinglots);
        }
    }

    /**
     * The adapter is created in onCreate, which runs before the views are set.
     */
    @AfterViews
    public void init() {

        title.setText("");

        V.show(list_button);
        V.show(map_button);
        // The refresh icon stays hidden and the spinner shown until update_parkinglots swaps them
        // back after the first lots arrive.
        V.conceal(left_button_image);
        V.show(refresh_progress);
        V.show(right_button_image);

        adapter.setOnItemClickListener(this);
        parkinglots_list.setAdapter(adapter);
    }

    // BUTTONS

    @Click
    void left_button() {
        Events.track("Main_refresh");
        V.conceal(left_button_image);
        V.show(refresh_progress);
        cache.refresh_parkinglots(0);
    }

    @Click
    void list_button() {
        // Stores the choice so that start_for picks the list now and on later launches. start_for
        // then reorders this screen to the front.
        Preferences.set_show_parking_lots_as_map(false);
        start_for(this);
    }

    @Click
    void map_button() {
        // Stores the choice so that later start_for calls open the map directly.
        Preferences.set_show_parking_lots_as_map(true);
        ViewAsMap.start_for(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ParkingLotListAdapter(this, R.layout.parkinglot_list_item);
        // onResume, which follows, starts the login when needed.
    }

    @Override
    public void onParkingLotClick(ParkingLot pl) {
        // A lot the user has booked opens the bookings list, and any other lot opens the detail
        // screen for its id. Each branch tracks both a total event and a list-specific event.
        if (pl.is_booked_by_me()) {
            Events.track("PL_Total_Booking");
            Events.track("PL_List_Booking");
            ViewMyBookings.start_for(this, true);
        } else {
            Events.track("PL_Total_Detail");
            Events.track("PL_List_Detail");
            ViewParkinglot.start_for(this, pl.id);
        }
    }

    @Override
    public void onAutoServiceClick(ParkingLot pl) {
        AutoServiceListActivity_.start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Stops cache callbacks while the screen is not in the foreground. onResume registers
        // again.
        cache.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unauthenticated user gets the login screen, and the rest of the setup waits for a
        // later resume.
        if (!Preferences.user_authenticated()) {
            startActivityForResult(LoginActivity.create(this), 123);
        } else {
            map_button.setSelected(false);
            list_button.setSelected(true);

            map_button.setTextColor(C.get(R.color.parkit_textgrey));
            list_button.setTextColor(C.get(android.R.color.white));

            ViewAsMap.update_timefilter_background(right_button_image);

            navigation_bottom.update(2);
            title.setText("");
            // Registering comes before the has_parkinglots check, so lots already cached show at
            // once and later fetches arrive through the listener callbacks.
            cache.register(this);
            if (cache.has_parkinglots())
                handle_new_parkinglots();
        }
    }

    @Click
    public void right_button() {
        ChooseTimefilter.start_for(this);
        Events.track("Main_filter_opened");
    }

    @Override
    @UiThread
    public void started_fetching_parkinglots() {
        V.conceal(left_button_image);
        V.show(refresh_progress);
    }

    @UiThread
    public void update_parkinglots(List<ParkingLot> parking_lots) {
        adapter.set_parkinglots(parking_lots);
        parkinglots_list.postInvalidate();

        V.conceal(refresh_progress);
        V.show(left_button_image);
    }
}
