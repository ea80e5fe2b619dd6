/*
 * Provides a top bar whose side buttons, refresh indicator and map/list toggles all start
 * concealed once its views are bound. Each screen then reveals only the controls it uses, as
 * ViewMyProfile does with its right text button.
 */
package ch.sbb.prail.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import at.solderia.android.viewhelpers.V;

import ch.sbb.prail.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.navigation_top)
public class TopNavigation extends FrameLayout {

	@ViewById
	View list_button;

	@ViewById
	ImageView left_button_image;
	@ViewById
	View left_button_text;
	@ViewById
	View refresh_progress;
	@ViewById
	ImageView right_button_image;
	@ViewById
	View right_button_text;


	@ViewById
	View map_button;

	public TopNavigation(Context context) {
        super(context);
    }
    
    public TopNavigation(Context context, AttributeSet attrs){
    	super(context, attrs);
    }

	@AfterViews
	void init() {
		V.conceal(left_button_text);
		V.conceal(left_button_image);
		V.conceal(refresh_progress);
		V.conceal(right_button_text);
		V.conceal(right_button_image);

		V.conceal(map_button);
		V.conceal(list_button);
	}
	
}
