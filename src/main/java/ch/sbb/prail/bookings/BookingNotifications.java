/*
 * Schedules, shows and cancels one expiry warning notification per parking booking, using static
 * state shared by every caller. init must run first, because it sets the context and the
 * NotificationManager that the other methods use. enqueue_booking_expiry_warning posts a
 * ShowBookingNotification runnable on the shared Handler, timed expiry_warning_time seconds before
 * the booking ends and tagged with the booking id as its token. When the runnable fires, it builds
 * a custom-layout notification that opens ViewMyBookings_ and posts it under the booking id tag.
 * update_booking_notification stops the shown and pending warning and then queues a fresh one.
 */
package ch.sbb.prail.bookings;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;

import ch.sbb.prail.Events;
import ch.sbb.prail.ParkIt;
import ch.sbb.prail.R;

import java.util.WeakHashMap;

public class BookingNotifications {
  private static final String TAG = L.TAG(BookingNotifications.class);

  private static NotificationManager manager;
  private static Context c;

  // Notification id; the booking id is used as the notification tag
  private final static int BOOKING_EXPIRY = 1;
  /**
   * Maps a booking id to its queued runnable so that stop_booking_notification_of can remove that
   * runnable by reference as well as by token.
   */
  private static WeakHashMap<Long,Runnable> pending_notifications = new WeakHashMap<Long, Runnable>();

  // Booking warning time in seconds before booking expiry
  final static int expiry_warning_time = 900;
  /**
   * A Handler created with no arguments binds to the Looper of the thread that first loads this
   * class, and every warning runs on that thread.
   */
  private static Handler handler = new Handler();

  private static class ShowBookingNotification implements Runnable {
    private final Booking b;
    private final Boolean track_event;

    private ShowBookingNotification(Booking b) {
      this(b, true);
    }

    public ShowBookingNotification(Booking b, boolean track_event) {
      this.b = b;
      this.track_event = track_event;
    }

    @Override
    public void run() {
      Log.d(TAG, "Displaying expiry warning for booking " + b.id);
      // The check runs again when the runnable fires, so a booking that has expired by then gets
      // no notification.
      if(b.remainingTimeInSecods()>=0){
        // The one-argument constructor sets track_event to true, so every warning queued by
        // enqueue_booking_expiry_warning is tracked.
        if(track_event)
          Events.track("Booking_Extend_Notif");

        final String header = S.get(R.string.alert_title_extend_ticket);
        final String message =
            S.concat(
                S.get(R.string.my_bookings_cell_parkinglotnumber,b.lot_number),", ",
                b.street,","+b.city);

        Intent intent = new Intent(c, ViewMyBookings_.class);

        intent.putExtra("stop_notification", true);
        intent.putExtra("booking_id", b.id);

        intent.putExtra("state",0);
        intent.putExtra("scroll_to_top", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the booking id as the request code keeps one PendingIntent per booking, and
        // FLAG_UPDATE_CURRENT refreshes that booking's extras without touching other bookings.
        final PendingIntent start_bookings_intent = PendingIntent.getActivity(c, b.id.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Show notification
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ParkIt.CONTEXT());
        nb.setTicker(header);
        nb.setSmallIcon(R.drawable.ic_notification_bar);
        nb.setLights(0xFFFF0000, 1000, 1000);
        nb.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);

        RemoteViews content = new RemoteViews(c.getPackageName(), R.layout.bookings_expirynotification);
        content.setTextViewText(R.id.bookings_expirynotification_headline, header);
        content.setTextViewText(R.id.bookings_expirynotification_message, message);
        nb.setContent(content);

        nb.setAutoCancel(true);
        nb.setContentIntent(start_bookings_intent);

        // The tag "" + id and the fixed id BOOKING_EXPIRY together identify the notification, and
        // manager.cancel in stop_booking_notification_of uses the same pair.
        manager.notify("" + b.id, BOOKING_EXPIRY, nb.getNotification());
      }
    }
  }

  public static void cancel_all_pending_notifications(){
    // A null token removes every callback and message on the handler, so the warnings of all
    // bookings are dropped at once.
    handler.removeCallbacksAndMessages(null);
    pending_notifications.clear();
    Log.d(TAG, "Cleared all pending notifications");
  }

  public static void enqueue_booking_expiry_warning(Booking b) {
    if(b != null && b.id != null && !b.is_expired()) {
      ShowBookingNotification show_booking_expiry_warning = new ShowBookingNotification(b);
      Log.d(TAG, "User will be warned in " + (b.remainingTimeInSecods() - expiry_warning_time) + " seconds that Booking " + b.id + " expires.");
      // For example, 3600 s remaining gives 3600 − 900 = 2700 s, posted at uptime + 2,700,000 ms;
      // with 600 s remaining the difference is negative, so the warning is posted 1 ms from now.
      if (b.remainingTimeInSecods() - expiry_warning_time > 0)
        handler.postAtTime(show_booking_expiry_warning, b.id, SystemClock.uptimeMillis() + 1000 * (b.remainingTimeInSecods() - expiry_warning_time));
      else // if end < 15 min from now, show alert right away
        handler.postAtTime(show_booking_expiry_warning, b.id, SystemClock.uptimeMillis() + 1);

      pending_notifications.put(b.id,show_booking_expiry_warning);
    }else{
      // Here b may be null, and string concatenation then logs "null".
      Log.d(TAG, "Ignoring expiry notification of booking "+b+", was timed out,null or id was null.");
    }
  }

  public static void init(Context applicationContext) {
    if (applicationContext == null) {
      throw new AssertionError("Context may not be null");
    }
    BookingNotifications.c = applicationContext;
    BookingNotifications.manager = (NotificationManager) BookingNotifications.c.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public static void remove_all_notifications_from_bar() {
    manager.cancelAll();
    Log.d(TAG,"Cleared all shown notifications");
  }

  public static void stop_booking_notification_of(Long booking_id){
    // Removes the notification already in the bar, then the queued runnable, both by token and by
    // the stored runnable reference.
    manager.cancel(""+booking_id, BOOKING_EXPIRY);
    handler.removeCallbacksAndMessages(booking_id);
    handler.removeCallbacks(pending_notifications.get(booking_id));
    handler.removeCallbacks(pending_notifications.get(booking_id),booking_id);
    Log.d(TAG, "BookingNotfication for booking "+booking_id+" has been stopped.");
  }

  /**
   * Trigger update of booking expiry warning.
   *
   * @param b Booking, which should be handled
   */
  public static void update_booking_notification(Booking b) {
    Log.d(TAG, "Updating booking notification of booking "+(b == null ? null : b.id));
    if(b!=null && b.id!=null){
      // Stopping first ensures that re-enqueueing leaves only the warning computed from the new
      // end time.
      stop_booking_notification_of(b.id);
      enqueue_booking_expiry_warning(b);
    }
  }
}
