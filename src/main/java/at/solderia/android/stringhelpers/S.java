/*
 * Static string helpers: concatenation, fixed-decimal formatting, emptiness tests over strings and
 * EditText fields, and string resource lookup through the context stored by init. Every emptiness
 * test builds on is_empty, where null counts as empty, and the present variants negate it.
 */
package at.solderia.android.stringhelpers;

import android.content.Context;
import android.content.res.Resources;
import android.widget.EditText;

public class S {

    private static final String ONE_COMMA = "%.1f";
    private static final String TWO_COMMA = "%.2f";
    /**
     * Set only by init with a non-null context; while null, both get overloads return an empty
     * string instead of throwing.
     */
    private static Context context;

    public static void init(Context c) {
        if (c != null) {
            context = c;
        }

    }


    private S() {throw new AssertionError("Uninstantiable utility class");}

    /**
     * Works a bit like join()
     * @param strings
     * @return
     */
    public static String concat(String... strings) {
        StringBuilder sb = new StringBuilder();
        // A null element is appended as the text "null", and a null array throws.
        for (String s : strings)
            sb.append(s);
        return sb.toString();
    }

    public static String two_commas_of(float value) {
        // String.format uses the default locale: 3.14159f gives "3.14", or "3,14" where the
        // decimal separator is a comma.
        return String.format(TWO_COMMA, value);
    }

    public static String one_comma_of(float value) {
        return String.format(ONE_COMMA, value);
    }

    public static boolean is_empty(String s) {
        // Whitespace is not empty, so " " counts as present.
        return s == null || "".equals(s);
    }

    public static boolean is_empty(EditText e) {
        return e == null || is_empty(e.getText().toString());
    }

    public static boolean all_are_empty(EditText... es) {
        // A null or zero-length array counts as all empty.
        if (es != null)
            for (EditText e : es)
                if (is_present(e))
                    return false;
        return true;
    }

    public static boolean all_are_empty(String... ss) {
        if (ss != null)
            for (String s : ss)
                if (is_present(s))
                    return false;
        return true;
    }

    public static boolean one_is_empty(EditText... es) {
        if (es != null)
            for (EditText e : es)
                if (is_empty(e))
                    return true;
        return false;
    }

    public static boolean one_is_empty(String... es) {
        if (es != null)
            for (String e : es)
                if (is_empty(e))
                    return true;
        return false;
    }

    public static boolean is_present(String s) {
        return !is_empty(s);
    }

    public static boolean is_present(EditText e) {
        return !is_empty(e);
    }

    public static boolean all_are_present(EditText... es) {
        // A null array gives false here, but an empty array still gives true, since the loop finds
        // nothing empty.
        if (es == null)
            return false;
        for (EditText e : es)
            if (is_empty(e))
                return false;
        return true;
    }

    public static boolean all_are_present(String... es) {
        if (es == null)
            return false;
        for (String e : es)
            if (is_empty(e))
                return false;
        return true;
    }

    public static boolean one_is_present(EditText... es) {
        if (es != null)
            for (EditText e : es)
                if (is_present(e))
                    return true;
        return false;
    }

    public static boolean one_is_present(String... es) {
        if (es != null)
            for (String e : es)
                if (is_present(e))
                    return true;
        return false;
    }

    public static String get(int string_resource)  {
        if (context != null) {
            Resources r = context.getResources();
            return r.getString(string_resource);
        } else {
            return "";
        }
    }

    /**
     * params fill the resource's format specifiers, e.g. a resource "%d items" with 3 gives "3
     * items".
     */
    public static String get(int string_resource, Object... params)  {

        if (context != null) {
            Resources r = context.getResources();
            return String.format(r.getString(string_resource), params);
        } else {
            return "";
        }
    }
}
