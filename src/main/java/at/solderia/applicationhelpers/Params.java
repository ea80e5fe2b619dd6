/*
 * Static argument check that throws AssertionError when a value is null or its string form is
 * empty.
 */
package at.solderia.applicationhelpers;

public class Params {
    private Params() { throw new AssertionError("Uninstantiable Utilityclass"); }

    public static void assert_not_empty(Object test, String name) {
        if ( test == null || "".equals(""+test) )
            throw new AssertionError(name+" must set (not null or empty)");
    }

}
