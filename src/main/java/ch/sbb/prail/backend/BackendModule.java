/*
 * Gives the rest of the app one place to call the booking backend through Retrofit and RxJava, and
 * to store bookings locally. Each request method asks getBackendService for a freshly built
 * Retrofit proxy, runs the call on the io scheduler and delivers results to the Observer on the
 * Android main thread. It returns the Subscription so the caller can cancel the request. Every
 * request passes through one interceptor that adds User-Agent and Accept-Language headers and,
 * when a token is saved, the auth_token query parameter.
 */
package ch.sbb.prail.backend;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import ch.sbb.prail.Config;
import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.backend.model.AutoService;
import ch.sbb.prail.backend.model.AutoServiceBookingRequest;
import ch.sbb.prail.backend.model.AutoServiceBookingResponse;
import ch.sbb.prail.backend.model.BookingResponse;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.BookingNotifications;
import ch.sbb.prail.bookings.BookingTimeCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;

import retrofit.Endpoints;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EBean
public class BackendModule
{
    public BackendModule()
    {
    }

    /**
     * The trip start date is sent as the service_date query value, formatted with
     * DateFormats.SERVER_DATE_FORMAT.
     */
    public Subscription getAutoService( Date trip_start, Observer<AutoService> observer )
    {
        return getBackendService()
                .getAutoServices(DateFormats.SERVER_DATE_FORMAT.format(trip_start))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( observer );
    }

    public Subscription bookAutoServices( AutoServiceBookingRequest booking_request, Observer<AutoServiceBookingResponse> observer )
    {
        return getBackendService()
                .postBookAutoServices( booking_request )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe(observer);
    }

    public Subscription getBookings( String user_id, Observer<List<BookingResponse>> observer )
    {
        return getBackendService()
                .getBookings( user_id )
                .subscribeOn( Schedulers.io() )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( observer );
    }

    /**
     * Invalid bookings are dropped without any signal to the caller. For valid ones the local save
     * runs first, then the notification and the time cache are updated with the same Booking, in
     * the same order as BookingsResponseParser.SaveAfterExtractionListener.
     */
    public void saveBooking(Booking booking)
    {
        if(booking.is_valid())
        {
            booking.save_or_update();
            BookingNotifications.update_booking_notification(booking);
            BookingTimeCache.add( booking );
        }
    }

    /**
     * Builds a new Gson, RestAdapter and proxy on every call, so nothing is reused between
     * requests; Date values in bodies go through GsonDateAdapter.
     */
    public BackendService getBackendService()
    {
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new GsonDateAdapter())
                .create();

        // Log lines at BASIC level are rewritten so the token value up to the next & or whitespace
        // is hidden, e.g. "auth_token=abc&x=1" becomes "auth_token=<redacted>&x=1".
        final RestAdapter.Log log = new RestAdapter.Log() {
            @Override
            public void log( String message )
            {
                // Keep the authentication token out of the log
                Log.d( BackendModule.class.toString(), message.replaceAll( "auth_token=[^&\\s]*", "auth_token=<redacted>" ) );
            }
        };

        final RequestInterceptor requestInterceptor = new RequestInterceptor()
        {
            @Override
            public void intercept(RequestFacade request)
            {
                request.addHeader("User-Agent", provideUserAgent());
                request.addHeader( "Accept-Language", getLanguage());
                // The token is read from Preferences on each request, so a new login or logout
                // takes effect on the next call. A null or empty token adds no parameter, and
                // addEncodedQueryParam appends the value without URL-encoding it.
                if( !TextUtils.isEmpty( Preferences.saved_authentication_token()))
                {
                    request.addEncodedQueryParam( "auth_token", Preferences.saved_authentication_token());
                }
            }
        };

        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(new OkHttpClient()))
                .setEndpoint(Endpoints.newFixedEndpoint(Config.server("https://backend.example:2345")))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(log)
                .setRequestInterceptor(requestInterceptor)
                .setConverter( new GsonConverter(gson))
                .build();

        return restAdapter.create(BackendService.class);
    }

    private static String provideUserAgent()
    {
        // There is no space between the version and "(Android", so the header reads like
        // "ch.sbb.prail/1.4.2(Android 19;MANUFACTURER MODEL)".
        final String sdkRelease = "(Android " + Build.VERSION.SDK_INT + ";";
        final String deviceModel = Build.MANUFACTURER + " " + Build.MODEL + ")";
        return "ch.sbb.prail/1.4.2" + sdkRelease + deviceModel;
    }

    private static String getLanguage()
    {
        // Only Italian and French are passed through; every other default language, e.g. "en",
        // falls back to "de".
        String language = Locale.getDefault().getLanguage();
        if(language.startsWith("it") )
        {
            language = "it";
        }
        else if(language.startsWith("fr"))
        {
            language = "fr";
        } else {
            language = "de";
        }
        return language;
    }
}
