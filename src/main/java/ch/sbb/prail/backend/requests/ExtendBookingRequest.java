package ch.sbb.prail.backend.requests;

public class ExtendBookingRequest {

    /**
     * Generates the json body for extending a booking by the given minutes.
     */
    public static String get(int minutes_to_extend) {
        // Minutes are inserted unchecked; 30 yields {"booking":{"duration_minutes":30}}.
        return "{\"booking\":" +
                "{\"duration_minutes\":" + minutes_to_extend +"}"
                + "}";
    }

}
