package at.solderia.applicationhelpers;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KB {
	private KB() {
		throw new AssertionError("Uninstantiable utility class");
	}

	/**
	 * SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
	 */
	public static void show() {
		App.assert_context_not_null();
		InputMethodManager imm = (InputMethodManager) App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		Log.d(App.TAG + " KB", "Keyboard opened.");
	}

	/**
	 * With a view, hides the keyboard through that view's window token.
	 */
	public static void close(View view) {
		App.assert_context_not_null();
		InputMethodManager imm = (InputMethodManager) App.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} else {
			// Without a view, toggles the keyboard instead, which closes it if it is showing but
			// opens it if it is hidden, so callers pass a view of the window where they can.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		Log.d(App.TAG + " KB", "Keyboard closed.");
	}
}
