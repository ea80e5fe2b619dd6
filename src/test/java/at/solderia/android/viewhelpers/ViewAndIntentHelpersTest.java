/*
 * Runs the view, intent and application helpers in Robolectric activities and checks their
 * effects: scroll positions, text set by view id, clicks through a wrapped listener, sizes of the
 * aspect-ratio image views, started intents, app state, text fitting and the expanding of a hidden
 * view. Driver.idle is called between steps because measured sizes and scroll positions exist only
 * after layout.
 */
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
import android.graphics.Paint;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

	/**
	 * Gives the view a drawable of intrinsic size w by h, measures it under AT_MOST limits, and
	 * returns the measured width and height. For example, 200x100 in a width of 300 gives 300x150,
	 * since 300*100/200 = 150.
	 */
	private static int[] measure(ImageView view, int w, int h, int width, int height) {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(w);
		d.setIntrinsicHeight(h);
		view.setImageDrawable(d);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so each call yields the
	 * next start, in the order the starts happened.
	 */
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
		// A 5000 px child makes the column much taller than the screen, which leaves room to
		// scroll.
		column.addView(new View(a), new LinearLayout.LayoutParams(100, 5000));
		sv.addView(column);
		a.setContentView(sv);
		Driver.idle();
		SV.scroll_to_bottom(sv);
		Driver.idle();
		// The bottom scroll position is the content height minus the viewport height.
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
		// The listener stays in a local variable for the whole test, so it is still reachable when
		// the click is performed.
		text.setOnClickListener(new WeakViewOnClickListener(listener));
		text.performClick();
		assertEquals(1, clicks[0]);

		// A 400x200 drawable in a width of 300 gives 300*200/400 = 150. A 100x100 drawable within
		// 300x500 gives 300x300.
		assertArrayEquals(new int[] {300, 150}, measure(new AspectRatioImageView(a), 400, 200, 300, 600));
		assertArrayEquals(new int[] {300, 300}, measure(new MinimizeAspectRatioImageView(a), 100, 100, 300, 500));
		assertArrayEquals(new int[] {300, 150}, measure(new HorizontalAspectRatioImageView(a), 200, 100, 300, 600));

		A.call(a, "123");
		assertEquals("tel:123", started(a).getDataString());
		A.email(a, "x@example.com", "s", "c");
		// The test expects the started intent to carry the mail intent in EXTRA_INTENT rather than
		// to be that intent itself.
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
		// Puts a task whose base activity is in this package at the front, the case in which
		// App.is_active is expected to be true.
		shadowOf(a.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(front));
		assertTrue(App.is_active());
		// The host's package has no signing certificate; a device's always has one.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[] {new Signature("0102")};
		// Only requires that printing the key hash completes once a signature is present.
		App.print_key_hash();
	}

	@Test
	public void imageViewsTakeTheOfferedSizeWithoutARatioAndFollowTheRatioInAScrollColumn() {
		AspectRatioImageView empty = new AspectRatioImageView(Robolectric.buildActivity(Activity.class).setup().get());
		// With no drawable, the view should take the offered size: 300 from AT_MOST and 600 from
		// EXACTLY.
		empty.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		// With its state bits, as a parent reads it.
		assertArrayEquals(new int[] {300, 600}, new int[] {empty.getMeasuredWidthAndState(), empty.getMeasuredHeightAndState()});

		AspectRatioImageView wide = new AspectRatioImageView(empty.getContext());
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(400);
		d.setIntrinsicHeight(200);
		wide.setImageDrawable(d);
		// An EXACTLY width with an UNSPECIFIED height, as a vertical scroll column offers, should
		// still give 300x150 from the 2:1 ratio.
		wide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertArrayEquals(new int[] {300, 150}, new int[] {wide.getMeasuredWidth(), wide.getMeasuredHeight()});
	}

	@Test
	@Config(qualifiers = "xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textHelpersFitTextToItsContainerAndSurviveAMissingFont() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Paint p = new Paint();
		p.setTextSize(40);
		// Text width scales linearly with text size. If "Hello" is wide px at size 40, filling 200
		// px needs 40*200/wide, e.g. 80 when wide is 100.
		float wide = p.measureText("Hello");
		// A 100 dp container is 200 px at density 2.
		assertEquals(40 * 200 / wide, V.text_size_for(p, 100, 0, "Hello"), 0.5);

		LinearLayout column = new LinearLayout(a);
		TextView text = new TextView(a);
		text.setText("Hello");
		// 400 px text is far wider than the 200x100 content area, so it has to shrink to fit.
		text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 400);
		column.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		a.setContentView(column, new android.view.ViewGroup.LayoutParams(200, 100));
		Driver.idle();
		// run() is called directly on this thread, so the result is ready for the next assert.
		// "Hello" should then measure 200 px, within 2.
		new TV.AutoAdjustTextView(text, 0, column, true).run();
		assertEquals(200, text.getPaint().measureText("Hello"), 2);

		// Passes as long as set_font returns for this path.
		TV.set_font(text, "fonts/none.ttf");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void expandingAHiddenViewMeasuresItAtItsParentsWidth() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout column = new LinearLayout(a);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(a);
		text.setText("A text long enough to take several lines in a column only one hundred pixels wide");
		text.setVisibility(View.GONE);
		column.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		a.setContentView(column, new android.view.ViewGroup.LayoutParams(100, 1000));
		Driver.idle();
		V.expand(text);
		// The height is read just after expand is called, before the animation is cleared.
		int target = text.getMeasuredHeight();
		// Clearing the animation and restoring WRAP_CONTENT lets a normal layout at the parent's
		// 100 px width decide the height. The assert below requires that height to equal the one
		// read after expand.
		text.clearAnimation();
		text.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
		text.requestLayout();
		Driver.idle();
		assertEquals(text.getHeight(), target);
	}
}
