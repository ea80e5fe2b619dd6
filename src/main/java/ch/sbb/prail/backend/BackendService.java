/*
 * Declares the three backend endpoints for Retrofit, each under BASE_PATH and each returning an
 * Observable that BackendModule subscribes to.
 */
package ch.sbb.prail.backend;

import ch.sbb.prail.backend.model.AutoService;
import ch.sbb.prail.backend.model.AutoServiceBookingRequest;
import ch.sbb.prail.backend.model.AutoServiceBookingResponse;
import ch.sbb.prail.backend.model.BookingResponse;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface BackendService
{
    String BASE_PATH = "/api/v1";
    @GET(BASE_PATH + "/auto_services.json")
    Observable<AutoService> getAutoServices(
            @Query("service_date") String serviceDate);

    @POST(BASE_PATH + "/bookings/auto_services.json")
    Observable<AutoServiceBookingResponse> postBookAutoServices(
            @Body AutoServiceBookingRequest autoServiceBookingRequest);

    /**
     * The id fills the {id} path segment, so getBookings("42") requests
     * /api/v1/users/42/bookings/prototype_index.json.
     */
    @GET(BASE_PATH + "/users/{id}/bookings/prototype_index.json")
    Observable<List<BookingResponse>> getBookings(@Path("id") String id);
}
