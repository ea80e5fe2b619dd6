/*
 * Profile form data passed to and from the backend. The login screens build it from their fields
 * for signup and completion, and a profile fetch returns it as response content.
 */
package ch.sbb.prail.entities;

public class UserProfile {
    public String email;
    public String password;
    public String repeated_password;
    public String gender;
    public String firstname;
    public String lastname;
    public String street;
    public String zip_code;
    public String city;
    public String license_plate;
    public Referral referrals;

    /**
     * Leaves every field null.
     */
    public UserProfile () {}

    public UserProfile(String email, String password, String repeated_password, String gender, String firstname, String lastname, String street, String zip_code, String city, String license_plate, Referral referrals) {
        this.email = email;
        this.password = password;
        this.repeated_password = repeated_password;
        this.gender = gender;
        this.firstname = firstname;
        this.lastname = lastname;
        this.street = street;
        this.zip_code = zip_code;
        this.city = city;
        this.license_plate = license_plate;
        this.referrals = referrals;
    }

    @Override
    public String toString() {
        // Only the email and the two names go into the text, so neither password field appears in
        // it.
        return "toString: " + email + ", " + firstname + ", " + lastname;
    }
}
