package at.solderia.applicationhelpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DR {

	public static Drawable get(int drawable_id) {
		App.assert_context_not_null();
		return App.context.getResources().getDrawable(drawable_id);
	}

	/**
	 * Two passes: the first only reads the bounds into options, and the second decodes a
	 * subsampled bitmap.
	 */
	public static Bitmap get(int drawable_id, int width, int height) {
		App.assert_context_not_null();
		Resources res = App.context.getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawable_id, options);
		// This must come after the bounds pass, which fills outWidth and outHeight.
		options.inSampleSize = in_sample_size(options, width, height);
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inInputShareable = true;

		return BitmapFactory.decodeResource(res, drawable_id, options);
	}

	/**
	 * Downloads on the calling thread and scales to exactly width x height. Any failure returns
	 * null.
	 */
	public static Bitmap get(String drawable_url, int width, int height) {
		Bitmap bitmap;
		InputStream bitmap_stream = null;
		try {
			URL url = new URL(drawable_url);
			URLConnection conn = url.openConnection();
			conn.setDoInput(true);
			conn.connect();

			// As for resources: a bounds pass first, read again from the mark, then the
			// subsampled decode.
			bitmap_stream = new BufferedInputStream(conn.getInputStream());
			bitmap_stream.mark(Integer.MAX_VALUE);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bitmap_stream, null, options);
			bitmap_stream.reset();
			options.inSampleSize = in_sample_size(options, width, height);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;

			bitmap = BitmapFactory.decodeStream(bitmap_stream, null, options);
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (Exception ex) {
			Log.w(App.FIX_ME, "Failed to download bitmap " + drawable_url + " ", ex);
			bitmap = null;
		} finally {
			if (bitmap_stream != null) {
				try {
					bitmap_stream.close();
				} catch (IOException ignored) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * Returns a downsampling factor of at least 1. For a raw 2000x1000 image with 500x500
	 * requested, the ratios are 4 and 2, so the result is 2 and decodes to 1000x500.
	 */
	public static int in_sample_size(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Image Raw height and width
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee a final
			// image with both dimensions larger than or equal to the requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	private DR() {
		throw new AssertionError("Uninstantiable Utiltiy class");
	}

}
