/*
 * Signup screen that shares its layout with profile completion. On setup it prefills the email
 * from the saved login email. If the launching intent carries a data URI, its query parameters
 * then overwrite the fields and its token parameter becomes the referral code. Pressing OK checks
 * the fields, wraps the referral code with the current date and sends the profile from a
 * background thread. On success the response goes through LoginActivity.handle_successful_login
 * and the activity finishes with RESULT_OK.
 */
package ch.sbb.prail.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.entities.Referral;
import ch.sbb.prail.entities.UserProfile;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.login_account)
public class CreateNewAccount extends FragmentActivity {

    private static final String TAG = L.TAG(CreateNewAccount.class);

    @ViewById ImageView left_button_image;
    @ViewById EditText  edittext_email;
    @ViewById EditText  edittext_password;
    @ViewById EditText  edittext_password_repeat;
    @ViewById EditText  edittext_firstname;
    @ViewById EditText  edittext_lastname;
    @ViewById EditText  edittext_street;
    @ViewById EditText  edittext_zipcode;
    @ViewById EditText  edittext_city;
    @ViewById EditText  edittext_license_plate;

    @ViewById Spinner   spinner_sex;
    @ViewById TextView  title;

    @ViewById Button button_ok;

    // Created in init and handed to the signup call.
    ProgressDialog signup_progress;

    // Targets the generated CreateNewAccount_ subclass. LoginActivity copies its own intent data
    // onto this intent so that the query parameters reach init.
    public static Intent createIntent (Context context){
        return new Intent(context, CreateNewAccount_.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tracked on every creation, including recreation after a configuration change.
        Events.track("Login_CAClicked");
    }

    @AfterViews
    protected void init() {
        // A null or empty saved email leaves the field untouched, and URI parameters further down
        // can still replace it.
        if (null!= Preferences.get_login_email()){
            if(! "".equals(Preferences.get_login_email()))
                edittext_email.setText(Preferences.get_login_email());
        }
        signup_progress = D.show_progress(this, null, R.string.android_please_wait, R.string.hint_save_informations, false);

        left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));
        V.show(left_button_image);

        title.setText(S.get(R.string.login_button_new_account));
        button_ok.setText(S.get(R.string.new_account_button_create));


        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,  getResources().getStringArray(R.array.sex_arrays));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner_sex.setAdapter(adapter);


        Intent intent = getIntent();
        if(intent != null) {
            Uri data = intent.getData();
            if(data != null) {
                Log.d(TAG, "intent data " + data);

                // A missing parameter comes back as null, and setText(null) leaves that field
                // empty. An intent without an email parameter therefore clears the prefilled
                // email.
                String email = data.getQueryParameter("email");
                String gender = data.getQueryParameter("gender");
                String name = data.getQueryParameter("name");
                String surname = data.getQueryParameter("surname");
                String street = data.getQueryParameter("street");
                String postalCode = data.getQueryParameter("postal_code");
                String city = data.getQueryParameter("city");
                String licensePlate = data.getQueryParameter("license_plate");
                // Read here and used later by button_ok. It stays null when there is no data URI
                // or no token parameter.
                referralCode = data.getQueryParameter("token");


                edittext_email.setText(email);
                edittext_firstname.setText(name);
                edittext_lastname.setText(surname);
                edittext_street.setText(street);
                edittext_zipcode.setText(postalCode);
                edittext_city.setText(city);
                edittext_license_plate.setText(licensePlate);
                // Only the exact values "male" and "female" change the spinner; any other value
                // keeps the default selection.
                if(gender != null) {
                    if (gender.equals("male")) {
                        spinner_sex.setSelection(0);
                    } else if (gender.equals("female")) {
                        spinner_sex.setSelection(1);
                    }
                }
            }
        }

    }

    @Click
    void left_button(){
        onBackPressed();
    }

    // Set only from the intent URI in init.
    private String referralCode;

    @Click
    void button_ok(){
        String  email = edittext_email.getText().toString();
        String password = edittext_password.getText().toString();
        String password_rep = edittext_password_repeat.getText().toString();
        String  firstname = edittext_firstname.getText().toString();
        String  lastname = edittext_lastname.getText().toString();
        String  street = edittext_street.getText().toString();
        String  zip_code = edittext_zipcode.getText().toString();
        String  city = edittext_city.getText().toString();
        String   license_plate= edittext_license_plate.getText().toString();

        // Unlike CompleteAccount, this S.one_is_empty check includes both password fields.
        if(S.one_is_empty(email, password, password_rep, firstname, lastname, street, zip_code, city, license_plate)) {
            Events.track("Login_CA_FieldEmpty");
            D.notify(this, R.string.android_error, R.string.hint_check_all_inputs);
        } else if(password.length() < 6 ){
            D.notify(this, R.string.android_error, R.string.hint_password_minimal_chars);
        }else if(!password.equals(password_rep) ){
            D.notify(this, R.string.android_error, R.string.hint_password_not_the_same);
        } else {
            String gender;

            if(spinner_sex.getSelectedItem().equals(this.getResources().getString(R.string.complete_profile_sex_male)))
                gender = "male";
            else
                gender = "female";

            Events.track("Login_CASubmit");
            // A referral is always attached, stamped with the time of this submit. Its token can
            // be null when no token parameter came in.
            Referral referrals = new Referral(new Referral.Tzt(referralCode, new Date()));
            UserProfile userProfile = new UserProfile(email, password, password_rep, gender, firstname, lastname, street, zip_code, city, license_plate, referrals);
            execute_signup_request(userProfile);
        }
    }

    @Background
    void execute_signup_request(UserProfile userProfile) {
        // Runs off the UI thread.
        JsonFacade.Response signup_response = ParkitBackend.signup(userProfile,signup_progress);
        if(signup_response.is_successful()){
            setResult(Activity.RESULT_OK);
            Events.track("Login_CASuccess");
            T.toast_short(R.string.android_signup_success);
            // Stores the returned token and user before finishing, so LoginActivity's result
            // handler goes on with the stored user.
            LoginActivity.handle_successful_login(signup_response);
            finish();
        } else if(signup_response.status_message != null && !signup_response.status_message.isEmpty()){
            notifiy_of_signup_error(signup_response.status_message);
        } else {
            /* already exists */
            notifiy_of_signup_error(S.get(R.string.new_account_hint_registered));
        }
    }
    // Callers run in the background, so this tracks the failure and hands the text to D.notify on
    // the UI thread.
    @UiThread
    void notifiy_of_signup_error(String description) {
        Events.track("Login_CAFailed");
        D.notify(this, R.string.android_error, description);
    }
}
