/*
 * Email and password pair. The two-argument constructor throws AssertionError when either one is
 * empty, while the empty constructor leaves both null.
 */
package ch.sbb.prail.login;

import at.solderia.android.stringhelpers.S;

public class SignupUser {
    public String email;
    public String password;

    public SignupUser(){

    }
    public SignupUser(String email, String password) {
        if(S.is_empty(email) || S.is_empty(password)) throw new AssertionError("Email and password may not be null or empty");
        this.email = email;
        this.password = password;
    }
}
