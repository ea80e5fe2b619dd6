/*
 * Screen where a logged-in user fills in missing profile data or corrects it. On setup it creates
 * a progress dialog and fetches the current profile in the background, then copies it into the
 * form on the UI thread. Pressing OK checks the fields and passwords, builds a profile and sends
 * it from a background thread. On success the stored user is updated and the activity finishes
 * with RESULT_OK for the caller that started it with REQUEST_COMPLETE_ACCOUNT. The same
 * update_user_dialog is passed to both backend calls.
 */
package ch.sbb.prail.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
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
import ch.sbb.prail.entities.User;
import ch.sbb.prail.entities.UserProfile;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.login_account)
public class CompleteAccount extends FragmentActivity {

    // Request code that LoginActivity's result handler listens for; start_for starts the screen
    // with it.
    public static final int REQUEST_COMPLETE_ACCOUNT    = 666;
    private static final String TAG               = L.TAG(CompleteAccount.class);
    // Created in init before the fetch starts and handed to both backend calls, so it must exist
    // before execute_fetch_account runs.
    ProgressDialog update_user_dialog;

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
    @ViewById TextView  textview_password;
    @ViewById TextView  textview_password_repeat;
    @ViewById Spinner   spinner_sex;
    @ViewById TextView  title;
    @ViewById Button button_ok;

    // Does nothing for a null activity. It starts the generated CompleteAccount_ subclass, which
    // wires up the annotated views and handlers.
    public static void start_for(Activity activity) {
        if(activity != null) {
            Intent intent = new Intent(activity, CompleteAccount_.class);
            activity.startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
        }
    }

    @Click
    void left_button(){
        onBackPressed();
    }

    @Click
    void button_ok(){
        String  email = edittext_email.getText().toString();
        String password = edittext_password.getText().toString();
        String password_rep = edittext_password_repeat.getText().toString();
        String  firstname = edittext_firstname.getText().toString();
        String  lastname = edittext_lastname.getText().toString();
        String  street = edittext_street.getText().toString();
        String  zipcode = edittext_zipcode.getText().toString();
        String  city = edittext_city.getText().toString();
        String   license_plate= edittext_license_plate.getText().toString();

        // The password is not in this list, so an empty password gets past this check and fails
        // the length check instead, for example length 0 < 6.
        if(S.one_is_empty(email, firstname, lastname, street, zipcode, city, license_plate)) {
            Events.track("Login_Complete_Account_Fields_Not_Correct");
            D.notify(this, R.string.android_error, R.string.hint_check_all_inputs);
        } else if(password.length() < 6 ){
            D.notify(this, R.string.android_error, R.string.hint_password_minimal_chars);
        }else if(!password.equals(password_rep) ){
            D.notify(this, R.string.android_error, R.string.hint_password_not_the_same);
        } else {
            String gender;

            // The selected spinner text is compared with the localized male label; any other
            // selection is sent as female.
            if(spinner_sex.getSelectedItem().equals(this.getResources().getString(R.string.complete_profile_sex_male)))
                gender = "male";
            else
                gender = "female";

            Events.track("Login_Complete_Account_Submit");
            // Referrals stay null here, since only signup attaches a referral.
            UserProfile userProfile = new UserProfile(email,password,password_rep,gender, firstname, lastname, street, zipcode, city, license_plate, null);
            execute_complete_account(userProfile);
        }
    }

    @Background
    void execute_fetch_account() {
        // Runs off the UI thread. If the fetch fails, the form keeps its current contents and only
        // the no-connection text is passed to show_complete_account_error.
        JsonFacade.Response profile_response = ParkitBackend.fetch_user_profile(update_user_dialog);
        if (profile_response.is_successful()) {
            UserProfile u = (UserProfile) profile_response.content();
            // View updates must happen on the UI thread, so the profile is handed to the @UiThread
            // method.
            execute_fetch_account_after(u);
        } else {
            show_complete_account_error(S.get(R.string.hint_no_connection_to_server));
        }
    }

    @UiThread
    void execute_fetch_account_after(UserProfile u) {

        edittext_email.setText(u.email);
        edittext_firstname.setText(u.firstname);
        edittext_lastname.setText(u.lastname);
        edittext_street.setText(u.street);
        edittext_zipcode.setText(u.zip_code);
        edittext_city.setText(u.city);
        edittext_license_plate.setText(u.license_plate);
        // Index 0 is used for male and index 1 for every other value, which relies on sex_arrays
        // listing male first.
        if (u.gender.equals ("male")) {
            spinner_sex.setSelection(0);
        } else {
            spinner_sex.setSelection(1);
        }

    }

    // On success, the stored user takes its email, names and plate from the profile sent, and the
    // login email follows the new email. The activity then finishes with RESULT_OK.
    @Background
    void execute_complete_account(UserProfile userProfile) {
        JsonFacade.Response complete_user = ParkitBackend.complete_user(userProfile, update_user_dialog);
        if(complete_user.is_successful()) {
            // setResult comes before finish so that the caller's result handler receives
            // RESULT_OK.
            setResult(Activity.RESULT_OK);
            Preferences.update_last_time_login();
            // Only four fields are overwritten, so the stored user keeps its token, id and card
            // data.
            User cu = Preferences.current_user();
            cu.email = userProfile.email;
            cu.firstname = userProfile.firstname;
            cu.lastname = userProfile.lastname;
            cu.license_plate = userProfile.license_plate;
            Preferences.save(cu);
            Preferences.set_login_email(cu.email);
            Events.track("Login_complete_account_success");
            T.toast_short(R.string.complete_profile_hint_profile_saved);
            finish();
        } else {
            // Status 409 gets its own password-verification hint and is not tracked as a failure.
            // Every other failure passes the server's status message on.
            if (complete_user.status_code == 409) {
                show_complete_account_error(getString(R.string.complete_profile_hint_verify_password));
            } else {
                Events.track("Login_complete_Account_failed");
                show_complete_account_error(complete_user.status_message);
            }
        }
    }

    @AfterViews
    protected void init() {

        update_user_dialog = D.show_progress(this, null, R.string.android_please_wait, R.string.hint_save_data, false);

        // The fetch's UI-thread callback is posted to the main thread, so it runs after init
        // returns and the spinner adapter below is set before any position is selected.
        execute_fetch_account();


        left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));
        V.show(left_button_image);

        title.setText(S.get(R.string.complete_profile_label_title));

        button_ok.setText(S.get(R.string.complete_profile_button_save));
        // The layout is shared with CreateNewAccount, so the password labels and hints are
        // replaced with the completion-screen texts.
        textview_password.setText(R.string.complete_profile_placeholder_password);
        edittext_password.setHint(R.string.complete_profile_placeholder_password);
        textview_password_repeat.setText(R.string.complete_profile_placeholder_pwd_repeat);
        edittext_password_repeat.setHint(R.string.complete_profile_placeholder_pwd_repeat);

        // The entries come from sex_arrays; button_ok compares the selection against
        // complete_profile_sex_male.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,  getResources().getStringArray(R.array.sex_arrays));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner_sex.setAdapter(adapter);
    }

    // Marked @UiThread so that the background methods can hand their error text to D.notify on the
    // main thread.
    @UiThread
    public void show_complete_account_error(String message) {
        D.notify(this, R.string.android_error, message);
    }

}
