package at.solderia.android.viewhelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import at.solderia.android.imageview.AspectRatioImageView;
import at.solderia.android.imageview.HorizontalAspectRatioImageView;
import at.solderia.android.imageview.MinimizeAspectRatioImageView;
import at.solderia.android.viewupdater.VU;
import at.solderia.android.weaklisteners.WeakViewOnClickListener;
import at.solderia.applicationhelpers.A;
import at.solderia.applicationhelpers.App;
import ch.sbb.prail.Driver;

/** The view, intent and application helpers, as a caller uses them on a screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewAndIntentHelpersTest {

	private static int[] measure(ImageView view, int w, int h, int width, int height) {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(w);
		d.setIntrinsicHeight(h);
		view.setImageDrawable(d);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void viewIntentAndAppHelpersDoWhatTheySay() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollView sv = new ScrollView(a);
		// The host draws no frames, so the smooth (animated) scroll would never advance here.
		sv.setSmoothScrollingEnabled(false);
		LinearLayout column = new LinearLayout(a);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(a);
		text.setId(4711);
		column.addView(text);
		column.addView(new View(a), new LinearLayout.LayoutParams(100, 5000));
		sv.addView(column);
		a.setContentView(sv);
		Driver.idle();
		SV.scroll_to_bottom(sv);
		Driver.idle();
		assertEquals(column.getHeight() - sv.getHeight(), sv.getScrollY());
		SV.scroll_to_top(sv);
		Driver.idle();
		assertEquals(0, sv.getScrollY());

		VU.init(a.getApplication());
		VU.register(a);
		VU.set_text(4711, "hello");
		assertEquals("hello", text.getText().toString());

		int[] clicks = {0};
		View.OnClickListener listener = v -> clicks[0]++;
		text.setOnClickListener(new WeakViewOnClickListener(listener));
		text.performClick();
		assertEquals(1, clicks[0]);

		assertArrayEquals(new int[] {300, 150}, measure(new AspectRatioImageView(a), 400, 200, 300, 600));
		assertArrayEquals(new int[] {300, 300}, measure(new MinimizeAspectRatioImageView(a), 100, 100, 300, 500));
		assertArrayEquals(new int[] {300, 150}, measure(new HorizontalAspectRatioImageView(a), 200, 100, 300, 600));

		A.call(a, "123");
		assertEquals("tel:123", started(a).getDataString());
		A.email(a, "x@example.com", "s", "c");
		Intent mail = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"x@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		A.share(a, "s", "c");
		assertEquals("c", started(a).getStringExtra(Intent.EXTRA_TEXT));
		A.open_route(a, "1", "2", "3", "4");
		assertEquals("http://maps.google.com/maps?saddr=1,2&daddr=3,4&dirflg=d", started(a).getDataString());

		assertEquals("1.4.2", App.version());
		assertTrue(App.is_online());
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.baseActivity = new ComponentName(a.getPackageName(), "Any");
		shadowOf(a.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
		assertTrue(App.is_active());
		// The host's package has no signing certificate; a device's always has one.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] {new Signature("0102")};
		App.print_key_hash();
	}
}
