/*
 * Callbacks a search field supplies so that the text watcher, the Enter listener and the delayed
 * geocoding task can drive it.
 */
package ch.sbb.prail.widgets.geocode;

public interface Geocoder {

    String address();

    boolean address_was_geocoded();

    void search();

    void update_visibility_of_delete_text_button();

    void initiate_geocoding();

    void update_geocode_suggestions(GeocodeAdapter adapter);

    void show_progress();

    void hide_progress();

    void hide_keyboard();

}
