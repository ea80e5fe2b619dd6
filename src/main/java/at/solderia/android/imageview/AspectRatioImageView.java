/*
 * Sizes an ImageView so that it follows the intrinsic width-to-height ratio of its drawable.
 * onMeasure takes the offered sizes and derives an unbounded side from the other. It then keeps
 * one side and sets the other with shrink_to_ratio or expand_to_ratio, picking the branch by
 * whether the offered area and the image are upright. Square drawables go to handle_squares, which
 * subclasses can override; here it gives both sides the larger offered size.
 */
package at.solderia.android.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private static final String TAG = AspectRatioImageView.class.getSimpleName ( );

    public AspectRatioImageView (Context context)
    {
        super (context);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
    }

    /**
     * Both sides become the larger offered size, so 300x500 gives 500x500 and the square can
     * exceed the smaller offered side.
     */
    protected void handle_squares (int parent_width, int parent_height)
    {
        int max = Math.max (parent_width, parent_height);
        setMeasuredDimension (max, max);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Without a drawable, or when its intrinsic width or height is not positive (-1 when it
        // has none), there is no ratio to follow, and the view takes the offered sizes.
        if (null == getDrawable ( ) || (getDrawable ( ).getIntrinsicWidth ( ) <= 0 || getDrawable ( ).getIntrinsicHeight ( ) <= 0))
        {
            setMeasuredDimension (View.MeasureSpec.getSize (widthMeasureSpec), View.MeasureSpec.getSize (heightMeasureSpec));
            return;
        }
        int parent_width  = View.MeasureSpec.getSize (widthMeasureSpec);
        int parent_height = View.MeasureSpec.getSize (heightMeasureSpec);
        // An unbounded side (e.g. the height in a vertical scroll container) follows the other side
        // by the drawable's ratio.
        if (View.MeasureSpec.getMode (heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            parent_height = parent_width * getDrawable ( ).getIntrinsicHeight ( ) / getDrawable ( ).getIntrinsicWidth ( );
        else if (View.MeasureSpec.getMode (widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED)
            parent_width = parent_height * getDrawable ( ).getIntrinsicWidth ( ) / getDrawable ( ).getIntrinsicHeight ( );

        // Ratios are width over height, so a value below 1 means upright: 300 wide and 400 high
        // gives 0.75.
        float parent_aspect_ratio = (float) parent_width / parent_height;
        // A square parent counts as not upright and takes the wide branches.
        boolean parent_is_upright = (parent_height > parent_width);

        int   image_width        = getDrawable ( ).getIntrinsicWidth ( );
        int   image_height       = getDrawable ( ).getIntrinsicHeight ( );
        // Equal intrinsic sides skip the ratio logic, and handle_squares alone decides the size.
        if (image_width == image_height)
        {
            handle_squares (parent_width, parent_height);
            return;
        }
        float image_aspect_ratio = (float) image_width / image_height;
        boolean image_is_upright = (image_height > image_width);

        Log.d (TAG, "width " + parent_width + " height " + parent_height + " imagewidth " + image_width + " imageheight " + image_height);

        // Each branch below keeps one side and derives the other from the image ratio, truncated
        // to int, so the result fits inside the offered width and height.
        if (parent_is_upright)
        {
            if (image_is_upright)
            {

                // both are upright.

                boolean image_is_narrower_than_parrent = parent_aspect_ratio > image_aspect_ratio;

                if (image_is_narrower_than_parrent)
                {
                    // keep with scaled to container size
                    Log.d (TAG, "D1");
                    // With a 400x600 parent and a 100x400 image, the height is kept and the width
                    // becomes 600*0.25 = 150.
                    parent_width = (int) (shrink_to_ratio (parent_height, image_aspect_ratio));
                }
                else
                {
                    Log.d (TAG, "D2");
                    // With a 400x600 parent and a 300x400 image, the width is kept and the height
                    // becomes 400/0.75 = 533.
                    parent_height = (int) (expand_to_ratio (parent_width, image_aspect_ratio));
                }
            }
            else
            {
                // shrink height
                Log.d (TAG, "C");
                // With a 400x600 parent and a 400x200 image, the width is kept and the height
                // becomes 400/2 = 200.
                parent_height = (int) (shrink_to_ratio (parent_width, image_aspect_ratio));
            }
            Log.d (TAG, "");
        }
        else
        {
            if (image_is_upright)
            {
                // shrink width
                Log.d (TAG, "A");
                // Keeps the height and sets the width to the height times the ratio, which is
                // below 1 here.
                parent_width = (int) (shrink_to_ratio (parent_height, image_aspect_ratio));
            }
            else
            {
                // both are too wide

                boolean image_is_flatter_than_parent = image_aspect_ratio > parent_aspect_ratio;

                // B1 keeps the width and sets the height to the width over the ratio; B2 keeps the
                // height and sets the width to the height times the ratio.
                if (image_is_flatter_than_parent)
                {
                    Log.d (TAG, "B1");
                    // keep width, shrink height
                    parent_height = (int) (shrink_to_ratio (parent_width, image_aspect_ratio));
                }
                else
                {
                    // keep height, shrink width

                    Log.d (TAG, "B2");
                    parent_width = (int) (expand_to_ratio (parent_height, image_aspect_ratio));
                }
            }
        }

        Log.d (TAG, "After:  width " + parent_width + "  height " + parent_height);
        Log.d (TAG, "--------------");

        setMeasuredDimension (parent_width, parent_height);
    }

    /**
     * For a positive ratio, returns the larger of dimension/ratio and dimension*ratio: 400 and
     * 0.75 gives 533, and 400 and 2 gives 800.
     */
    private static float expand_to_ratio (int dimension, float ratio)
    {
        return ratio < 1 ? dimension / ratio : dimension * ratio;
    }

    /**
     * Returns the smaller of the two: 400 and 2 gives 200, and 600 and 0.25 gives 150.
     */
    private static float shrink_to_ratio (int dimension, float ratio)
    {
        return ratio > 1 ? dimension / ratio : dimension * ratio;
    }
}
