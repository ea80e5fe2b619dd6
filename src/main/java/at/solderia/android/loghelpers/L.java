package at.solderia.android.loghelpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class L {


    private static String app_name = "";
    private static String fixme_app_name = "FIXME ";

    /**
     * Call once before using
     * @param c              Application context
     */
    public static void init (Context c) {
        if (c != null) {
            PackageManager pm = c.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(c.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The trailing space separates label and class name: label Shop and class Cart give
            // "Shop Cart".
            app_name = (ai != null ? pm.getApplicationLabel(ai) : "(unknown)") + " ";
            fixme_app_name = "FIXME " + app_name;
            Log.d("LogHelpers", "Initialized for" + app_name);
        }
    }

    public static String TAG(Object o) {
        if (o == null)
            return app_name;
        if (o instanceof Class)
            return app_name + ((Class<?>) o).getSimpleName();

        return app_name + o.getClass().getSimpleName();
    }

    public static String FIX_ME(Object o) {
        if (o == null)
            return fixme_app_name;
        if (o instanceof Class)
            return fixme_app_name + ((Class<?>) o).getSimpleName();

        return fixme_app_name + o.getClass().getSimpleName();
    }

}
