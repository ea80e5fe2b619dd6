/*
 * Login screen. handle_authentication_result is a static helper that lets callers react to the
 * result it returns. On resume it finishes at once with RESULT_OK if a user is already logged in
 * with a saved token. A login runs in the background and stores the returned user and token. It
 * then asks the user to enable GPS or moves straight on, and finish_login sends users with a
 * missing email or name to CompleteAccount before returning RESULT_OK. Account creation and
 * completion report back through request codes, and a successful result from either goes back into
 * the same GPS-then-finish path.
 */
package ch.sbb.prail.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewupdater.VU;
import at.solderia.applicationhelpers.A;
import at.solderia.dialog.D;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.Config;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.entities.User;
import ch.sbb.prail.parkinglot.ParkingLotsCache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity (R.layout.login_loginactivity)
public class LoginActivity extends FragmentActivity implements ConfirmHandler {
    public static final int REQUEST_CODE_CREATE_ACCOUNT = 450;
    // A result code that the create-account request may return; here it is only logged.
    static final int I_HAVE_AN_ACCOUNT = 1;
    private static final String TAG    = L.TAG(LoginActivity.class);
    private static final String FIXME_TAG = L.FIX_ME(LoginActivity.class);
    @ViewById
    TextView           title;
    @ViewById
    Button             create_new_account;
    @Bean
    ParkingLotsCache cache;
    @ViewById
    public EditText email;
    @ViewById
    public EditText password;
    @ViewById
    ScrollView         login_formcontainer;
    ProgressDialog     login_dialog;
    private AlertDialog enable_gps_dialog;

    public static Intent create(Context context) {
        Intent intent = new Intent(context, LoginActivity_.class);
        // SINGLE_TOP reuses an instance that is already on top of the stack instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            Uri data = intent.getData();
            if(data != null) {
                Log.d(TAG, "intent data " + data);
            }
        }
        // Called on every creation; a stored preference decides whether the dialog appears.
        showStartUpDialog(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        VU.init(this.getApplication());
        VU.register(this);
        Log.d(TAG, "OnResume, checking if user is logged in: " + Preferences.user_is_logged_in());
        // Both checks are needed: a logged-in flag without a saved token keeps the screen open.
        if (Preferences.user_is_logged_in() && S.is_present(Preferences.saved_authentication_token())) {
            Preferences.update_last_time_login();
            setResult(Activity.RESULT_OK);
            this.finish();
        }
        if(Config.app_is_in_development_mode()) {
            T.toast_short("This is a DEBUG build pointing to https://parking.example:2345");
        }
    }

    /**
     * On a negative result this sends the user out of the app.
     * @param activity
     * @param activity_result
     * @return false if the activity was finished, true otherwise.
     */
    public static boolean handle_authentication_result(Activity activity, int activity_result) {
        // Starts as true, so a null activity or RESULT_OK returns true. For example,
        // RESULT_CANCELED moves the task to the back, finishes the activity and returns false.
        boolean result = true;
        if(activity != null) {
            if(activity_result != Activity.RESULT_OK) {
                activity.moveTaskToBack(true);
                activity.finish();
                result = false;
            }
        }
        return result;
    }

    // Also used by CreateNewAccount. It parses the response into a User, then saves the token, the
    // user and the user's email as the login email, in that order.
    public static void handle_successful_login(JsonFacade.Response response) {
        Events.track("Login_loginSuccess");
        Preferences.update_last_time_login();
        User new_user = response.content(User.class);
        Preferences.save_authentication_token(new_user.token);
        Preferences.save(new_user);
        // TODO: is this double storing needed?
        Preferences.set_login_email(new_user.email);
    }

    @Click
    void create_new_account(){
        // The login intent's data URI is passed on so that signup can prefill its fields and pick
        // up the referral token.
        Intent i= getIntent();
        Intent intent = CreateNewAccount.createIntent(this);
        intent.setData(i.getData());
        startActivityForResult(intent, REQUEST_CODE_CREATE_ACCOUNT);
    }

    @Background
    void execute_login() {
        // The typed email is saved before the request, so it is kept for the next launch even when
        // the login fails.
        Preferences.set_login_email(email.getText().toString());
        JsonFacade.Response login_response = ParkitBackend.login(this.email.getText().toString(), this.password.getText().toString(), login_dialog);
        // A cancelled request gets no handling at all, so neither success nor an error is
        // reported.
        if (!login_response.was_cancelled()) { handle_login_response(login_response); }
    }

    private void finish_login() {
        // Only the email and the names are checked. Any empty one routes to CompleteAccount, whose
        // OK result comes back through handle_complete_account and reaches this method again with
        // the updated user.
        User u = Preferences.current_user();
        if(S.one_is_empty(u.email, u.firstname, u.lastname)) {
            Log.d(TAG, "User is missing email, firstname, lastname or phonenumber");
            CompleteAccount.start_for(this);
        } else {
            setResult(Activity.RESULT_OK);
            this.finish();
        }
    }

    @Click
    void forgot_password() {
        Events.track("Login_forgotPassword");
        A.open_homepage(this, "https://parking.example:2345/users/password/new");
    }
    @OnActivityResult(CompleteAccount.REQUEST_COMPLETE_ACCOUNT)
    void handle_complete_account(int activity_result_code) {
        // Any other result leaves this screen open for a new login.
        if (activity_result_code == Activity.RESULT_OK) {
            show_gps_dialog_or_finish();
        }
    }
    @OnActivityResult(REQUEST_CODE_CREATE_ACCOUNT)
    void handle_create_account(int activity_result_code) {

        if ( activity_result_code == Activity.RESULT_OK){
            show_gps_dialog_or_finish();
        }
        else if (activity_result_code == I_HAVE_AN_ACCOUNT) {
            Log.d(TAG, "User clicked on I already have an account.");
        }
    }
    @UiThread
    public void handle_login_response(JsonFacade.Response login_response) {
        if (login_response.is_successful()) {
            handle_successful_login(login_response);
            show_gps_dialog_or_finish();

        } else {
            show_login_error_dialog_for(login_response);
        }

    }

    @AfterViews
    public void init() {
        title.setText(S.get(R.string.login_navigation_title));
        if(null!= Preferences.get_login_email())
            email.setText(Preferences.get_login_email());
        // Created up front and passed to every login call.
        login_dialog = D.show_progress(this, null, R.string.android_please_wait, R.string.android_logging_in, false);
    }

    @Click
    public void login() {
        Log.d(TAG, "Clicked login button");
        Events.track("Login_loginClicked");
        if(S.one_is_empty(email, password)) {
            D.notify(this, R.string.android_login_failed, R.string.hint_enter_email_and_pwd);
        } else {
            this.execute_login();
        }
    }
    @Override
    public void negative_button_clicked(DialogInterface dialog) {
        finish_login();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    @Override
    public void positive_button_clicked(DialogInterface dialog) {
        // The identity check ignores any confirm dialog other than the GPS one.
        if (dialog == enable_gps_dialog) {
            LocationService.enable_gps(this);
            finish_login();
        }
    }
    @UiThread
    void show_gps_dialog_or_finish() {
        Log.d(TAG, "Showing GPS dialog, GPS is enabled:" + LocationService.gps_enabled());
        // With GPS off, the login waits for the user's choice in the confirm dialog, and the GPS
        // dialog's negative button leads to finish_login without opening the GPS settings. With
        // GPS on it goes straight to finish_login.
        if (!LocationService.gps_enabled()) enable_gps_dialog = D.confirm(this, this, R.string.android_login_enable_gps_title, R.string.android_login_enable_gps_message);
        else { Log.d(TAG, "GPS is turned on, not displaying ActivationDialog."); finish_login(); }
    }
    @UiThread
    void show_login_error_dialog_for(JsonFacade.Response login_response) {
        // Codes of 600 and above are treated as connection failures. HTTP statuses below that, for
        // example 401, get the login-failed text.
        if(login_response.status_code >= 600){
            D.notify(this, R.string.android_error, R.string.hint_no_connection_to_server);
        } else {
            D.notify(this, R.string.android_error, R.string.android_login_failed);
        }
    }


    public static void showStartUpDialog(Activity activity) {
        // Suppressed for good once the negative button is pressed. The positive button only
        // dismisses it, so it comes back on the next creation.
        if(Preferences.should_we_show_startup_dialog()) {
            View startUpDialog = LayoutInflater.from(activity).inflate(R.layout.dialog_announcement_message, null);
            TextView text4 = (TextView) startUpDialog.findViewById(R.id.tvText4);
            // The text is parsed as HTML, and LinkMovementMethod makes its links tappable.
            text4.setText(Html.fromHtml(activity.getString(R.string.login_dialog_text4)));
            text4.setMovementMethod(LinkMovementMethod.getInstance());

            new AlertDialog.Builder(activity).setView(startUpDialog)
                    .setPositiveButton(R.string.login_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.login_dialog_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences.set_do_not_show_startup_dialog_again();
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
