package at.solderia.android.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Takes the width offered by the parent and a height that keeps the drawable's aspect ratio, so
 * a 200x100 drawable in a width of 300 measures 300x150.
 */
public class HorizontalAspectRatioImageView extends ImageView
{
    public HorizontalAspectRatioImageView (Context context)
    {
        super (context);
    }

    public HorizontalAspectRatioImageView (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public HorizontalAspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        // Without a drawable, or without an intrinsic size, there is no ratio to follow.
        if (null == getDrawable ( ) || getDrawable ( ).getIntrinsicWidth ( ) <= 0 || getDrawable ( ).getIntrinsicHeight ( ) <= 0)
        {
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize (widthMeasureSpec);
        setMeasuredDimension (width, width * getDrawable ( ).getIntrinsicHeight ( ) / getDrawable ( ).getIntrinsicWidth ( ));
    }
}
