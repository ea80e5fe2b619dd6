/*
 * Builds the bubble shown for a tapped parking lot marker from the ParkingLot.MarkerData attached
 * to it. getInfoWindow inflates a fresh layout on each call and fills in the address and button
 * text. It shows capacity for car parks, or prices and distance otherwise, and records a select
 * event for each kind.
 */
package ch.sbb.prail.parkinglot.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.viewhelpers.TV;

import ch.sbb.prail.Events;
import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;
import ch.sbb.prail.parkinglot.ParkingLot;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;

public class ParkingLotInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Assumes every marker carries ParkingLot.MarkerData: other data throws on the cast, and
		// null data fails at is_mine.
		ParkingLot.MarkerData marker_data = (ParkingLot.MarkerData) marker.getData();

		View bubble = ((LayoutInflater) ParkIt.CONTEXT().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.parkinglot_parkinglot_info_bubble, null);

		// booking button text for own parking lots
		if (marker_data.is_mine) {
			TV.set_text(bubble, R.id.book, S.get(R.string.parkinglot_bubble_button_booking));
		}

		TV.set_text(bubble, R.id.address, marker_data.address);

		// For a car park this overwrites the button text set for own lots, so the route label
		// wins.
		if (marker_data.is_carpark) {
			TV.set_text(bubble, R.id.book, S.get(R.string.carpark_bubble_button_route));
			Log.d(L.TAG(this), " " + S.get(R.string.android_carpark_bubble_label_title, marker_data.capacity));
			TV.set_text(bubble, R.id.prices_and_distance, S.get(R.string.android_carpark_bubble_label_title, marker_data.capacity));
			Events.track("CP_Map_Select");
		}
		else {
			Events.track("PL_Map_Select");
			TV.set_text(bubble, R.id.prices_and_distance, marker_data.prices + ", " + marker_data.distance);
		}

		return bubble;
	}
}
