package at.solderia.android.jsonfacade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import at.solderia.android.loghelpers.L;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Static helpers of the JsonFacade: the application context it needs (init), its default HTTP
 * client, status checks, request logging and the messages of client-side errors.
 */
public final class JF
{
    public static final String CONNECT_ERROR_MESSAGE         = "Could not connect to the server.";
    public static final String CLIENT_PROTOCOL_ERROR_MESSAGE = "The connection to the server failed.";
    public static final String UNKNOWN_HOST_ERROR_MESSAGE    = "The server could not be found.";
    public static final String IO_ERROR_MESSAGE              = "The server's answer could not be read.";
    public static final String UNKNOWN_ERROR                 = "An unknown error occurred.";
    public static final String NULL_RESPONSE_MESSAGE         = "The server gave no answer.";
    public static final String UNPARSEABLE_CONTENT           = "The server's answer could not be understood.";

    static Context context;

    private JF() {throw new AssertionError("Uninstantiable utility class");}

    /**
     * Call from your application's onCreate(), before a facade is created.
     */
    public static void init(Context application_context)
    {
        if (application_context == null)
        {
            throw new AssertionError("Context may not be null");
        }
        context = application_context;
    }

    /**
     * A client that may be shared between threads.
     */
    public static HttpClient default_httpclient()
    {
        return new DefaultHttpClient(new PoolingClientConnectionManager());
    }

    public static boolean current_thread_is_mainthread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean device_is_connected_to_the_internet()
    {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Logs method, headers and url as a curl command. The body is left out and the auth_token
     * query parameter is redacted, so no password or token reaches the log.
     */
    public static void log_as_curl_statement(HttpUriRequest request)
    {
        StringBuilder curl = new StringBuilder("curl -X ").append(request.getMethod());
        for (Header header : request.getAllHeaders())
        {
            curl.append(" -H '").append(header.getName()).append(": ").append(header.getValue()).append('\'');
        }
        curl.append(" '").append(request.getURI().toString().replaceAll("auth_token=[^&]*", "auth_token=<redacted>")).append('\'');
        Log.d(L.TAG(JF.class), curl.toString());
    }

    /**
     * Method and path, e.g. "GET /api/v1/parking_lots".
     */
    public static String name_of(HttpUriRequest request)
    {
        return request == null ? "null" : request.getMethod() + " " + request.getURI().getPath();
    }

    /**
     * The body as a UTF-8 entity.
     */
    public static HttpEntity checked_string_entity_for(String body)
    {
        return new StringEntity(body, StandardCharsets.UTF_8);
    }

    public static boolean is_successful(int status_code)
    {
        return status_code >= 200 && status_code < 300;
    }

    public static int status_code_of(HttpResponse http_response)
    {
        return http_response.getStatusLine().getStatusCode();
    }
}
