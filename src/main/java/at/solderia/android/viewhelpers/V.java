package at.solderia.android.viewhelpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

@SuppressWarnings("unused")
public class V {

    private static Context context;

    private static String TAG = "ViewHelpers";
    private static String FIXME_TAG;

    private V(){throw new AssertionError("Uninstantiable utility class");}


    /**
     * Uses the applications name.
     * @param c The application or activity context
     */
    public static void init(Context c){
        if (c == null) {
            throw new AssertionError("Context may not be null");
        }
        // Only the application context is held, so an activity passed here can still be collected.
        context = c.getApplicationContext();
        TAG = c.getApplicationInfo().name + " " + TAG;
        FIXME_TAG = TAG + " FIXME";
    }

    public static void expand(final View v) {
        // As wide as the parent, as high as its content wants.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured before the height is zeroed, so the animation knows its end height.
        final int targetHeight = v.getMeasuredHeight();

        // Starting at height 0 before becoming VISIBLE keeps the view from flashing at full size
        // for a frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame restores WRAP_CONTENT, so later content changes can still resize
                // the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration in ms equals the height in dp, giving 1dp/ms. For example, 300 px at
        // density 2 takes 150 ms.
        a.setDuration( (int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Uses the last measured height. A view that was never measured gives 0 and collapses with
        // no visible animation.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the layout height keeps its previous small value. expand()
                // sets it back to 0 before animating.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration( (int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }



    /**
     * Determines the font size for the given text, so that it fits into the container with the given padding on each side
     *
     * @param p Painter with same textsize as the textview which will contain this String
     * @param container_width_in_dp The container width in dp
     * @param padding Padding in dp on each side to make text fit inside container with padding
     * @param text
     */
    public static float text_size_for(Paint p, int container_width_in_dp, int padding, String text) {

        // Rejects a width below 1, negative padding, a null paint, and null or empty text by
        // throwing AssertionError.
        if (container_width_in_dp <1 || padding < 0 || p == null || text == null || "".equals(text)) {
            throw new AssertionError("container_width(" + container_width_in_dp +"), Paint("+ p +") and text(" + text + ") may not be null");
        }

        // Padding applies to both sides. Width 300 with padding 10 leaves 280.
        container_width_in_dp -= (padding * 2);

        float font_size_in_px = p.getTextSize();
        // measureText gives pixels at the paint's current size, divided by density into dp.
        float text_width_at_real_size = p.measureText(text) / context.getResources().getDisplayMetrics().density;

        Log.d(TAG, "TextWidth: " + text_width_at_real_size + ", ContainerWidth: " + container_width_in_dp);

        // Text size scales linearly with measured width. Font 40 px with text 560 wide in a 280
        // container gives factor 2, so the result is 20.
        float shrink_factor = text_width_at_real_size / container_width_in_dp ;
        return font_size_in_px / shrink_factor;
    }

    public static void rotate_left(View v, int degrees) {
        rotate(v, -degrees);
    }

    public static void rotate_right(View v, int degrees) {
        rotate(v, degrees);
    }

    private static void rotate(final View v, final int degrees) {

        if (v == null) {
            throw new AssertionError("View cannot be null");
        }
        // Limits the rotation to one full turn in either direction.
        if (degrees < -360 || degrees > 360)
            throw new AssertionError("degrees must be within -360 - 360");


        // Waits for layout so getWidth() and getHeight() give the real centre pivot.
        final ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the rotation is set once
                    // rather than on every layout pass.
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Animation rotation = new RotateAnimation(0.0f, degrees, v.getWidth() / 2, v.getHeight() / 2);
                    // Zero duration with fillAfter applies the rotation at once and keeps it after
                    // the animation ends.
                    rotation.setDuration(0);
                    rotation.setFillAfter(true);
                    v.setAnimation(rotation);

                }
            });
        }
    }

    /**
     * Multiplies the given dp value by the screen density. Uses the Context passed to V.init().
     * @param   dp   An integer dp value
     * @return  The scaled value, truncated to a whole number.
     */
    public static float in_dp(int dp) {
        // Needs init(). A null context throws NullPointerException here.
        Resources r = context.getResources();
        // Multiplies by density and truncates. At density 1.5, 10 gives 15 and 3 gives 4, since
        // 4.5 is cut to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Shows a view (Sets its visibility to VISIBLE)
     * @param v
     */
    public static void show(View v) {
        show(v, false);
    }

    /**
     * Shows a view (Sets its visibility to VISIBLE)
     * @param v
     * @param animate When set, the view is faded in using Config.FADE_IN_DURATION_IN_MS
     */
    public static void show(View v, boolean animate) {
        // An already visible view returns early, so no fade restarts.
        if (v == null || v.getVisibility() == View.VISIBLE)
            return;

        Log.d(TAG, "Showing " + v.getClass().getSimpleName());
        if (animate)
            v.startAnimation(fade_in());
        v.setVisibility(View.VISIBLE);
    }


    /**
     * Hides a view and removes it from the view hierarchy (Sets its visibility to GONE)
     * @param v
     */
    public static void hide(View v) {
        hide(v, false);
    }

    /**
     * Hides a view and removes it from the view hierarchy (Sets its visibility to GONE)
     * @param v
     * @param animate When set, the view is faded out using Config.FADE_OUT_DURATION_IN_MS
     */
    public static void hide(View v, boolean animate) {
        // An INVISIBLE view goes straight to GONE with no fade and no log.
        if (v == null || v.getVisibility() == View.GONE)
            return;
        else if (v.getVisibility() == View.INVISIBLE) {
            v.setVisibility(View.GONE);
        }
        else {
            Log.d(TAG, "Hiding " + v.getClass().getSimpleName());
            if (animate)
                v.startAnimation(fade_out());
            v.setVisibility(View.GONE);
        }
    }

        /**
         * Changes only take effect before the first fade, because fade_in() and fade_out() cache
         * their animations.
         */
        public static class Config {
            public static int FADE_IN_DURATION_IN_MS = 350;
            public static int FADE_OUT_DURATION_IN_MS = 350;
        }

    /**
     * Conceals a view, but leaves it in the view hierarchy  (Sets its visibility to INVISIBLE)
     * @param v
     */
    public static void conceal(View v) {
        conceal(v, false);
    }

    /**
     * Conceals a view, but leaves it in the view hierarchy  (Sets its visibility to INVISIBLE)
     * @param v
     * @param animate When set, the view is faded out using Config.FADE_OUT_DURATION_IN_MS
     */
    public static void conceal(View v, boolean animate) {
        if (v == null) {
            return;
        }
        else if (v.getVisibility() == View.GONE) {
            // A GONE view becomes INVISIBLE without a fade. An INVISIBLE view is left as it is.
            v.setVisibility(View.INVISIBLE);
        }
        else if (v.getVisibility() != View.INVISIBLE){
            Log.d(TAG, "Concealing " + v.getClass().getSimpleName());
            if (animate)
                v.startAnimation(fade_out());
            v.setVisibility(View.INVISIBLE);
        }
    }

   /**
     * Runs the passed runnable after the view is has completed layout.
     * Useful if you need to actually measure and do stuff like creating animations.
     * @param v
     * @param r
      */
    public static void run_after_layouting(final View v,final Runnable r) {
        // If the observer is no longer alive, r never runs.
        final ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // r is posted instead of run inside the layout callback, so it runs after the
                    // current layout pass has finished.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(r);

                }
            });
        }
    }

    private static void assert_context_not_null() {
        if (context == null)   {
            throw new AssertionError("Context not initialized, call V.init() first.");
        }
    }
    public static int display_width() {
        assert_context_not_null();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        // Display.getSize exists only from API 13, so older versions read getWidth() directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();
        }
        else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return width;
    }

    public static int display_height() {
        assert_context_not_null();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
        }
        else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        }
        return height;
    }


    /**
     * Each cached animation instance is shared by every view that fades with it.
     */
    private static Animation fade_in;
    private static Animation fade_out;

    private static Animation fade_in() {
        if (fade_in == null) {
            fade_in = new AlphaAnimation(0, 1);
            fade_in.setDuration(Config.FADE_IN_DURATION_IN_MS);
            fade_in.setRepeatCount(0);
        }
        return fade_in;
    }

    private static Animation fade_out() {
        if (fade_out == null) {
            fade_out = new AlphaAnimation(1, 0);
            fade_out.setDuration(Config.FADE_OUT_DURATION_IN_MS);
            fade_out.setRepeatCount(0);
        }
        return fade_out;
    }

    public static void setBackground(View v, Drawable d) {

        // Only a null view is rejected. A null drawable clears the background.
        if (v == null) {
            Log.w(TAG, "View and drawable may not be null");
        }
        else {
            // View.setBackground exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                v.setBackgroundDrawable(d);
            }
            else {
                v.setBackground(d);
            }
        }
    }

    /**
     * Makes a bitmap background tile in both directions.
     *
     * @param view The view to fix
     */
    public static void fix_background_repeat(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            Log.d(TAG, "Background: " + bg);
            if (bg != null) {
                // Only BitmapDrawable backgrounds change. Other drawable types are left as they
                // are.
                if(bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    bmp.mutate(); // make sure that we aren't sharing state anymore
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

}
