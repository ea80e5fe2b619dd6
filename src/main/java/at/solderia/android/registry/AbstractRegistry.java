package at.solderia.android.registry;

import android.util.Log;

import at.solderia.android.loghelpers.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements registration of Listeners
 */
public abstract class AbstractRegistry {

    /**
     * List of all currently registered Listeners
     */
    public final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Registers a listener at us.
     * @param l  The listener to register. Must not be null.
     */
    public void register(Listener l) {
        if (l == null) {
            // FIX_ME(this) tags the log with the concrete subclass name, so the log shows which
            // registry received the call.
            Log.w(L.FIX_ME(this), "Tried to register null listener");
        }
        else {
            // contains() uses equals(), so a listener equal to a registered one is not added
            // twice. The list keeps registration order.
            if (listeners.contains(l)) {
                Log.d(L.TAG(this),  l.getClass().getSimpleName() + " is already registered, " + listeners.size() + " listeners registered.");
            }
            else {
                listeners.add(l);
                Log.d(L.TAG(this), "Registered " + l.getClass().getSimpleName() +", " + listeners.size() + " listeners registered.");
            }
        }
    }

    /**
     * Removes the given listener from the list.
     * @param l  The listener to remove. May be null, in which case a warning will be printed.
     */
    public void unregister(Listener l) {
        if (l == null) {
            Log.w(L.FIX_ME(this), "Tried to unregister null listener");
        }
        else  {
            // remove() drops only the first equal entry. An unregistered listener is ignored
            // without a log.
            if (listeners.remove(l)) {
                Log.d(L.TAG(this), "Unregistered " + l.getClass().getSimpleName() + ", " + listeners.size()  + " Listners registered.");
            }
        }
    }

    /**
     * Removes all listeners
     */
    public void clear() {
        listeners.clear();
        Log.d(L.TAG(this), "Cleared listeners.");
    }
}
