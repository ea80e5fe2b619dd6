/*
 * Static TextView helpers: setting text by view id, underlining a range, loading a font from the
 * app's assets, and parsing text into numbers, where any failure yields null. init stores the
 * context set_font needs and builds the log tags. AutoAdjustTextView resizes text to fit a
 * container using the pixel size from V.text_size_for, which reads V's context, so V.init must
 * have run too.
 */
package at.solderia.android.viewhelpers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TV {

    private static Context context;

    static String TAG = "TextViewHelpers";
    private static String FIXME_TAG;


    private TV(){throw new AssertionError("Uninstantiable utility class");}

    public static void init(Context c){
        if (c == null) {
            throw new AssertionError("Context may not be null");
        }
        context = c;
        // ApplicationInfo.name holds the manifest's application class name, not the label, and may
        // be null.
        TAG = c.getApplicationInfo().name + " " + TAG;
        FIXME_TAG = TAG + " FIXME";
    }

    public static void underline(TextView view) {
        if (view != null) {
            underline(view, 0, view.getText().length());
        }
    }

    public static void set_text(View parent, int text_view_id, String text) {
        if (parent != null) {
            try {
                TextView text_view = (TextView) parent.findViewById(text_view_id);
                // A missing id makes setText throw on null, and another view type fails the cast;
                // both are caught and only logged.
                text_view.setText(text);
            }
            catch (Exception e) {
                Log.w(FIXME_TAG, "Failed to set textview " + text_view_id + " in parenbt " + parent + " to text " + text);
            }
        }
    }

    public static void underline(TextView view, int start, int length) {
        if (view == null) {
            Log.w(FIXME_TAG, "View may not be null" );
        }
        else {
            // With text "hello" (length 5), start 1 and length 3 underlines "ell"; start 3 with
            // length 3 would end at 6 and is rejected.
            if (start < 0 || start > view.getText().length() || start+length > view.getText().length()) {
                Log.w(FIXME_TAG, "Invalid start (" + start + ") and length (" + length + ") for text " + view.getText());
            }
            else {
                SpannableString underlined = new SpannableString(view.getText());
                underlined.setSpan(new UnderlineSpan(), start, start + length, 0);
                view.setText(underlined);
            }
        }
    }

    public static void set_font(TextView view, String font_name) {
        if (view == null || font_name == null) {
            Log.w(FIXME_TAG, "Call method with view" + view + " and font_name(" + font_name + ") not null ");
        }
        else {
            // font_name is a path inside the app's assets. This line needs init() to have set
            // context. A missing font throws, and is then logged below.
            Typeface font;
            try {
                font = Typeface.createFromAsset(context.getAssets(), font_name);
            }
            catch (RuntimeException e) {
                font = null;
            }
            if (font != null) {
                view.setTypeface(font);
                view.setText(view.getText());
            } else {
                Log.w(FIXME_TAG, "Font "  + font_name + " not found");
            }

        }
    }


    public static Float to_float(TextView tv) {
        Float f = null;
        if (tv != null) {
            try {
                // Any parse failure, such as empty text or "1,5", yields null rather than an
                // exception.
                f = Float.parseFloat(tv.getText().toString());
            }
            catch (Exception ignored) {
            }
        }
        return f;
    }

    public static Integer to_int(TextView tv) {
        Integer i = null;
        if (tv != null) {
            try {
                // Integer.parseInt rejects "3.0" and values past int range such as "3000000000",
                // both giving null.
                i = Integer.parseInt(tv.getText().toString());
            }
            catch (Exception ignored) {
            }
        }
        return i;
    }

    public static Double to_double(TextView tv) {
        Double d = null;
        if (tv != null) {
            try {
                d = Double.parseDouble(tv.getText().toString());
            }
            catch (Exception ignored) {
            }
        }
        return d;
    }

    public static Long to_long(TextView tv) {
        Long l = null;
        if (tv != null) {
            try {
                l = Long.parseLong(tv.getText().toString());
            }
            catch (Exception ignored) {
            }
        }
        return l;
    }


    /**
     * A Runnable which automatically calculates the font size to fill the given container.
     *
     */
    public static class AutoAdjustTextView implements Runnable {

        TextView textview;
        int padding_in_dp;
        View container;
        boolean shrink_only;

        /**
         *
         *
         * @param textview
         * @param padding_in_dp
         * @param container
         * @param shrink_only Only shrink font (eg for one line textviews), dont expand(eg for one line labels which shrink-wrap their text)
         */
        public AutoAdjustTextView(TextView textview, int padding_in_dp, View container, boolean shrink_only) {
            this.textview = textview;
            this.container = container;
            this.padding_in_dp = padding_in_dp;
            this.shrink_only = shrink_only;
        }

        @Override
        public void run() {
            TextPaint paint = textview.getPaint();

            // text_size_for takes the container's width in dp.
            int container_width = (int) (container.getWidth() / container.getResources().getDisplayMetrics().density);
            // Worked case: text 400 px wide at density 2 is 200 dp; a 300 dp container with
            // padding 10 leaves 280 dp, factor 200/280 ≈ 0.714, so a 28 px font becomes about 39.2
            // px.
            float text_size_for = V.text_size_for(paint, container_width, padding_in_dp, "" + textview.getText());

            Log.d(TAG, text_size_for + " Container:" + container_width + " Text:" + textview.getWidth() + " " + textview.getTextSize());

            if (text_size_for < textview.getTextSize()) {
                // The size is in pixels, so the unit must be COMPLEX_UNIT_PX; setTextSize(float)
                // alone would read it as sp.
                textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_for);
                textview.setText(textview.getText());
                Log.d(TAG, "Set text size to " + text_size_for);
            }
            else {
                // When shrink_only is set, a larger fitted size is ignored.
                if (text_size_for > textview.getTextSize() && ! shrink_only) {
                    textview.setTextSize(TypedValue.COMPLEX_UNIT_PX , text_size_for);
                    textview.setText(textview.getText());
                }
            }

        }

    }


}
