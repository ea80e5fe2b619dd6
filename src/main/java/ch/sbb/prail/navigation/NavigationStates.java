/*
 * Integer screen codes for BottomNavigation.update; codes 1 and 2 share the home tab, and 4 and 5
 * have no tab.
 */
package ch.sbb.prail.navigation;

public class NavigationStates {

	public static final int MY_BOOKINGS = 0;

	public static final int PARKING_LOTS_MAP = 1;

	public static final int PARKING_LOTS_LIST = 2;
	
	public static final int MY_PROFILE = 3;
	
	public static final int NEW_BOOKING = 4;
	
	public static final int ENTER_CREDIT_CARD = 5;

}
