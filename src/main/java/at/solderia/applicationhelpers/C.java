/*
 * Resolves a color resource id through App's stored context; App.init must have run first.
 */
package at.solderia.applicationhelpers;

public class C {

	public static int get(int color_res_id) {
		App.assert_context_not_null();
		return App.context.getResources().getColor(color_res_id);
	}

	private C() {
		throw new AssertionError("Uninstantiable Utiltiy class");
	}
}
