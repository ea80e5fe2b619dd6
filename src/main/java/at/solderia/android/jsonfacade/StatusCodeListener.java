/*
 * A callback with no arguments, invoked for each request whose result carries the status code it
 * was registered for.
 */
package at.solderia.android.jsonfacade;

public interface StatusCodeListener
{
    public void status_code_returned( );
}
