/*
 * Scrolls a ScrollView to its top or bottom by posting fullScroll to the view's message queue
 * instead of calling it at once, so it runs after the current UI work, such as adding content, has
 * finished.
 */
package at.solderia.android.viewhelpers;

import android.widget.ScrollView;

public class SV {

    private SV() {throw new AssertionError("Uninstantiable utility class");}

    public static void scroll_to_top(final ScrollView sv) {
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_UP);
            }
        });

    }
    public static void scroll_to_bottom(final ScrollView sv) {
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

}
