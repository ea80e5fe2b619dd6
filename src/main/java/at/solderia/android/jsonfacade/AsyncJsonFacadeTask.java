/*
 * Runs one JsonFacade request off the main thread and hands the response to a listener. The
 * listener is held weakly, so if it has been collected by the time the task runs, the request is
 * not executed at all and only a warning is logged.
 */
package at.solderia.android.jsonfacade;

import android.os.AsyncTask;
import android.util.Log;

import at.solderia.android.loghelpers.L;

import java.lang.ref.WeakReference;

/**
 * Executes a json facade request in the background when needed.
 */
public class AsyncJsonFacadeTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Being weak, it does not keep a pending task's listener alive.
     */
    final WeakReference<Listener> listener_ref;
    final JsonFacade.Request request;
    final JsonFacade facade;

    public AsyncJsonFacadeTask (Listener l, JsonFacade.Request request, JsonFacade facade)
    {
        if (l == null)
        {
            // Thrown explicitly, so the check applies even with assertions disabled.
            throw new AssertionError ("Listener may not be null");
        }
        listener_ref = new WeakReference<Listener> (l);
        this.request = request;
        this.facade = facade;
    }

    @Override
    protected Void doInBackground (Void... params)
    {
        Log.d (L.TAG(this), "Executing backgroudn request.");
        // Read once, so a collection between the check and the call cannot null it.
        Listener listener = listener_ref.get ();
        if (listener == null )
        {
            Log.w (L.FIX_ME (this), "Listener was null");
        }
        else
        {
            // onResponse is called on the background thread, not the main thread.
            listener.onResponse (facade.execute (request));
        }
        return null;
    }

    public interface Listener
    {
        public void onResponse (JsonFacade.Response response);
    }
}
