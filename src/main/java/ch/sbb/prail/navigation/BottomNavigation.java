/*
 * Provides the bottom tab bar with bookings, home (map) and profile buttons, which marks the
 * current screen's tab and launches the others. The host screen calls update with a
 * NavigationStates code. That selects one button and records the code, which the click handlers
 * read to ignore taps on the current tab and to track back-navigation events when leaving a
 * booking or credit-card screen. Clicks cast the view's context to Activity, so the bar must be
 * inflated inside an Activity.
 */
package ch.sbb.prail.navigation;

import static ch.sbb.prail.navigation.NavigationStates.*;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.Events;
import ch.sbb.prail.R;
import ch.sbb.prail.bookings.ViewMyBookings;
import ch.sbb.prail.myprofile.ViewMyProfile;
import ch.sbb.prail.parkinglot.map.ViewAsMap;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.navigation_bottom)
public class BottomNavigation extends FrameLayout {

	private static final String TAG = L.TAG(BottomNavigation.class);

	@ViewById
	View bookings_button, home_button, profile_button;
	
	public BottomNavigation(Context context) {
        super(context);
    }
    
    public BottomNavigation(Context context, AttributeSet attrs){
    	super(context, attrs);
    }
    
    @UiThread
    void highlight_bookings_button() {
    	profile_button.setSelected(false);
		bookings_button.setSelected(true);
		home_button.setSelected(false);
    }

    @UiThread
    void highlight_myprofile_button() {
    	profile_button.setSelected(true);
		bookings_button.setSelected(false);
		home_button.setSelected(false);
    }

    @UiThread
    void highlight_parkinglotmap_button() {
    	profile_button.setSelected(false);
		bookings_button.setSelected(false);
		home_button.setSelected(true);
    }
    
	/**
	 * Before the first update, this holds Java's default 0, the MY_BOOKINGS value, so the bookings
	 * button does nothing until then.
	 */
	private int state;

	public void update(int state) {
		// NEW_BOOKING and ENTER_CREDIT_CARD match no case: the highlighting stays as it was, but
		// the state is still recorded. For example, update(ENTER_CREDIT_CARD) followed by a
		// profile tap tracks "CC_Check_Back" and then "Main_ProfileButton".
		switch (state) {
            case MY_BOOKINGS:
                    highlight_bookings_button();
                    break;

            case PARKING_LOTS_LIST:
            case PARKING_LOTS_MAP:
                    highlight_parkinglotmap_button();
                    break;

            case MY_PROFILE:
                    highlight_myprofile_button();
                    break;
		}

		this.state = state;
	}

	@Click
	void bookings_button() {
		if (this.state == MY_BOOKINGS) {
			Log.d(TAG, "Already at my profile return");
		} else {
			if(this.state == NEW_BOOKING){
				Events.track("Detail_Back");
			}
			else if(this.state == ENTER_CREDIT_CARD){
				Events.track("CC_Check_Back");
			}

			Events.track("Main_BookingsButton");
			ViewMyBookings.start_for((Activity) getContext(), false);			
		}
	}
	
	@Click
	void profile_button() {
		if (this.state == MY_PROFILE) {
			Log.d(TAG, "Already at mybookings return");
		} else {
			if(this.state == NEW_BOOKING){
				Events.track("Detail_Back");
			}
			else if(this.state == ENTER_CREDIT_CARD){
				Events.track("CC_Check_Back");
			}
			Events.track("Main_ProfileButton");
			ViewMyProfile.start_for((Activity) getContext());
		}
	}
	
	@Click 
	void home_button(){
		// Map and list both count as the home tab, so a tap from either is ignored.
		if (this.state == PARKING_LOTS_MAP || this.state == PARKING_LOTS_LIST) {
			Log.d(TAG, "Already at parking lots map, return");
		} else {
			if(this.state == NEW_BOOKING){
				Events.track("Detail_Back");
			}
			else if(this.state == ENTER_CREDIT_CARD){
				Events.track("CC_Check_Back");
			}
			Events.track("MainButton");
			ViewAsMap.start_for((Activity) getContext());
		}
	}
	
}
