/*
 * Changes AspectRatioImageView for square drawables only, so that both sides take the smaller
 * offered size and the square fits inside it; all other drawables are sized as in the parent
 * class.
 */
package at.solderia.android.imageview;

import android.content.Context;
import android.util.AttributeSet;

public class MinimizeAspectRatioImageView extends AspectRatioImageView
{
    public MinimizeAspectRatioImageView (Context context)
    {
        super (context);
    }

    public MinimizeAspectRatioImageView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public MinimizeAspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
    }

    @Override
    protected void handle_squares (int parent_width, int parent_height)
    {
        // For example, 300x500 gives 300x300.
        int min = Math.min (parent_width, parent_height);
        setMeasuredDimension (min, min);
    }
}
