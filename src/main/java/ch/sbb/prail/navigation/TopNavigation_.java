package ch.sbb.prail.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ch.sbb.prail.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopNavigation_ extends TopNavigation
    implements HasViews, OnViewChangedListener
{

    /**
     * Ensures the layout is inflated once. onFinishInflate may run from XML inflation or from
     * build.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TopNavigation_(Context context) {
        super(context);
        init_();
    }

    public TopNavigation_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view built in code never gets onFinishInflate from the inflater, so build calls it to
     * inflate and bind the views.
     */
    public static TopNavigation build(Context context) {
        TopNavigation_ instance = new TopNavigation_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.navigation_top, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This instance's notifier is installed only long enough to register the listener. The
        // previous notifier is then restored, so an enclosing component's notifier is left
        // unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static TopNavigation build(Context context, AttributeSet attrs) {
        TopNavigation_ instance = new TopNavigation_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        list_button = hasViews.findViewById(R.id.list_button);
        left_button_text = hasViews.findViewById(R.id.left_button_text);
        left_button_image = ((ImageView) hasViews.findViewById(R.id.left_button_image));
        right_button_text = hasViews.findViewById(R.id.right_button_text);
        right_button_image = ((ImageView) hasViews.findViewById(R.id.right_button_image));
        map_button = hasViews.findViewById(R.id.map_button);
        refresh_progress = hasViews.findViewById(R.id.refresh_progress);
        {
            init();
        }
    }

}
