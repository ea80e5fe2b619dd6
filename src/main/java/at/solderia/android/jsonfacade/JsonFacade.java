package at.solderia.android.jsonfacade;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import at.solderia.android.jsonfacade.parser.AbstractParser;
import at.solderia.android.loghelpers.L;
import at.solderia.android.registry.Listener;
import at.solderia.android.stringhelpers.S;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Representation of a http connection to an api that responds with JSON. <br><br>
 * An instance of this class can be used to access one API. You may add listeners for certain status codes returned by it. Each
 * request is given the parser that turns its response into java objects.<br><br>
 *
 * JF.init(ApplicationContext) has to be called before a facade is created.
 * <br><br>
 * The bare-bone usage looks like this:<br>
 * <code>
 * JsonFacade json = new JsonFacade(....put your api url here...);<br>
 * MessageDto message = json.execute(json.new_GET("messages/12"), parser, null).content(MessageDto.class);<br>
 * </code>
 */
public class JsonFacade
{

    public static boolean IN_TEST_MODE = false;

    /**
     * Handler of the main looper, used to show and hide progress dialogs.
     */
    static Handler handler;

    static {
        // The Handler is bound to the main looper but created on a separate thread, so handler can
        // still be null briefly. The progress dialog helpers check for that and then skip their
        // work.
        if (!IN_TEST_MODE)
        {
            new Thread () {
                @Override
                public void run()
                {
                    handler = new Handler ( Looper.getMainLooper());
                }
            }.start ();
        }
    }

    /**
     * Set this to true if you want to execute this facade on the main thread. Be aware of your users being so sad and not being
     * able to do anything until your facade has executed.
     */
    public static boolean ALLOW_EXECUTION_ON_MAINTHREAD = false;

    /**
     * Not final, because set_httpclient can replace it.
     */
    private HttpClient http_client;

    /**
     * These are applied to every request from apply_default_headers_to, except where the request
     * already carries a header of the same name.
     */
    private final HashMap<String, String> default_headers = new HashMap<String, String> ( );
    /**
     * These are appended after the per-request params. HashMap keeps no order among them.
     */
    private final HashMap<String, String> default_params  = new HashMap<String, String> ( );

    /**
     * All of these listeners respond to the status codes they have been registered for.
     */
    Map<Integer, ArrayList<StatusCodeListener>> http_status_code_listeners = new ConcurrentHashMap<Integer, ArrayList<StatusCodeListener>> ( );

    private final String api_url;

    public JsonFacade (String api_url)
    {
        this (api_url, null, null );
    }

    /**
     * Sets the url and HTTP client to use.
     *
     * @param api_url URL of the API we want to talk to. Request paths are appended to it.
     * @param http_client Http client to use. If null, a default client will be used.
     * @param headers Default headers. If null, JSON content type, accept and user agent headers are set; you may add more using
     *                {@link #add_default_header(String, String)}
     */
    public JsonFacade (final String api_url, final HttpClient http_client, Map<String, String> headers)
    {
        // Checks run in this order: empty url, unparseable url, then JF.context. Each failure throws
        // AssertionError explicitly, so the checks apply even with assertions disabled.
        if (S.is_empty(api_url))
        {
            throw new AssertionError("api_url may not be empty");
        }
        try
        {
            new URL(api_url);
        }
        catch (MalformedURLException e)
        {
            throw new AssertionError("api_url '" + api_url + "'is malformed", e);
        }

        if (JF.context == null )
        {
            throw new AssertionError("Please call JF.init(ApplicationContext) before using the facade.") ;
        }

        this.api_url = api_url;

        if (http_client == null)
        {
            Log.d (L.TAG( this), "http_client not set, using default one.");
            this.http_client = JF.default_httpclient();
        }
        else
        {
            this.http_client = http_client;
        }

        // A non-null map replaces the JSON defaults entirely. Its entries are copied, so later
        // changes to the map have no effect, and an empty map means no default headers.
        if (headers == null)
        {
            add_default_header ("Content-Type", "application/json");
            add_default_header ("Accept"      , "application/json");
            add_default_header ("User-Agent"  , "Mobile");
        }
        else
        {
            default_headers.putAll (headers);
        }
    }

    public JsonFacade (final String api_url, Map<String, String> headers)
    {
        this (api_url, null, headers);
    }
    /**
     * Default headers will be give to every request made from now on, unless it is explicitly overridden.
     *
     * @param name String eg. "Content-Type"
     * @param value String eg. "application/json"
     */
    public void add_default_header (String name, String value)
    {
        // Rejected pairs throw. A second call with the same name replaces the earlier value.
        if (S.one_is_empty (name, value))
        {
            throw new AssertionError ("name '" + name + "' and value '" + value + "' may not be null");
        }
        default_headers.put (name, value);
        Log.d			(L.TAG(this), "Added default header: '" + name + ":" + value + "'");
    }

    private void apply_default_headers_to (HttpUriRequest request)
    {
        // Headers already set on the request take precedence. Content-Type is only added to POST
        // and PUT, the requests built with a body, so GET and DELETE never get it by default.
        for (Map.Entry<String, String> next : default_headers.entrySet ( ))
        {
            if (request.getFirstHeader (next.getKey ()) != null)
            {
                Log.d (L.TAG(this), "Header" + next.getKey ( ) + " already set, skipping.");
                continue;
            }

            if (next.getKey ( ).equals ("Content-Type"))
            {
                if ( (request instanceof HttpPost) || ( request instanceof HttpPut))
                {
                    request.setHeader (next.getKey ( ), next.getValue ( ));
                }
            }
            else
            {
                request.setHeader (next.getKey ( ), next.getValue ( ));
            }
        }
    }

    /**
     * The core of accessing the api. Turns several networking errors into error responses.
     *
     * ClientProtocolException: probably no connection.<br />
     * SSLPeerUnverifiedException: happens on faulty certificates.<br />
     * UnknownHostException: happens if the internet address could not be resolved.<br />
     * IOException: Can be lots of things.
     *
     * Will call all Listeners registered for the return code.
     */
    public Response execute(final HttpUriRequest http_request, AbstractParser parser, final ProgressDialog dialog)
    {
        return execute (new Request (http_request, parser, dialog));
    }

    Response execute (final Request request)
    {
        if (request == null)
        {
            throw new AssertionError ("Request cannot be null");
        }

        // Throws instead of blocking the UI thread, unless ALLOW_EXECUTION_ON_MAINTHREAD is set.
        if (JF.current_thread_is_mainthread() && ! ALLOW_EXECUTION_ON_MAINTHREAD )
        {
            throw new AssertionError ("Cannot be executed on main thread");
        }

        Response result;
        {
            // When offline, nothing is applied to the request, no dialog is shown and status code
            // listeners are not notified.
            if (!JF.device_is_connected_to_the_internet())
            {
                result =  new Response(false, ErrorCodes.NOT_CONNECTED_TO_THE_INTERNET, null, JF.CONNECT_ERROR_MESSAGE);
            }
            else
            {
                // This mutates the caller's request object before it is sent.
                apply_default_headers_to(request.http_request);

                // The dialog is posted to the main thread before the call and hidden only after
                // the listeners have run.
                request.show_progress_dialog();
                try
                {
                    JF.log_as_curl_statement			   (request.http_request);
                    Log.d (L.TAG(this), "About to execute " + JF.name_of (request.http_request));
                    HttpResponse http_response = http_client.execute(request.http_request);
                    Log.d (L.TAG(this), "Executed " + JF.name_of (request.http_request));

                    result = parse_http_response(request.parser, http_response);
                    Log.d (L.TAG(this), "Parsed " + JF.name_of (request.http_request));
                }
                catch (ClientProtocolException e)
                {
                    // ClientProtocolException, SSLPeerUnverifiedException, ConnectException and
                    // UnknownHostException are all IOException subclasses. They must stay above
                    // the IOException clause, or Java rejects the later clauses as unreachable.
                    Log.w(L.TAG(this), "Probably no connection ", e);
                    result =  new Response(false, ErrorCodes.UNSPECIFIED_APP_ERROR, null, JF.CLIENT_PROTOCOL_ERROR_MESSAGE ); // status code unknown
                }
                catch (SSLPeerUnverifiedException sse)
                {
                    Log.w(L.TAG(this), "Invalid SSL Certificate", sse);
                    result =  new Response(false, ErrorCodes.UNSPECIFIED_APP_ERROR, null, JF.CLIENT_PROTOCOL_ERROR_MESSAGE ); // status code unknown
                }
                catch (ConnectException ce)
                {
                    Log.w(L.TAG(this), "Probably no connection ", ce);
                    result =  new Response(false, ErrorCodes.NOT_CONNECTED_TO_THE_INTERNET, null, JF.CONNECT_ERROR_MESSAGE); // status code unknown
                }
                catch (UnknownHostException uhe)
                {
                    Log.w (L.TAG (this), "Probably no connection ", uhe);
                    result =  new Response (false, ErrorCodes.NOT_CONNECTED_TO_THE_INTERNET, null, JF.UNKNOWN_HOST_ERROR_MESSAGE); // status code unknown
                }
                catch (IOException ioe)
                {
                    Log.w (L.TAG(this), "Could not execute request:", ioe);

                    // Cancellation is recognised only by this exact message. It is expected after
                    // abort(), for example from AbortingCancelHandler, and any other text maps to
                    // 602.
                    if ("Connection already shutdown".equals (ioe.getMessage ( ))) // the request was aborted
                    {
                        result = new Response (false, ErrorCodes.WAS_CANCELLED, null, "Request was cancelled or shut down");
                    }
                    else
                    {
                        result = new Response (false, ErrorCodes.UNSPECIFIED_IO_EXCEPTION, null, JF.IO_ERROR_MESSAGE);
                    }
                }
                catch (Exception e)
                {
                    Log.w(L.TAG(this), "Unknown error ", e);
                    result =  new Response(false, ErrorCodes.UNSPECIFIED_APP_ERROR, null, JF.UNKNOWN_ERROR ); // status code unknown
                }

                // A parser may build a null response. It is replaced here, so execute never
                // returns null.
                if (result == null)
                {
                    result =  new Response (false, ErrorCodes.UNSPECIFIED_APP_ERROR, null, JF.NULL_RESPONSE_MESSAGE ); // status code unknown
                }

                // Listeners also receive the client-side codes of 600 and up, and run on this
                // thread. An exception thrown by a listener leaves execute before the dialog is
                // hidden.
                notify_status_code_listeners_of (result.status_code);

                request.hide_progress_dialog();
            }
        }

        return result;
    }

    /**
     * Can be used to start an asynchronous task to execute a request.
     */
    public void execute_in_background(HttpUriRequest http_request, AbstractParser parser, ProgressDialog dialog,
                                      AsyncJsonFacadeTask.Listener handler)
    {
        // On the main thread the request moves to an AsyncTask. Otherwise it runs synchronously
        // and handler is called on the current thread. A null handler on the main thread throws
        // from the task constructor.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            new AsyncJsonFacadeTask (handler, new Request (http_request, parser, dialog), this).execute ();
        }
        else
        {
            Response result =  execute (new Request (http_request, parser, dialog));
            handler.onResponse (result);
        }
    }

    /**
     * Convenience method for creating a new untyped DELETE request. If you need to set headers or parameters, you may do so
     * afterwards.
     *
     * "param1", value1, ... "param4", value4
     */
    public HttpDelete new_DELETE (String path, Object... params)
    {
        // Unlike new_GET, the path is not checked, so an empty path targets api_url itself.
        return new HttpDelete (request_uri_for (path, params));
    }

    /**
     * Convenience method for creating a new untyped GET request. If you need to set headers or parameters, you may do so
     * afterwards.
     *
     * "param1", value1, ... "param4", value4
     */
    public HttpGet new_GET(String path, Object... params)
    {
        if (S.is_empty (path))
        {
            throw new AssertionError ("path may not be empty");
        }
        return new HttpGet(request_uri_for(path, params));
    }

    /**
     * Convenience method for creating a new untyped POST request. If you need to set headers or parameters, you may do so
     * afterwards.
     *
     * "param1", value1, ... "param4", value4
     */
    public HttpPost new_POST(String path, String body, Object... params)
    {
        // Both path and body must pass the check; an empty body is rejected as well.
        if (S.one_is_empty(path, body))
        {
            throw new AssertionError("path may not be empty");
        }

        HttpPost result = new HttpPost(request_uri_for(path, params));
        result.setEntity(JF.checked_string_entity_for(body));
        return result;
    }

    /**
     * Convenience method for creating a new untyped PUT request. If you need to set headers or parameters, you may do so
     * afterwards.
     *
     * "param1", value1, ... "param4", value4
     */
    public HttpPut new_put (String path, String body, Object... params)
    {
        if (S.one_is_empty (path, body))
        {
            throw new AssertionError ("path may not be empty");
        }

        HttpPut result = new HttpPut (request_uri_for (path, params));
        result.setEntity (JF.checked_string_entity_for (body));
        return result;
    }

    /**
     * Notifies all Listeners registered for the given http status code.
     *
     * @param http_status_code the status code to notify the listeners for.
     */
    public void notify_status_code_listeners_of(Integer http_status_code)
    {
        ArrayList<StatusCodeListener> listeners = http_status_code_listeners.get (http_status_code);
        if (listeners == null)
        {
            return;
        }

        // Listeners run in registration order. An exception from one stops the rest.
        for (StatusCodeListener scl : listeners)
        {
            scl.status_code_returned ( );
        }
        Log.d (L.TAG(this), "Notified " + listeners.size ( ) + " of HttpStatus " + http_status_code);
    }

    private Response parse_http_response(AbstractParser<?, ExtractionListener<?>> parser, HttpResponse http_response)
    {
        Response result;

        try
        {
            // Error bodies are parsed too, because the parser gets the status code along with the
            // stream. A response without an entity raises NullPointerException here, which maps to
            // 605.
            Object content = parser.parse ( http_response.getEntity().getContent(), http_response.getStatusLine().getStatusCode() );
            result = parser.get_response_for ( content, http_response );

            // This releases the entity's stream so the underlying connection can be reused.
            http_response.getEntity().consumeContent();
        }
        catch (IllegalStateException ex)
        {
            Log.w(L.TAG(this), "Could not read response:", ex);
            // getContent throws IllegalStateException when the entity stream cannot be obtained
            // again.
            result = new Response(false, ErrorCodes.UNSPECIFIED_ILLEGAL_STATE_EXCEPTION, null, JF.IO_ERROR_MESSAGE);
        }
        catch (IOException ex)
        {
            Log.w(L.TAG(this), "Could not read response:", ex);
            result = new Response(false, ErrorCodes.UNSPECIFIED_IO_EXCEPTION, null, JF.IO_ERROR_MESSAGE);
        }
        catch (Exception ex) {
            Log.w(L.FIX_ME (this), "Failed to parse content", ex);
            // Anything else, including exceptions thrown by the parser, is reported as unparseable
            // content.
            result =  new Response(false, ErrorCodes.UNPARSEABLE_CONTENT, null, JF.UNPARSEABLE_CONTENT);
        }
        finally
        {
            // After a failed read or parse as well, so the pooled connection is released. An
            // entity consumed above is not read again.
            EntityUtils.consumeQuietly (http_response.getEntity ( ));
        }
        return result;
    }

    /**
     * Response of a {@link JsonFacade#execute(org.apache.http.client.methods.HttpUriRequest, AbstractParser, ProgressDialog) }
     * call. One thing to add here is that the status_code and status_message may indicate errors caused on the device we run on
     * rather than in the service.
     */
    public static class Response
    {
        /**
         * May be null. Is provided by the parser attached to the request.
         */
        private final Object content;

        /**
         * HTTP status code, or one of the {@link ErrorCodes} if a client-side error occurred.
         */
        public final int    status_code;
        /**
         * Can be null if no error occurred, or a custom error message for client-side errors.
         */
        public final String status_message;
        /**
         * Returns whether we received a successful reply from the service.
         */
        private final boolean is_successful;

        /**
         * Basic constructor.
         *
         * @param success           Could the handling of the request complete without any discrepancies?
         * @param status_code       HTTP status code or one of the {@link ErrorCodes}.
         * @param content           May be null.
         * @param status_message    Can be null if no error occurred.
         */
        public Response (boolean success, int status_code, Object content, String status_message)
        {
            this.content        = content;
            this.status_code    = status_code;
            this.status_message = status_message;
            this.is_successful  = success;
        }

        /**
         * The untyped content of the response. May be null. Returns it in any case. No casting. Useful for error (status codes between 300 and 500)
         * responses that give you a handy error message back.
         */
        public Object content()
        {
            return content;
        }

        /**
         * The content returned by the API. May be null, be prepared.
         *
         * @param content_type The result will be cast to this type. If the content cannot be cast, a warning is logged and null
         *                     is returned.
         */
        public <ContentType> ContentType content(Class<ContentType> content_type)
        {
            if (content == null)
            {
                return null;
            }
            if (content_type == null)
            {
                throw new AssertionError ("content_type may not be null");
            }
            try
            {
                return content_type.cast (content);
            }
            catch (ClassCastException e)
            {
                Log.w (L.FIX_ME (this), content + " cannot be cast to " + content_type.getSimpleName ( )
                        + ", check if the parser for this request is right.");
                return null;
            }
        }

        /**
         * Request executed without error, may not have a content though.
         */
        public boolean is_successful ( )
        {
            // Both the flag and a 2xx code are required. A parser-built success carrying 304
            // therefore still reports false.
            return is_successful && status_code >= 200 && status_code < 300;
        }

        /**
         * Happens if {@link org.apache.http.client.methods.HttpUriRequest#abort()} has been called.
         */
        public boolean was_cancelled ( )
        {
            // execute sets this code only from the "Connection already shutdown" message.
            return status_code == ErrorCodes.WAS_CANCELLED;
        }

        public boolean was_unauthorized ( )
        {
            return status_code == HttpStatus.SC_UNAUTHORIZED;
        }

        public boolean is_update_required ( )
        {
            return status_code == ErrorCodes.UPDATE_REQUIRED;
        }
    }

    public interface ExtractionListener<EntityType> extends Listener
    {
        /**
         * Called when an entity was successfully extracted.
         */
        public void extracted (EntityType dto);
    }

    /**
     * Status codes for errors that occur on the client side.
     */
    public static class ErrorCodes
    {
        /**
         * An error may have occured between your device and our API.
         */
        public static final int UNSPECIFIED_APP_ERROR = 600;

        /**
         * All codes are above 599, outside the HTTP status range. is_successful() is therefore
         * false for them and they cannot clash with server codes.
         */
        public static final int NOT_CONNECTED_TO_THE_INTERNET = 601;

        public static final int UNSPECIFIED_IO_EXCEPTION = 602;
        public static final int UNSPECIFIED_ILLEGAL_STATE_EXCEPTION = 603;

        public static final int UNPARSEABLE_CONTENT = 605;


        public static final int WAS_CANCELLED = 606;

        public static final int UPDATE_REQUIRED = 607;
    }

    /**
     * Aborts the request in the background when the dialog is cancelled.
     */
    public static class AbortingCancelHandler implements DialogInterface.OnCancelListener
    {
        /**
         * Held weakly so a lingering dialog listener does not keep a finished request alive.
         */
        WeakReference<HttpUriRequest> request_ref;

        public AbortingCancelHandler (HttpUriRequest request)
        {
            this.request_ref = new WeakReference<HttpUriRequest> (request);

        }

        @Override
        public void onCancel (DialogInterface dialog)
        {
            if (request_ref.get () != null)
            {
                // onCancel runs on the main thread, so abort() is moved onto an AsyncTask.
                new AsyncTask<Void, Void, Void> () {

                    @Override
                    protected Void doInBackground (Void... params)
                    {
                        request_ref.get ().abort ();
                        Log.d (L.TAG(this), "Aborted reqeust " + JF.name_of (request_ref.get ()));
                        return null;
                    }
                }.execute ();
            }
        }
    }

    /**
     * Applies path and params of the parameters.
     */
    private String request_uri_for(String path, Object...params) throws AssertionError
    {
        StringBuffer request_uri = new StringBuffer ( );
        // Params are name/value pairs, so an odd count is rejected. Values are appended with their
        // toString, URL encoded: ("page", 2, "q", "a b") gives "?page=2&q=a%20b".
        if (params.length % 2 != 0)
        {
            throw new AssertionError ("Got invalid amount of reqeust parameters: " + params.length);
        }

        // Nothing is inserted between url and path: api_url "X/" with path "messages/12" gives
        // "X/messages/12".
        request_uri.append(api_url).append (path);

        if (params.length +  default_params.size ( ) > 0)
        {
            request_uri.append('?');
        }

        for (int i = 0; i < params.length; i += 2)
        {
            if (i > 0)
            {
                request_uri.append('&');
            }

            request_uri.append(params[i]).append('=').append(Uri.encode (String.valueOf (params[i + 1])));
        }

        // A separator is needed before the first default param only if request params were already
        // written.
        boolean first = params.length == 0;
        for (String next : default_params.keySet ( ))
        {
            if (!first)
            {
                request_uri.append('&');
            }
            first = false;
            request_uri.append ( next ).append ('=').append (Uri.encode (default_params.get (next)));
        }


        return request_uri.toString ( );
    }

    /**
     * Adds the parameter to all API requests from now on.
     *
     * @param name not empty
     * @param value not empty
     */
    public void set_default_param (String name, String value)
    {
        // Unlike add_default_header, an invalid pair is logged and ignored instead of throwing.
        if (S.one_is_empty (name, value))
        {
            Log.w (L.FIX_ME (this), "Name and value may not be empty, " + name + "/" + value);
            return;
        }

        default_params.put (name, value);
    }

    /**
     * Registers the given listener for the given http status code. It is called every time a request returns that status code.
     * Nothing happens if either argument is null or the listener was already registered.
     *
     * @param http_status_code
     * @param listener
     */
    public synchronized void register_statuscode_listener(Integer http_status_code, StatusCodeListener listener)
    {
        if (http_status_code == null || listener == null)
        {
            return;
        }

        // Lists are created on first registration for a code.
        if (!http_status_code_listeners.containsKey (http_status_code))
        {
            http_status_code_listeners.put (http_status_code, new ArrayList<StatusCodeListener> ( ));
        }

        // A copy is changed and put back, so a notification running on another thread keeps its list.
        ArrayList<StatusCodeListener> listeners = new ArrayList<StatusCodeListener> (http_status_code_listeners.get (http_status_code));
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
            http_status_code_listeners.put(http_status_code, listeners);

            Log.d (L.TAG(this), "Registered status code listener " + listener.getClass ( ).getSimpleName ( ));
        }
        else
        {
            Log.d (L.TAG (this), "Did not register status code listener " + listener.getClass ( ).getSimpleName ( ) + " because it was already added.");
        }
    }

    /**
     * Removes the default param with the given name.
     */
    public void remove_default_param (String name)
    {
        // Removing a name that is not set does nothing.
        if (default_params.containsKey (name))
        {
            default_params.remove (name);
        }
    }


    public void set_httpclient (HttpClient client)
    {
        if (client == null)
        {
            throw new AssertionError ("Client cannot be null");
        }

        http_client = client;
    }

    /**
     * Bundles an http request with its parser and optional progress dialog. A given dialog becomes
     * cancelable, and cancelling it aborts the request.
     */
    public static class Request
    {
        public final HttpUriRequest http_request;
        public final ProgressDialog dialog;
        public final AbstractParser parser;

        public Request (HttpUriRequest http_request, AbstractParser parser, ProgressDialog progress_dialog)
        {
            this.http_request = http_request;

            // The final field dialog is assigned in both branches. The assignment inside the
            // condition covers the null case too.
            if (null != (dialog = progress_dialog))
            {
                dialog.setCancelable(true);
                dialog.setOnCancelListener (new AbortingCancelHandler (http_request));
            }
            this.parser = parser;
        }

        public void hide_progress_dialog( )
        {
            // isShowing is checked on the main thread, in the posted runnable, so the dismiss
            // follows the show that show_progress_dialog posted before.
            if (dialog == null)
            {
                Log.d (L.TAG(this), "Do not hide progress dialog because it is null");
            }
            else if (null == handler)
            {
                Log.d (L.TAG(this), "Do not hide progress dialog because handler is null");
            }
            else
            {
                handler.post(new Runnable ( )
                {
                    @Override
                    public void run ( )
                    {
                        if (!dialog.isShowing())
                        {
                            Log.d (L.TAG(this), "Do not hide progress dialog is not showing");
                            return;
                        }
                        // Exceptions from dismiss are only logged, so a dialog whose window is
                        // gone cannot crash the main thread.
                        try {
                            Log.d (L.TAG(this), "Hiding dialog of " + JF.name_of (http_request));
                            dialog.dismiss ( );
                        } catch (Exception e) {
                            Log.d (L.TAG (this), "Caught exception while dismissing dialog " + e.getMessage ( ));
                        }
                    }
                });
            }
        }

        public void show_progress_dialog ( )
        {
            if (dialog == null)
            {
                Log.d (L.TAG(this), "Do not show progress dialog because it is null");
            }
            else if (null == handler)
            {
                Log.d (L.TAG(this), "Do not show progress dialog because handler is null");
            }
            else
            {
                // The try covers only posting; an exception from show() inside run() is not caught
                // here.
                try {
                    handler.post (new Runnable ( ) {
                        @Override
                        public void run ( ) {
                            Log.d (L.TAG(this), "Displaying dialog of " + JF.name_of (http_request));
                            dialog.show ( );
                        }
                    });
                } catch (Exception e) {
                    Log.w (L.FIX_ME( this ), "Failed to show progress dialog. ", e);
                }
            }
        }
    }
}
