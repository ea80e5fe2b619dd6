/*
 * Resolves a dimension resource id to pixels through App's stored context; App.init must run
 * first.
 */
package at.solderia.applicationhelpers;

public class DI {

	public static float get(int dimension_id) {
		App.assert_context_not_null();
		return App.context.getResources().getDimension(dimension_id);
	}

	private DI() {
		throw new AssertionError("Uninstantiable Utiltiy class");
	}
}
