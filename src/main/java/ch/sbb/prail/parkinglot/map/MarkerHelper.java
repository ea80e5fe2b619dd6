/*
 * Builds Google Maps marker options for parking lots, along with the pin images they use. init
 * must run before any other method, because it fills the static icon fields, which are null until
 * then. To make each car park pin, init stamps a text tag onto a scaled background bitmap and
 * recycles that background once all icons exist. create_marker_for picks an icon in a fixed order:
 * booked, then car park by capacity, then provider pin, then private. Provider pins are fetched by
 * URL and kept in CUSTOM_PINS.
 */
package ch.sbb.prail.parkinglot.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.LruCache;

import at.solderia.applicationhelpers.DI;
import at.solderia.applicationhelpers.DR;

import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class MarkerHelper {

	/**
	 * Scaled car park background. It is only valid inside init, between its creation and the
	 * recycle at the end, so single_tag and double_tag work only when called from init.
	 */
	private static Bitmap CARPARK_PIN;
	private static BitmapDescriptor PIN_BOOKED;
	private static BitmapDescriptor PIN_PRIVATE;
	private static BitmapDescriptor AMOUNT_ZERO;
	private static BitmapDescriptor TIMED_OUT;
	private static BitmapDescriptor LESS_THAN_FIVE;
	private static BitmapDescriptor MORE_THAN_FIVE;
	private static BitmapDescriptor MORE_THAN_TEN;
	private static BitmapDescriptor MORE_THAN_TWENTY;
	private static BitmapDescriptor MORE_THAN_FIFTY;
	private static BitmapDescriptor MORE_THAN_NINETY_NINE;
	private static Paint text_paint;
	private static Paint tag_paint;

	// cache of custom pins, keyed by pin url
	private static LruCache<String, BitmapDescriptor> CUSTOM_PINS = new LruCache<String, BitmapDescriptor>(2 * 1024 * 1024);

	/**
	 * Maps a capacity to a pin by the first range that matches: -1 is timed out, then 99 and up,
	 * 50 to 98, 20 to 49, 10 to 19, 5 to 9, and 1 to 4. Everything else, meaning 0 or other
	 * negatives, gets the zero pin. For example, 37 fails the 99 and 50 checks and gets the 20+
	 * pin, while -3 falls through to zero. Returns null before init has run.
	 */
	public static BitmapDescriptor carpark_icon_for(int capacity) {
		return capacity == -1 ? MarkerHelper.TIMED_OUT : capacity >= 99 ? MarkerHelper.MORE_THAN_NINETY_NINE : capacity >= 50 ? MarkerHelper.MORE_THAN_FIFTY : capacity >= 20 ? MarkerHelper.MORE_THAN_TWENTY : capacity >= 10 ? MarkerHelper.MORE_THAN_TEN : capacity >= 5 ? MarkerHelper.MORE_THAN_FIVE : capacity > 0 ? MarkerHelper.LESS_THAN_FIVE : MarkerHelper.AMOUNT_ZERO;
	}

	public static MarkerOptions create_marker_for(ParkingLot pl) {
		// Returns null for a null lot and whenever a provider pin cannot be loaded, so callers
		// must handle null.
		if (pl == null) {
			return null;
		}

		MarkerOptions parking_lot_marker = new MarkerOptions();

		// pin: parking booked?
		if (pl.is_booked_by_me()) {
			// A booking wins over every other branch, so a booked car park shows this pin and no
			// capacity.
			parking_lot_marker.icon(MarkerHelper.PIN_BOOKED);
		}
		// pin: car park?
		else if (pl.is_car_park) {
			parking_lot_marker.icon(MarkerHelper.carpark_icon_for(pl.actual_capacity()));
		}
		// pin: provider specific?
		else if (pl.has_custom_pin()) {
			// A cache hit skips the fetch. Failed loads return before the put, so they are tried
			// again on the next call.
			BitmapDescriptor custom_pin = CUSTOM_PINS.get(pl.pin_url());
			if (custom_pin == null) {
				// fetch that pin
				Bitmap public_pin = null;
				try {
					// Picasso's get() loads synchronously, so this blocks the calling thread until
					// the image arrives or the load fails.
					public_pin = Picasso.with(ParkIt.CONTEXT()).load(pl.pin_url()).get();
				}
				catch (IOException e) {
					// A failed fetch drops the whole marker instead of falling back to the private
					// pin.
					return null;
				}
				// Both branches below end with a bitmap at the private pin size, so provider pins
				// match PIN_PRIVATE.
				if (public_pin == null) {
					// When Picasso yields no bitmap, DR.get is tried with the same URL and the
					// private pin size; null is returned only if that also gives null.
					public_pin = DR.get(pl.pin_url(), (int) DI.get(R.dimen.marker_private_width), (int) DI.get(R.dimen.marker_private_height));
					if (public_pin == null) {
						return null;
					}
				}
				else {
					// correct bitmap size
					public_pin = Bitmap.createScaledBitmap(public_pin, (int) DI.get(R.dimen.marker_private_width), (int) DI.get(R.dimen.marker_private_height), true);
				}

				// memo.
				custom_pin = BitmapDescriptorFactory.fromBitmap(public_pin);
				// Only successful pins are stored; once the LruCache evicts an entry, that pin is
				// fetched again.
				CUSTOM_PINS.put(pl.pin_url(), custom_pin);
			}

			// set marker icon
			parking_lot_marker.icon(custom_pin);
		}
		// pin: just a private parking lot
		else {
			parking_lot_marker.icon(MarkerHelper.PIN_PRIVATE);
		}
		// Every non-null result is visible, placed at the lot's latitude and longitude, and not
		// draggable.
		parking_lot_marker.visible(true);
		parking_lot_marker.position(new LatLng(pl.latitude, pl.longitude));
		parking_lot_marker.draggable(false);

		return parking_lot_marker;
	}

	/**
	 * Draws text centered on a double tag and places the tag over the top right of the car park
	 * background. The canvas is wider by marker_right_offset and taller by marker_top_offset. The
	 * background is drawn marker_top_offset down, so the tag, drawn at y 0, sits above it.
	 */
	private static Bitmap double_tag(Resources r, String text) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap pin_with_border = Bitmap.createBitmap(MarkerHelper.CARPARK_PIN.getWidth() + (int) DI.get(R.dimen.marker_right_offset), MarkerHelper.CARPARK_PIN.getHeight() + (int) DI.get(R.dimen.marker_top_offset), conf);
		Canvas pin_with_border_canvas = new Canvas(pin_with_border);

		// copy bg image
		pin_with_border_canvas.drawBitmap(MarkerHelper.CARPARK_PIN, 0, (int) DI.get(R.dimen.marker_top_offset), MarkerHelper.tag_paint);

		// create tag
		Bitmap tag = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.parkinglots_carparkmarker_doubletag), (int) DI.get(R.dimen.marker_double_tag_width), (int) DI.get(R.dimen.marker_tag_height), false);

		// create tags text
		Canvas c = new Canvas(tag);
		Rect bounds = new Rect();
		// Sets the shared paint to the double text size and leaves it there. That is why init
		// draws both single tags first and resets the size on each call.
		MarkerHelper.text_paint.setTextSize(DI.get(R.dimen.marker_doubletext_size));
		MarkerHelper.text_paint.getTextBounds(text, 0, text.length(), bounds);

		// Centers the text: x is (tag width - text width) / 2, and the baseline is the text height
		// plus half the spare height. For a 60 by 24 tag and 20 by 12 text, that gives x 20 and
		// baseline 18.
		c.drawText(text, (DI.get(R.dimen.marker_double_tag_width) - bounds.width()) / 2, bounds.height() + (DI.get(R.dimen.marker_tag_height) - bounds.height()) / 2, MarkerHelper.text_paint);

		// The tag's left edge goes at background width minus tag width plus marker_carpark_offset,
		// so its right edge overhangs the background by that offset, into the extra right margin.
		c.save();

		// copy tag + text
		pin_with_border_canvas.drawBitmap(tag, MarkerHelper.CARPARK_PIN.getWidth() - c.getWidth() + DI.get(R.dimen.marker_carpark_offset), 0.f, MarkerHelper.tag_paint);

		return pin_with_border;
	}

	/**
	 * Calling this again rebuilds every icon from a freshly decoded background; only the two
	 * paints are reused.
	 */
	public static void init(Context c) {
		Resources r = c.getResources();

		// The paints are created on the first call only and kept for later calls. The text size
		// is set on each call, because double_tag leaves the shared paint at the double size.
		if (MarkerHelper.text_paint == null) {
			MarkerHelper.text_paint = new Paint();
			MarkerHelper.text_paint.setAntiAlias(true);
			MarkerHelper.text_paint.setColor(r.getColor(android.R.color.white));
			MarkerHelper.text_paint.setStrokeWidth(4.f);
		}
		MarkerHelper.text_paint.setTextSize(DI.get(R.dimen.marker_text_size));

		if (MarkerHelper.tag_paint == null) {
			MarkerHelper.tag_paint = new Paint();
			MarkerHelper.tag_paint.setAntiAlias(true);
			MarkerHelper.tag_paint.setFilterBitmap(true);
			MarkerHelper.tag_paint.setDither(true);
		}

		// Background for the car park pins, kept only until the tags below are drawn.
		MarkerHelper.CARPARK_PIN = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pin_public), (int) DI.get(R.dimen.marker_carpark_width), (int) DI.get(R.dimen.marker_carpark_height), true);

		MarkerHelper.PIN_PRIVATE = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pin_private_free), (int) DI.get(R.dimen.marker_private_width), (int) DI.get(R.dimen.marker_private_height), true));

		MarkerHelper.PIN_BOOKED = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pin_meiner), (int) DI.get(
				R.dimen.marker_private_width),
				(int) DI.get(R.dimen.marker_private_height), true));

		// Single tags are drawn before any double tag because they use the text size set above,
		// and double_tag changes it. Zero uses the off tag; timed out uses the green one.
		MarkerHelper.AMOUNT_ZERO = BitmapDescriptorFactory.fromBitmap(MarkerHelper.single_tag(r, "0", false));
		MarkerHelper.TIMED_OUT = BitmapDescriptorFactory.fromBitmap(MarkerHelper.single_tag(r, "-", true));
		// These labels match the ranges in carpark_icon_for, so changing one means changing the
		// other.
		MarkerHelper.LESS_THAN_FIVE = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "<5"));
		MarkerHelper.MORE_THAN_FIVE = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "5+"));
		MarkerHelper.MORE_THAN_TEN = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "10+"));
		MarkerHelper.MORE_THAN_TWENTY = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "20+"));
		MarkerHelper.MORE_THAN_FIFTY = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "50+"));
		MarkerHelper.MORE_THAN_NINETY_NINE = BitmapDescriptorFactory.fromBitmap(MarkerHelper.double_tag(r, "99+"));

		// free background image
		MarkerHelper.CARPARK_PIN.recycle();
	}

	/**
	 * Like double_tag, but with the narrower single tag in green or off artwork. Needs CARPARK_PIN
	 * to be alive and uses whatever text size the shared paint currently holds.
	 */
	private static Bitmap single_tag(Resources r, String text, boolean tag_is_green) {
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		Bitmap pin_with_border = Bitmap.createBitmap(MarkerHelper.CARPARK_PIN.getWidth() + (int) DI.get(R.dimen.marker_right_offset), MarkerHelper.CARPARK_PIN.getHeight() + (int) DI.get(R.dimen.marker_top_offset), conf);
		Canvas pin_with_border_canvas = new Canvas(pin_with_border);

		// copy bg image
		pin_with_border_canvas.drawBitmap(MarkerHelper.CARPARK_PIN, 0, (int) DI.get(R.dimen.marker_top_offset), MarkerHelper.tag_paint);

		// create tag
		Bitmap tag;
		if (tag_is_green) {
			tag = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.parkinglots_carparkmarker_singletag), (int) DI.get(R.dimen.marker_single_tag_width),
					(int) DI.get(R.dimen.marker_tag_height), false);
		}
		else {
			tag = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.parkinglots_carparkmarker_singletag_off), (int) DI.get(R.dimen.marker_single_tag_width),
					(int) DI.get(R.dimen.marker_tag_height), false);
		}

		// create tags text
		Canvas c = new Canvas(tag);
		Rect bounds = new Rect();
		MarkerHelper.text_paint.getTextBounds(text, 0, text.length(), bounds);
		// depending on different fonts etc. this should be good
		if ("0".equals(text)) {
			// "0" is centered vertically like the double tags, while other text such as "-" gets a
			// fixed baseline at three quarters of the tag height.
			c.drawText(text, (DI.get(R.dimen.marker_single_tag_width) - bounds.width()) / 2, bounds.height() + ((int) DI.get(R.dimen.marker_tag_height) - bounds.height()) / 2, MarkerHelper.text_paint);
		}
		else {
			c.drawText(text, (DI.get(R.dimen.marker_single_tag_width) - bounds.width()) / 2, DI.get(R.dimen.marker_tag_height) * 0.75f, MarkerHelper.text_paint);
		}

		// Here the offset is halved by integer division after the cast, so 7 becomes 3 and single
		// tags overhang the background less than double tags.
		c.save();

		// copy tag + text
		pin_with_border_canvas.drawBitmap(tag, MarkerHelper.CARPARK_PIN.getWidth() - c.getWidth() + (int) DI.get(R.dimen.marker_carpark_offset) / 2, 0.f, MarkerHelper.tag_paint);

		return pin_with_border;
	}
}
