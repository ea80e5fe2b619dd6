/*
 * Stored user record with public account, card, name and plate fields, read and saved through
 * Preferences by the login screens.
 */
package ch.sbb.prail.entities;

public class User {
    public String email;
    public String id;
    public String token;
    public String payone_pseudo_pan;
    public String payone_truncated_card_pan;
    public String ccExpiryMonth;
    public String ccExpiryYear;
    public String firstname;
    public String lastname;
    public String license_plate;

}
