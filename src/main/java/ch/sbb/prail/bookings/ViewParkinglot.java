/*
 * Shows one parking lot's details, map, prices and booking time, and hands off to booking.
 * onCreate may take the lot id, start, duration and token from a link URI. After the views are
 * bound, an authenticated user's lot is fetched from the cache, and initUI fills the screen and
 * fills in a default time when none is set. It then starts a background availability check, which
 * stores the backend price and updates the UI, or finishes the activity. Unauthenticated users are
 * sent to login (request 123), and a successful login reruns init.
 */
package ch.sbb.prail.bookings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.solderia.android.jsonfacade.JsonFacade;
import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.Events;
import ch.sbb.prail.Preferences;
import ch.sbb.prail.R;
import ch.sbb.prail.Util;
import ch.sbb.prail.backend.ParkitBackend;
import ch.sbb.prail.login.LoginActivity;
import ch.sbb.prail.parkinglot.ChooseTimefilter;
import ch.sbb.prail.parkinglot.ParkingLot;
import ch.sbb.prail.parkinglot.ParkingLotsCache;
import ch.sbb.prail.widgets.map.CenterMapViewClient;
import ch.sbb.prail.widgets.map.CustomMarkerInterface;
import ch.sbb.prail.widgets.time.DatePickerHelper;

import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.bookings_viewparkinglot)
public class ViewParkinglot extends FragmentActivity {

    private static final long ONE_DAY_IN_MS = 1000L * 60 * 60 * 24;
    private static final String TAG = L.TAG(ViewParkinglot.class);

    @Extra
    Long parkinglot_id;
    @Bean
    ParkingLotsCache cache;
    @ViewById
    TextView title;
    @ViewById
    ImageView logo;
    @ViewById
    ImageView parking_lot_image;
    @ViewById
    TextView name;
    @ViewById
    TextView city;
    @ViewById
    ImageView left_button_image;
    @ViewById
    View book;
    @ViewById
    WebView map;
    /**
     * Zero means no start time has been chosen yet; update_time_and_prices fills in a default only
     * in that case.
     */
    @Extra
    long starttime_in_ms = 0;
	@ViewById 
	TextView start_time;
    @ViewById
    TextView end_time;
    @Extra
    int duration_in_minutes;
    private String referral;
    
    /**
     * Overwritten by the availability response; it is shown as the calculated price and passed on
     * to Book.
     */
    @Extra
    float calculated_price_from_backend;
    
    @ViewById
    TextView day_price;
    @ViewById
    TextView hour_price;
    @ViewById
    TextView calculated_price;
    @ViewById    View hourprice_container;
    @ViewById    View dayprice_container;
    private String stationId;
    private ProgressDialog progress_dialog;
    ProgressDialog check_availability_progress;
    /**
     * Kept so the login screen receives the same URI and the link's parameters survive the login
     * round trip.
     */
    private Uri intentData;
    @ViewById
    TextView info;
    @ViewById
    TextView own_pl_notice;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Intent intent = getIntent();
	    if (intent != null) {
	      Uri data = intent.getData();
	      if (data != null) {
	        Log.d(TAG, "intent data " + data);

	        stationId = data.getQueryParameter("station_id");
	        referral = data.getQueryParameter("token");

	        // Any parse failure, such as a missing parameter, a non-numeric id or a bad date, is
	        // only logged; values assigned before the failing step are kept and later ones are
	        // left unchanged.
	        try {
	          parkinglot_id = Long.parseLong(stationId);

	          Date start = DateFormats.SERVER_DATE_FORMAT.parse(data.getQueryParameter("start"));
	          starttime_in_ms = start.getTime();

	          duration_in_minutes = Integer.parseInt(data.getQueryParameter("duration_in_minutes"));
	        } catch (Exception e) {
	          Log.e(TAG, "Could not parse data " + data, e);
	        }
	        intentData = data;
	      }
	    }
	}
	

  @AfterViews
  void init() {
    // Without authentication nothing loads here; onResume starts login, and handle_authentication
    // calls init again on success.
    if (Preferences.user_authenticated()) {
      cache.fetch_parkinglot(parkinglot_id, new ParkingLotsCache.ListenerParkingLot() {
        @Override
        public void onFetched(ParkingLot parkingLot) {
          initUI(parkingLot);
        }
      });
    }
  }

  @UiThread
  void initUI(final ParkingLot parkingLot) {
    // A missing lot only shows a toast; the activity stays open with empty views.
    if (parkingLot == null) {
      Toast.makeText(this, getString(R.string.hint_parkinglot_not_available_anymore),
              Toast.LENGTH_SHORT).show();
    } else {
      Picasso.with(this).load(parkingLot.image_file_name).placeholder(R.drawable.empty)
              .into(parking_lot_image);
      Picasso.with(this).load(parkingLot.logo_url()).placeholder(R.drawable.empty).into(logo);

      title.setText(R.string.parkinglot_detail_title);
      name.setText(parkingLot.name());
      city.setText(parkingLot.zip_code + " " + parkingLot.city);
      set_note_for(info, parkingLot);

      map.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
      map.getSettings().setJavaScriptEnabled(true);

      // init_map sizes the map from its measured width, which is known only after layout, so it is
      // deferred until then.
      V.run_after_layouting(map.getRootView(), new Runnable() {
        @Override
        public void run() {
          init_map();
        }
      });

      left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));
      V.show(left_button_image);

      // This dialog is passed to the availability request and dismissed when the request returns.
      check_availability_progress = D.show_progress(this, null, R.string.android_please_wait,
              R.string.android_parkinglot_detail_available, false);

      // Must run before the availability request, because that request reads starttime_in_ms and
      // booking_endtimestamp().
      update_time_and_prices(parkingLot);
      execute_is_bookable_request(parkingLot);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (!Preferences.user_authenticated()) {
      Intent login_intent = LoginActivity.create(this);
      login_intent.setData(intentData);
      // Request code 123 matches handle_authentication below.
      startActivityForResult(login_intent, 123);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissed here as well, in case the activity is destroyed while the availability check is
    // still running.
    D.dismiss(check_availability_progress);
  }


	/**
	 * Moves to start plus offset, sets the clock to 23:59 on that day in the default time zone,
	 * and returns whole minutes from start. For example, a start at 10:00 with offset 0 gives 839;
	 * with offset 1500 (25 hours) it gives 24*60+839 = 2279. Seconds of the shifted time are kept,
	 * and division truncates.
	 */
	protected static int duration_in_minutes_to_end_of_day(long start_time, int minutes_offset) {
		Calendar endtime = Calendar.getInstance();
		endtime.setTimeInMillis(start_time + minutes_offset * 60 * 1000L);
		endtime.set(Calendar.HOUR_OF_DAY, 23);
		endtime.set(Calendar.MINUTE, 59);
		
		return (int) ((endtime.getTimeInMillis() - start_time)/(1000 * 60));
	}

  /**
   * Shows a bold label followed by the lot number, plus " - note" when a note is present. The text
   * goes through Html.fromHtml, so markup in the lot number or note is rendered.
   */
  public static void set_note_for(TextView info, ParkingLot pl) {
    if (S.is_present(pl.note)) {
      info.setText(android.text.Html.fromHtml("<b>" + S.get(R.string.parkinglot_label_info) + "</b>"
              + pl.lot_number + " - " + pl.note));
    } else {
      info.setText(android.text.Html.fromHtml("<b>" + S.get(R.string.parkinglot_label_info) + "</b>"
              + pl.lot_number));
    }
  }


	public static void start_for(Context context, Long parkinglot_id) {
		if (context != null) {
			Intent i = new Intent(context, ViewParkinglot_.class);
			i.putExtra("parkinglot_id", parkinglot_id);
			context.startActivity(i);
		}
	}
	
	@Click
	void book() {
		Events.track("Detail_Book");
		// Passes the end timestamp derived from start plus duration, and the backend price
		// formatted by S.two_commas_of.
		Book.start_for(this, parkinglot_id, starttime_in_ms, booking_endtimestamp(), duration_in_minutes, S.two_commas_of(calculated_price_from_backend), referral);
	}		

	
	/**
	 * Whole days only, truncated: 2880 minutes gives 2, and 1500 minutes gives 1.
	 */
	int booking_duration_in_days() {
		return (int) ((booking_endtimestamp() - starttime_in_ms) / ONE_DAY_IN_MS);
	}
	float booking_duration_in_hours() {
		return duration_in_minutes / 60f;
	}

	long booking_endtimestamp() {
		return starttime_in_ms + duration_in_minutes * 60 * 1000L;
	}
	
	/**
	 * Counts one day, adds one more when the end's time of day is earlier than the start's, then
	 * adds the whole days. With a 22:00 start, 180 minutes ends at 01:00, which gives 1+1+0 = 2;
	 * 1500 minutes ends at 23:00 the next day, which gives 1+0+1 = 2.
	 */
	public int calendar_days_used(String parkinglots_timezone) {
		int calendar_days_used = 1;
		if (daychange_in_bookingdates(parkinglots_timezone)) {
			calendar_days_used += 1;
		}
		
		return calendar_days_used + booking_duration_in_days();
	}

	@Click
	void choose_time() {
		Log.d(L.TAG(this), "Choose time clicked");
		ParkingLot pl = cache.get(parkinglot_id);
		// A lot that could not be loaded has no time to choose.
		if (pl != null) {
			SelectBookingTime.start_for(this, starttime_in_ms, duration_in_minutes, parkinglot_id, pl.has_only_dayprice());
		}
		Events.track("Detail_Book_SelectTime");
	}

  boolean daychange_in_bookingdates(String parkinglots_timezone) {
    // The shared calendar is reconfigured on every call, so times are read in the lot's own time
    // zone.
    calendar.setTimeZone(TimeZone.getTimeZone(parkinglots_timezone));
    calendar.setTimeInMillis(starttime_in_ms);
    int starttime_minuteoftheday = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    calendar.setTimeInMillis(booking_endtimestamp());
    int endtime_minuteoftheday = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

    Log.d(TAG, "StartMinute " + starttime_minuteoftheday + " " + endtime_minuteoftheday);
    // An end earlier in the day than the start is a day change; whole days are counted apart.
    return endtime_minuteoftheday < starttime_minuteoftheday;
  }

  private static final Calendar calendar = Calendar.getInstance();


	/**
	 * Day rate times the calendar days used in the lot's time zone; a rate of 10 over 2 days gives
	 * 20.
	 */
	float days_price_of(ParkingLot pl) {
		return pl.day_rate * calendar_days_used(pl.timezone);
	}

  @OnActivityResult(123)
  void handle_authentication(int resultCode) {
    // init runs only when the login helper accepts the result and the result is RESULT_OK.
    if (LoginActivity.handle_authentication_result(this, resultCode)) {
      if (resultCode == RESULT_OK) {
        init();
      }
    }
  }

	@OnActivityResult(934) 
	void handle_time_chosen(int resultCode, Intent i) {
		if (resultCode == RESULT_OK) {
            // reset intent with selected time
            setIntent(i);

			ParkingLot pl = cache.get(parkinglot_id);
			update_time_and_prices(pl);
			update_time_and_prices_ui();
			
			T.toast_short(R.string.android_parkinglot_detail_available);
		}
	}

  @OnActivityResult(Book.REQUEST_CODE_BOOK)
  void handleBooking(int resultCode, Intent i) {
    if (resultCode == RESULT_OK) {
      // Success is passed on to this activity's caller before closing, so the whole detail flow
      // ends.
      setResult(RESULT_OK);
      finish();
    }
  }

	
	/**
	 * Hour rate times duration in hours; 90 minutes at a rate of 4 gives 6.
	 */
	float hour_price_of(ParkingLot pl) {
		return pl.hour_rate * booking_duration_in_hours();
	}

	@UiThread
	void init_map() {
		ParkingLot pl = cache.get(parkinglot_id);
		
		if (pl != null) {
           // The map is made square by setting its height to its current width.
           ViewGroup.LayoutParams lp = map.getLayoutParams();
           lp.width = map.getWidth();
           lp.height = map.getWidth();
           map.setLayoutParams(lp);

           Log.d(L.TAG(this), "Running after layout " + map.getWidth());
           // The page's script can reach the marker object under the name "Android", and the
           // client is given the lot's position for centering.
           map.addJavascriptInterface(new CustomMarkerInterface(pl, map.getWidth()), "Android");
           map.setWebViewClient(new CenterMapViewClient(pl.position_in_latlng()));
           map.loadUrl("file:///android_asset/booking_detail_map.html");
           map.postInvalidate();
           // Releasing a touch anywhere on the map opens the route and consumes the event; all
           // other events go to the WebView, so panning still works.
           map.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
                   if (event.getAction() == MotionEvent.ACTION_UP) {
                       open_route_to_pl();
                       return true;
                   } else {
                       return false;
                   }
               }
           });

       }
	}
	

	@Click
	void left_button() {
		onBackPressed();
	}
	@Override
	public void onBackPressed() {
		Log.d(this.TAG, "onBackPressed");
		super.onBackPressed();

		Events.track("Detail_Back");
		
		// Runs after the default back handling and the back event tracking.
		Util.finish_detail(this);
	}
	@Click
	void open_route_to_pl() {
		ParkingLot pl = cache.get(parkinglot_id);
		Log.d(L.TAG(this),"Opening route to " + pl);
		// The null check follows the log line, so a missing lot is logged as null and then
		// ignored.
		if (pl != null) {
			Util.open_route_to_parkinglot(this, pl);
		}
	}

    @UiThread
    void set_price_info_ui(ParkingLot pl) {
        // For the user's own lot, the notice replaces both price rows. For a lot with no price,
        // the price rows and the calculated price are hidden and booking is disabled. Otherwise,
        // each rate row is shown only when that rate exists.
        if (pl.owned_by_me) {
            V.show(own_pl_notice);
            V.hide(dayprice_container);
            V.hide(hourprice_container);
        } else {
            V.hide(own_pl_notice);
            V.show(dayprice_container);
            V.show(hourprice_container);
            if (pl.has_no_price()) {
                V.hide(hourprice_container);
                V.hide(dayprice_container);
                V.hide(calculated_price);
                book.setEnabled(false);
            } else {
                if (pl.has_day_rate()) {
                    day_price.setText(S.get(R.string.chf, pl.day_rate_string()));
                } else {
                    V.hide(dayprice_container);
                }

                if (pl.has_hour_rate()) {
                    hour_price.setText(S.get(R.string.chf, pl.hour_rate_string()));
                } else {
                    V.hide(hourprice_container);
                }
            }
        }
    }

    private void update_time_and_prices(ParkingLot pl) {
        // Runs only when no start time is set. It uses the time filter when that filter is sane,
        // and otherwise uses now rounded to 15 minutes. Lots with only a day price have their
        // duration stretched to 23:59, and other lots get the filter's duration or 60 minutes.
        if (starttime_in_ms == 0) {
            if (ChooseTimefilter.selected_timefilter_is_sane()) {
                starttime_in_ms = ChooseTimefilter.FILTER_START_TIMESTAMP;

                if (pl.has_only_dayprice()) {
                    duration_in_minutes = duration_in_minutes_to_end_of_day(starttime_in_ms, ChooseTimefilter.duration_in_minutes_of_selected_timefilter());
                } else {
                    duration_in_minutes = ChooseTimefilter.duration_in_minutes_of_selected_timefilter();
                }
            } else {
                starttime_in_ms = DatePickerHelper.now_rounded_to(15);

                if (pl.has_only_dayprice()) {
                    duration_in_minutes = duration_in_minutes_to_end_of_day(starttime_in_ms, duration_in_minutes);
                } else {
                    duration_in_minutes = 60;
                }
            }
        }
    }

    /**
     * Both times use the BOOKING_DATE format, and the price shown is the one last stored from the
     * backend.
     */
    @UiThread
    void update_time_and_prices_ui() {
        end_time.setText(DateFormats.BOOKING_DATE.format(new Date(booking_endtimestamp())));
        calculated_price.setText(S.get(R.string.chf, S.two_commas_of(calculated_price_from_backend)));

        start_time.setText(DateFormats.BOOKING_DATE.format(new Date(starttime_in_ms)));
    }

    @Background
    void execute_is_bookable_request(ParkingLot pl) {
        JsonFacade.Response is_bookable_response = ParkitBackend.is_bookable(pl.id,
                DateFormats.to_server_date_format(starttime_in_ms),
                DateFormats.to_server_date_format(booking_endtimestamp()), check_availability_progress);

        if (check_availability_progress != null) check_availability_progress.dismiss();

        if (is_bookable_response.is_successful()) {
            // On success, the response content is cast to BookingIsAvailable; its price replaces
            // any price passed in as an extra.
            BookingIsAvailable bookingIsAvailable = (BookingIsAvailable) is_bookable_response.content();
            calculated_price_from_backend = bookingIsAvailable.price;

            set_price_info_ui(pl);

            update_time_and_prices_ui();

            T.toast_short(R.string.android_parkinglot_detail_available);
        } else {
            // Shows the backend's message when one is given, and the generic hint otherwise; in
            // both cases the screen is closed.
            if (is_bookable_response.status_message == null) {
                T.toast_short(R.string.hint_parkinglot_not_available);
            } else {
                T.toast_short(is_bookable_response.status_message);
            }
            finish();
        }
    }

}
