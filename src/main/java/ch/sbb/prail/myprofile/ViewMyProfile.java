/*
 * Shows the signed-in user's profile screen, with a logout button in the header, a hotline call
 * button, a feedback mail button and the bottom tab bar. onResume gates the screen: without an
 * authenticated session it starts login for a result under code 123; otherwise it highlights the
 * profile tab. Logout and hotline taps each open a confirmation dialog. The shared positive-button
 * callback tells them apart by comparing the clicked dialog with the stored confirm and
 * confirm_call references. Logout then runs its backend call on a background thread, and only a
 * response that was not cancelled wipes the session, bookings, notifications and caches before the
 * screen closes.
 */
package ch.sbb.prail.myprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.ConfirmHandler;
import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.A;
import at.solderia.dialog.D;

import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.bookings.Booking;
import ch.sbb.prail.bookings.BookingNotifications;
import ch.sbb.prail.bookings.BookingTimeCache;
import ch.sbb.prail.login.CompleteAccount;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.navigation.BottomNavigation;
import ch.sbb.prail.navigation.NavigationStates;
import ch.sbb.prail.parkinglot.CarparksCache;
import ch.sbb.prail.parkinglot.ChooseTimefilter;
import ch.sbb.prail.parkinglot.ParkingLotsCache;

import com.apptentive.android.sdk.Apptentive;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.myprofile_myprofile)
public class ViewMyProfile extends Activity implements ConfirmHandler {

    private static final String TAG = L.TAG(ViewMyProfile.class);
   
    @ViewById
    View my_profile_view;
    

    @ViewById
    TextView title;
    
    @ViewById
    Button right_button_text;
    
    @ViewById
    BottomNavigation navigation_bottom;

    private ProgressDialog progress_dialog;
    
    public static void start_for(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ViewMyProfile_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);        
        }
    }


    @Click
    void profile() {
        CompleteAccount.start_for(this);
    }

    /**
     * Request code 123 must match the code passed to startActivityForResult in onResume.
     */
    @OnActivityResult(123)
    void handle_authentication(int result) {
        // The result code is handed to LoginActivity as is. The platform calls onResume after
        // this, so the session check there runs again.
        LoginActivity.handle_authentication_result(this, result);

    }

    @AfterViews
    void init() {
        // Devices below API level 11 get the background-repeat workaround on the root view; newer
        // ones skip it.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            Log.d(TAG, "Fixing background repeat");
            V.fix_background_repeat(my_profile_view);
        }
        title.setText(S.get(R.string.my_profile_label_title));
        // The right header button is repurposed as logout and made visible explicitly; its taps
        // arrive in right_button_text().
        right_button_text.setText(S.get(R.string.alert_button_logout));
        V.show(right_button_text);
    }
    
    @Background
    public void execute_logout(){
    	JsonFacade.Response response = ParkitBackend.logout(progress_dialog);

    	// A cancelled logout leaves every piece of local state untouched, so the user stays signed
    	// in. Otherwise the session is dropped first, then stored bookings, notifications, caches
    	// and filters.
    	if (!response.was_cancelled()) {
          Preferences.destroy_session();


          Booking.delete_all();

          BookingNotifications.remove_all_notifications_from_bar();
          BookingNotifications.cancel_all_pending_notifications();
          cp_cache.clear();
          pl_cache.clear();
          ChooseTimefilter.reset_time_filter();
          BookingTimeCache.clear();

          T.toast_short(R.string.android_my_profile_logged_out);

          // After this screen closes, the whole task moves behind other apps rather than revealing
          // another screen of this app.
          finish();
          moveTaskToBack(true);
      }
    }
    
    /**
     * Both dialog references exist only so positive_button_clicked can identify which confirmation
     * was answered, by reference identity.
     */
    AlertDialog confirm;
    
    AlertDialog confirm_call;

    /**
     * This is a separate field from progress_dialog and holds the dialog opened in onResume.
     */
    ProgressDialog progress_dialg;
    

    /**
     * Both caches are injected by AndroidAnnotations and are emptied during logout.
     */
    @Bean
    CarparksCache cp_cache;

    @Bean
    ParkingLotsCache pl_cache;
    
    
    /**
     * Nothing is dialed here; the call starts only from the positive button.
     */
    @Click
    void call_hotline() {
    	confirm_call = D.confirm(this, this,
                R.string.hotline_alert_title, R.string.hotline_alert_message);
    }
    
    /**
     * The tap is tracked at once, but the logout waits for the confirmation's positive button.
     */
    @Click
    void right_button_text() {
        Events.track("Profile_Logout");
        confirm = D.confirm(this, this,
                R.string.alert_title_logout, R.string.alert_message_logout);
    }
    
    @Click
    void feedback() {
        Events.track("Profile_Feedback");

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to mail-capable apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");
        startActivity(Intent.createChooser(emailIntent, ""));
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume, which follows, sends an unauthenticated user to login under request code 123.
        // The result arrives in handle_authentication.
    }

    @Override
    public void onStart() {
        super.onStart();
        Apptentive.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Apptentive.onStop(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        
        // This runs on every return to the foreground, including right after login, so a session
        // lost while away sends the user back to login.
        if (!Preferences.user_authenticated()) {
            startActivityForResult(LoginActivity.create(this),
                    123);
        }
        else {
            navigation_bottom.update(NavigationStates.MY_PROFILE);
            
            progress_dialg = D.show_progress(this, null, "test", "test message", false);
        }

        
    }
    


    @Override
    public void positive_button_clicked(DialogInterface dialog) {
        // Any dialog other than the two stored ones falls through and does nothing.
        if (dialog == confirm) {
            Events.track("Profile_Logout_confirm");

            // The old progress_dialog is passed in and replaced by the result. That same instance
            // is what the backend logout receives.
            progress_dialog = D.show_progress(
                    this,
                    progress_dialog,
                    S.get(R.string.android_please_wait),
                    S.get(R.string.alert_title_logout) + "...");
            
            execute_logout();
        } else if (dialog == confirm_call){
        	A.call(this, " +41000000000");
        }
        
    }

    /**
     * Declining either confirmation only dismisses it; nothing is tracked.
     */
    @Override
    public void negative_button_clicked(DialogInterface dialog) {        
    }

}
