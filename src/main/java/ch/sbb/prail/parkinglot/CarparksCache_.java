package ch.sbb.prail.parkinglot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import at.solderia.android.jsonfacade.JsonFacade;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarparksCache_
    extends CarparksCache
{

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private static CarparksCache_ instance_;

    private CarparksCache_(Context context) {
        context_ = context;
    }

    public static CarparksCache_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while constructing so init_ binds nothing to the caller's
            // views, then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context, so no activity outlives its screen through the
            // singleton.
            instance_ = new CarparksCache_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void toast_parkingloterror(final JsonFacade.Response res) {
        // Posts to the main looper, because toasts need the UI thread and fetch_charparks calls
        // this from a background thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CarparksCache_.super.toast_parkingloterror(res);
            }

        }

        );
    }

    @Override
    public void fetch_charparks() {
        // Returns at once; the fetch runs on the background executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CarparksCache_.super.fetch_charparks();
                } catch (Throwable e) {
                    // Forwards failures to the default handler so an exception in the executor is
                    // not silently lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
