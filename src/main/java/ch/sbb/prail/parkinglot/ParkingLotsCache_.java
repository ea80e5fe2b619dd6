package ch.sbb.prail.parkinglot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("all")
public final class ParkingLotsCache_
    extends ParkingLotsCache {

  private Context context_;
  private static ParkingLotsCache_ instance_;
  private Handler handler_ = new Handler(Looper.getMainLooper());

  private ParkingLotsCache_(Context context) {
    context_ = context;
  }

  /**
   * Created lazily with the application context, so it does not hold an Activity. Later calls
   * ignore their context.
   */
  public static ParkingLotsCache_ getInstance_(Context context) {
    if (instance_ == null) {
      // init_ runs with no view-change notifier installed. The previous notifier is restored
      // afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new ParkingLotsCache_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
  }

  @Override
  public void toast_parkinglot_fetcherror() {
    handler_.post(new Runnable() {

      @Override
      public void run() {
        ParkingLotsCache_.super.toast_parkinglot_fetcherror();
      }

    }
    );
  }

  @Override
  public void cache_custom_parkinglot_pin(final ParkingLot pl) {
    handler_.post(new Runnable() {

      @Override
      public void run() {
        ParkingLotsCache_.super.cache_custom_parkinglot_pin(pl);
      }

    }
    );
  }

  @Override
  public void fetch_parkinglot(final long parkinglot_id, final ParkingLotsCache.ListenerParkingLot listenerParkingLot) {
    // Runs on BackgroundExecutor. The listener is called on that background thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          ParkingLotsCache_.super.fetch_parkinglot(parkinglot_id, listenerParkingLot);
        } catch (Throwable e) {
          // Passes failures to the default uncaught handler so they are reported rather than lost
          // inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  public void fetch_parkinglots() {
    // Each scheduler tick hands the fetch to BackgroundExecutor, so the scheduler thread returns
    // at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

      @Override
      public void execute() {
        try {
          ParkingLotsCache_.super.fetch_parkinglots();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

}
