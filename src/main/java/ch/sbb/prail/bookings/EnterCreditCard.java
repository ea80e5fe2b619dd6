/*
 * Collects credit card details, registers the card with the Datatrans payment process and hands
 * the resulting alias back to the calling activity. Callers launch it through start_for, which
 * picks one of two request codes from the booking_direct flag. The card-type toggles follow the
 * typed number, and save checks the fields before starting the payment process. Results arrive on
 * the listener and are reposted to the main looper. There a completed process stores the alias,
 * masked number and expiry on the current user and records the save-card switch, then finishes
 * with RESULT_OK and a creditcard_string extra. onResume sends an unauthenticated user to login
 * under request code 123.
 */
package ch.sbb.prail.bookings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import at.solderia.android.dialoghelpers.D;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.datatrans.payment.android.ResourceProvider;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.entities.User;
import ch.sbb.prail.login.LoginActivity;

import com.dallevik.lib.builder.ParameterCollection;
import com.dallevik.lib.parameter.PayoneParameters;
import com.dallevik.lib.utils.PayoneRequestFactory;
import com.dallevik.lib.utils.RequestListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.bookings_creditcard)
public class EnterCreditCard extends FragmentActivity implements RequestListener {
	/**
	 * Request code chosen by start_for when booking_direct is false; 63 below is used otherwise,
	 * so the caller's onActivityResult can tell the two launch modes apart.
	 */
	public static final int ENTER_CREDIT_CARD = 62;
	public static final int ENTER_CREDIT_CARD_BOOK_DIRECT = 63;
	private static final String TAG = L.TAG(EnterCreditCard.class);
	/**
	 * Filled from the extra that start_for writes under the same key; init unboxes it to decide
	 * whether the save button gets the booking label.
	 */
	@Extra("booking_direct") Boolean book_direct;

	@ViewById TextView cc_mastercard;
	@ViewById TextView cc_visa;
	@ViewById EditText ccnr;
	@ViewById EditText ccv;
	@ViewById EditText expiry_month;
	@ViewById EditText expiry_year;
	@ViewById ImageView left_button_image;
	@ViewById EditText name;
	@ViewById Button save;
	@ViewById Switch save_cc;
	@ViewById TextView title;
	/**
	 * Each provider call passes the current value back in and keeps what is returned; every result
	 * handler below dismisses it before acting on the outcome.
	 */
	private ProgressDialog progress_dialg;

	/**
	 * Does nothing when activity is null. The generated subclass EnterCreditCard_ is started
	 * rather than this class, and the flag both becomes the booking_direct extra and selects
	 * request code 63 or 62.
	 */
	public static void start_for(Activity activity, boolean booking_direct) {
		if (activity != null) {
			Intent intent = new Intent(activity, EnterCreditCard_.class);
			intent.putExtra("booking_direct", booking_direct);
			if (booking_direct) {
				activity.startActivityForResult(intent, ENTER_CREDIT_CARD_BOOK_DIRECT);
			} else {
				activity.startActivityForResult(intent, ENTER_CREDIT_CARD);
			}
		}
	}

	@Click void cc_mastercard() {
		check_mastercard();
	}

	@Click void cc_visa() {
		Log.d(L.TAG(this), "Visa clicked");
		check_visa();
	}

	/**
	 * Runs on every edit of the number field. A number starting with neither digit, such as an
	 * empty field or one beginning with 3, leaves the previous selection untouched, so the type
	 * set by a tap or by init stays in effect.
	 */
	@TextChange
	void ccnrTextChanged(TextView ccnr_text) {
		// Anhand der Kartennummer feststellen, ob es sich um eine Visa (beginnt mit 4) 
		// oder MasterCard Karte (beginnt mit 5) handelt
		String ccnr = ccnr_text.getText().toString();
		if (ccnr.startsWith("5")) {
			check_mastercard();
		} else if (ccnr.startsWith("4")) {
			check_visa();
		}
	}

	/**
	 * Keeps the two type toggles mutually exclusive; submission reads only
	 * cc_mastercard.isSelected() and treats everything else as Visa.
	 */
	public void check_mastercard() {
		cc_visa.setSelected(false);
		cc_mastercard.setSelected(true);
	}

	public void check_visa() {
		cc_visa.setSelected(true);
		cc_mastercard.setSelected(false);
	}

	private void checkCreditCardWithPayOne() {

		// Build the parameter collection
		ParameterCollection payoneRequest = new ParameterCollection();
		payoneRequest.put(PayoneParameters.AID, "YOUR_PAYONE_AID");
		payoneRequest.put(PayoneParameters.MID, "YOUR_PAYONE_MID");
		payoneRequest.put(PayoneParameters.PORTALID, "YOUR_PAYONE_PORTAL_ID");

		// Either 'test' or 'live'
		payoneRequest.put(PayoneParameters.MODE, PayoneParameters.ModeParameter.LIVE);
		// Credit Card Check
		payoneRequest.put(PayoneParameters.REQUEST, PayoneParameters.RequestParameter.CREDITCARDCHECK);
		// Give me a JSON response please
		payoneRequest.put(PayoneParameters.RESPONSETYPE, PayoneParameters.ResponseTypeParameter.JSON);
		// Obviously we want UTF
		payoneRequest.put(PayoneParameters.ENCODING, PayoneParameters.EncodingParameter.UTF_8);
		payoneRequest.put(PayoneParameters.LANGUAGE, "de");

		// Credit Card Information
		payoneRequest.put(PayoneParameters.CARDPAN, ccnr.getText().toString());
		if (cc_mastercard.isSelected()) {
			payoneRequest.put(PayoneParameters.CARDTYPE, PayoneParameters.CreditCardVariations.MASTERCARD);
		} else {
			payoneRequest.put(PayoneParameters.CARDTYPE, PayoneParameters.CreditCardVariations.VISA);
		}
		// Expire date as YYMM => 1403 = 03.2014
		payoneRequest.put(PayoneParameters.CARDEXPIREDATE, expiry_year.getText().toString() + expiry_month.getText().toString());
		// CVC2 Code
		payoneRequest.put(PayoneParameters.CARDCVC2, ccv.getText().toString());
		// Ask Payone to store the card data
		payoneRequest.put(PayoneParameters.STORECARDDATA, PayoneParameters.StoreCardDataParameter.YES);

		try {
			progress_dialg = D.show_progress(
					this,
					progress_dialg,
					S.get(R.string.android_please_wait),
					S.get(R.string.hint_save_informations) + "...");
			PayoneRequestFactory.createCreditCardCheckRequest(this, "YOUR_PAYONE_PORTAL_KEY", payoneRequest);
		} catch (Exception e) {
			Log.w(TAG + "FIXME", "Payone request returned an exception", e);
		}

	}

	/**
	 * Turns the form into a credit card payment and starts it; the outcome does not come back from
	 * this method but arrives later through myListener.
	 */
	private void checkWithDatatrans() {

		/*
		 * handle input
		 */
		String cc_number = ccnr.getText().toString();
		PaymentMethodType cc_payment_method_type;
		if (cc_mastercard.isSelected()) {
			cc_payment_method_type = PaymentMethodType.MASTERCARD;
		} else {
			cc_payment_method_type = PaymentMethodType.VISA;
		}
		// The year field is read as two digits and offset into this century, e.g. typing 27 gives
		// 2027; the month is passed as typed, e.g. 03 gives 3.
		int cc_expiry_year = Integer.parseInt(expiry_year.getText().toString()) + 2000;
		int cc_expiry_month = Integer.parseInt(expiry_month.getText().toString());
		int cc_code = Integer.parseInt(ccv.getText().toString());
		String cc_name = name.getText().toString();

		/*
		 * define the payment
		 */
		String refno = "android_alias_" + System.currentTimeMillis() / 1000;
		// The reference number uses the current time in whole seconds, e.g. a clock of
		// 1700000000123 ms gives android_alias_1700000000, so two submissions within the same
		// second share one reference.
		Payment payment = new Payment("YOUR_DATATRANS_MERCHANT_ID", refno, // merchant ID, reference number
				"CHF", 100, // currency, amount
				null, null);

		try {
			// prepare the payment method
			PaymentMethodCreditCard pm = new PaymentMethodCreditCard(cc_payment_method_type, cc_number, cc_expiry_year, cc_expiry_month,
					cc_code, cc_name);

			// create the PPA object
			PaymentProcessAndroid ppa = new PaymentProcessAndroid(new ResourceProvider(), this, payment, pm);
			ppa.setTestingEnabled(false);
			// add a listener which catches the result(s) (StateListener)
			ppa.addStateListener(myListener);

			// start the payment
			progress_dialg = D.show_progress(
					this,
					progress_dialg,
					S.get(R.string.android_please_wait),
					S.get(R.string.hint_save_informations));
			// The listener is registered before start, so the first state change the process
			// reports is already observed.
			ppa.start();

		} catch (Exception e) {
			// Any exception from building the payment method or the process, or from starting it,
			// lands here; the user sees its localized message and the result stays the
			// RESULT_CANCELED set in save.
			Log.e(TAG, e.getMessage());
			D.dismiss(progress_dialg);
			D.notify(this, R.string.android_error, e.getLocalizedMessage());
		}
	}

	/**
	 * 123 matches the request code used to launch LoginActivity in onResume.
	 */
	@OnActivityResult(123) void handle_authentication(int result) {
		LoginActivity.handle_authentication_result(this, result);
	}

	@AfterViews protected void init() {
		title.setText(S.get(R.string.cc_infos_label_subtitle));
		check_mastercard();
		if (book_direct) {
			save.setText(S.get(R.string.book_parkinglot_button_book_parkinglot));
		}
		// Lets see if the user already entered its personal information
		User user = Preferences.current_user();
		// Prefills only when a user exists and both names are present, joined by one space, e.g.
		// first name A and last name B give "A B"; otherwise the field stays empty.
		if ((user) != null && S.all_are_present(user.firstname, user.lastname)) {
			Log.d(TAG, "Setting username to " + user.firstname + " " + user.lastname);
			name.setText(user.firstname + " " + user.lastname);
		}
		ccnr.requestFocus();
		left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));

		V.show(left_button_image);
	}

	@Click void left_button() {
		onBackPressed();
	}

	/**
	 * The default back handling runs first and finishes the activity with whatever result is
	 * currently set; the back event is recorded and Util.finish_detail runs afterwards.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		Events.track("CC_Check_Back");
		Util.finish_detail(this);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onResume, which follows, starts the login when needed, and again each time the screen
		// comes back without a session.
	}

	/**
	 * Status VALID stores the pseudo and truncated card numbers on the current user and finishes
	 * with RESULT_OK, with the pseudo number as creditcard_string, the same contract the Datatrans
	 * listener uses. Any other status shows the customer message from the response, or a generic
	 * no-connection notice when that message is absent. A null response only records an error
	 * event and leaves the screen open.
	 */
	@Override public void onRequestResult(ParameterCollection response) {
		D.dismiss(progress_dialg);

		Log.d(TAG, "Received result from PayOne" + response);

		if (response != null) {
			if (response.getValue(PayoneParameters.STATUS).equals(PayoneParameters.ResponseErrorCodes.VALID)) {
				Events.track("CC_Check_Success");
				User current_user = Preferences.current_user();
				current_user.payone_pseudo_pan = response.getValue(PayoneParameters.PSEUDOCARDPAN);
				current_user.payone_truncated_card_pan = response.getValue(PayoneParameters.TRUNCATEDCARDPAN);
				Log.d(TAG, "Storing the checked card");
				Preferences.save(current_user);
				Preferences.set_save_credit_card_information(save_cc.isChecked());
				Intent intent = new Intent();
				intent.putExtra("creditcard_string", current_user.payone_pseudo_pan);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Log.d(TAG, "Error");
				Events.track("CC_Check_Fail");
				String message = response.getValue(PayoneParameters.CUSTOMERMESSAGE);
				if (S.is_present(message)) {
					D.notify(this, response.getValue(PayoneParameters.CUSTOMERMESSAGE));
				} else {
					D.notify(this, R.string.android_error, R.string.hint_no_connection_to_server);
				}
			}
		} else {
			Events.track("CC_Check_Error");
		}
	}

	@Override protected void onResume() {
		super.onResume();
		if (!Preferences.user_authenticated()) startActivityForResult(LoginActivity.create(this), 123);
	}

	@Click void save() {
		// The result stays cancelled until a card is stored, so backing out after a failed attempt
		// returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		Events.track("CC_Check_Submit");
		validate_inputs();
	}

	/**
	 * Only emptiness of the five fields is checked here; when any is empty, no payment process
	 * starts and the user is asked to check the card data.
	 */
	private void validate_inputs() {
		if (S.one_is_empty(ccnr, expiry_month, expiry_year, name, ccv)) {
			Events.track("CC_Check_Invalid");
			D.notify(this, S.get(R.string.hint_check_cc_infos));
		} else {
			checkWithDatatrans();
		}
	}

	// Listens for state changes of the Datatrans payment process
	private IPaymentProcessStateListener myListener = new IPaymentProcessStateListener() {
		@Override
		public void paymentProcessStateChanged(final PaymentProcessAndroid process){
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable resultRunnable = new Runnable() {
				    @Override
				    public void run(){
                        D.dismiss(progress_dialg);

						Log.d(TAG, "Received result from Datatrans, state:" + process.getState());

                        // Every state change dismisses the dialog before this switch; only
                        // COMPLETED and ERROR do anything more.
                        switch (process.getState()) {

                            case COMPLETED:
                                // done! Store the alias of the credit card
                                if(process.getAliasPaymentMethod() instanceof AliasPaymentMethodCreditCard) {
                                    AliasPaymentMethodCreditCard pm = (AliasPaymentMethodCreditCard) process.getAliasPaymentMethod();

                                    Log.d(TAG, "Alias Payment Method: " + pm.toString());
                                    Events.track("CC_Check_Success");
                                    User current_user = Preferences.current_user();

                                    // The alias and masked number go into the payone_pseudo_pan
                                    // and payone_truncated_card_pan fields, the same ones
                                    // onRequestResult fills. Expiry parts are stored as unpadded
                                    // strings, e.g. month 3 becomes "3".
                                    current_user.payone_pseudo_pan = pm.getAlias();
                                    current_user.payone_truncated_card_pan = pm.getMaskedCardNumber();
                                    current_user.ccExpiryMonth = String.valueOf(pm.getExpiryDateMonth());
                                    current_user.ccExpiryYear = String.valueOf(pm.getExpiryDateYear());

                                    Preferences.save(current_user);
                                    // The save-card switch is read when the process completes, not
                                    // when save was tapped.
                                    Preferences.set_save_credit_card_information(save_cc.isChecked());
                                    Intent intent = new Intent();
                                    intent.putExtra("creditcard_string", current_user.payone_pseudo_pan);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                break;

                            case ERROR:
                                Exception e = process.getException();

                                // A BusinessException's own message is shown to the user as is;
                                // any other exception gets the generic no-connection text.
                                if(e instanceof BusinessException) {


                                    Events.track("CC_Check_Fail");

                                    BusinessException be = (BusinessException) e;
                                    int errorCode = be.getErrorCode();

                                    Log.e(TAG, "Business Exception, error code:" + errorCode);

                                    String message = be.getMessage();


                                    D.notify(EnterCreditCard.this, R.string.android_error, message);
                                } else {
                                    // something bad happened, e.g.
                                    // a network socket problem
                                    D.notify(EnterCreditCard.this, R.string.android_error, R.string.hint_no_connection_to_server);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                };
            // post queues the runnable on the main thread, so it runs after this callback has
            // returned rather than inside it.
            mainHandler.post(resultRunnable);
		}
	};
}
