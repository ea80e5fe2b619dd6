package ch.sbb.prail.backend;

import android.content.Context;

public final class BackendModule_ extends BackendModule
{
    private Context context_;

    private BackendModule_( Context context )
    {
        context_ = context;
        init_();
    }

    /**
     * Creates a fresh instance on every call; no instance is cached or shared.
     */
    public static BackendModule_ getInstance_( Context context )
    {
        return new BackendModule_( context );
    }

    private void init_()
    {
    }

    /**
     * Replaces the held context and runs init_ again.
     */
    public void rebind( Context context )
    {
        context_ = context;
        init_();
    }

}
