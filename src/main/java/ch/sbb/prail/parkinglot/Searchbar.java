/*
 * A FrameLayout that inflates the parkinglot_searchbar layout in its constructor and adds it as
 * its child view.
 */
package ch.sbb.prail.parkinglot;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import at.solderia.android.loghelpers.L;

import ch.sbb.prail.R;

public class Searchbar extends FrameLayout
{
    private static final String TAG = L.TAG(Searchbar.class);

    public Searchbar(Context mContext, AttributeSet attrs)
    {
        super(mContext, attrs);

        Log.d(TAG, "Searchbar created for " + mContext.getClass().getSimpleName());

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent passed, the inflated root's layout attributes are dropped and addView
        // gives it default layout parameters.
        View infobar_view = inflater.inflate(R.layout.parkinglot_searchbar, null);

        addView(infobar_view);
    }
}
