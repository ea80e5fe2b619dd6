/*
 * Holds a referral token with its creation date, nested in Tzt, so a signup profile can carry it
 * in its referrals field.
 */
package ch.sbb.prail.entities;

import java.util.Date;

public class Referral {

    Tzt tzt;

    public Referral(Tzt tzt) {
        this.tzt = tzt;
    }

    public static final class Tzt {
        Date creation_date;
        String token;

        public Tzt(String token, Date creationDate) {
            this.creation_date = creationDate;
            this.token = token;
        }


    }
}
