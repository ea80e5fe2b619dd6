/*
 * Collects static helpers shared across screens: a preconfigured Gson, LatLng-to-Location
 * conversion, density-aware bitmap downsampling, activity finishing with paired exit animations,
 * and opening a route from the last known position to a parking lot. Bitmap loading runs
 * decode_sampled, which first reads only the image bounds, then asks calculateInSampleSize for an
 * integer divisor based on the box from scale, and finally decodes the pixels. Screen density is
 * read lazily once and cached in a static field.
 */
package ch.sbb.prail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import at.solderia.android.loghelpers.L;
import at.solderia.android.toasthelpers.T;
import at.solderia.applicationhelpers.A;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.parkinglot.ParkingLot;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Util
{
	/**
	 * Preferences uses it to write users and read cities. Dates are written and parsed as
	 * yyyy-MM-dd'T'HH:mm:ss without a zone.
	 */
	public static Gson GSON = new GsonBuilder().setDateFormat(
		"yyyy-MM-dd'T'HH:mm:ss").create();

	private static Context context;

	/**
	 * 0 marks the density as not yet read, and scale fills it on first use.
	 */
	private static float density = 0;

	public static Location as_location(LatLng coordinates)
	{
		if (coordinates == null)
		{
			return null;
		}
		else
		{
			// Uses an empty provider name and sets only latitude and longitude, so other fields
			// stay at their defaults.
			Location loc = new Location("");
			loc.setLatitude(coordinates.latitude);
			loc.setLongitude(coordinates.longitude);
			return loc;
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
		int scale_dp)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Only the width and height of the returned Rect matter here, not its position.
		Rect target_size = scale(scale_dp, width, height);

		// Example: an 800x400 bitmap at 100 dp with density 2 targets 200x100, so both ratios
		// round to 4 and the image decodes at 200x100. Images already within the box keep 1.
		if (height > target_size.height() || width > target_size.width())
		{

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) height
				/ (float) target_size.height());
			final int widthRatio = Math.round((float) width
				/ (float) target_size.width());

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	public static Bitmap decode_sampled(Resources resource, int id,
		int scale_dp)
	{

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and
		// calculateInSampleSize needs those values.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resource, id, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, scale_dp);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resource, id, options);
	}

	public static void finish_detail(FragmentActivity activity)
	{
		if (activity != null)
		{
			activity.finish();
			// The transition is set right after finish so it applies to this activity's exit. A
			// null activity is ignored.
			activity.overridePendingTransition(R.anim.slide_in_from_left,
				R.anim.slide_out_to_right);
		}
	}

	public static void finish_fade(FragmentActivity activity)
	{
		if (activity != null)
		{
			activity.finish();
			activity.overridePendingTransition(R.anim.fadein_fast,
				R.anim.fadeout);
		}
	}

	public static void finish_modal(FragmentActivity activity)
	{
		if (activity != null)
		{
			activity.finish();
			activity.overridePendingTransition(R.anim.stay,
				R.anim.slide_out_to_bottom);
		}
	}

	public static void init(Context ctxt)
	{
		context = ctxt;
		Log.d(L.TAG(Util.class), "Initialized.");
	}

	public static void open_route_to_parkinglot(Activity activity,
		ParkingLot parking_lot)
	{
		Location last_known = LocationService.get_last_known_location(true);
		// Without a last known position, no route is opened and no tracking event is sent.
		if (last_known == null)
		{
			T.toast_short(R.string.hint_unexpected_error);
		}
		else
		{
			Events.track("CP_Map_RoutingButton");
			// Coordinates are passed as decimal strings built by concatenation.
			A.open_route(activity, ""
				+ last_known.getLatitude(), "" + last_known.getLongitude(),
				"" + parking_lot.latitude, "" + parking_lot.longitude);
		}
	}

	public static Rect scale(int scale_dp,double width, double height)
	{
		if (density == 0)
		{
			density = ParkIt.CONTEXT().getResources().getDisplayMetrics().density;
		}
		// Converts dp to px with truncation. For example, 100 dp at density 1.5 gives 150 px.
		int scale_px = (int) (scale_dp * density);
		
		final double ratio;
		// The longer side maps to scale_px and the other side is scaled by the same ratio, which
		// keeps the aspect ratio.
		if (width >= height) {
			ratio = scale_px / width;
		} else {
			ratio = scale_px / height;
		}

		Rect target_size;
		if (width >= height)
		{
			// Landscape: the box is centred horizontally with its bottom at 0. For example,
			// 800x400 at 200 px gives ratio 0.25 and (-100,-100,100,0), which is 200x100.
			target_size = new Rect(
				-(scale_px / 2), (int) (-height * ratio), scale_px / 2,
				0);
		}
		else
		{
			// Portrait: 400x800 at 200 px gives (-50,-200,50,0), which is 100x200.
			target_size = new Rect(
				(int) (-width * ratio / 2), -scale_px, (int) (width * ratio / 2),
				0);
		}
		return target_size;
	}

	private Util()
	{
	}
}
