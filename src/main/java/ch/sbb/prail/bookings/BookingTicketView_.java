package ch.sbb.prail.bookings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sbb.prail.R;
import ch.sbb.prail.autoservice.AutoServiceTotalPriceList;
import ch.sbb.prail.parkinglot.ParkingLotsCache_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Field binding happens in onViewChanged once the layout is inflated, and click handlers go to the
 * superclass methods; positive_button_clicked is moved to a background thread.
 */
public final class BookingTicketView_ extends BookingTicketView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on first inflation so that calls from both build() and the framework's XML inflation add
     * the layout only once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public BookingTicketView_(Context context) {
        super(context);
        init_();
    }

    public BookingTicketView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Calls onFinishInflate itself because no layout inflater will do so for a view created in
     * code.
     */
    public static BookingTicketView build(Context context) {
        BookingTicketView_ instance = new BookingTicketView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.bookings_ticket, this);
            // Triggers onViewChanged so the view fields are bound before super.onFinishInflate
            // runs.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Runs after binding, so superclass code here can use the bound fields.
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the registration lands on this instance, then restores
        // the previous one so an enclosing component keeps its own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned in the constructor, so cache is set before the layout is inflated and the views
        // are bound.
        cache = ParkingLotsCache_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static BookingTicketView build(Context context, AttributeSet attrs) {
        BookingTicketView_ instance = new BookingTicketView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // findViewById yields null for an id absent from the layout, and a cast fails at bind time
        // if the view type in the layout changes.
        progress = hasViews.findViewById(R.id.progress);
        starttime = ((TextView) hasViews.findViewById(R.id.starttime));
        address = ((TextView) hasViews.findViewById(R.id.address));
        extension_label = ((TextView) hasViews.findViewById(R.id.extension_label));
        containerParkingLotAutoServiceRenameIt = ((ViewGroup) hasViews.findViewById(R.id.container_parking_lot_auto_service));
        autoServiceNotes = ((TextView) hasViews.findViewById(R.id.ticket_autoservices_notes));
        parkingLotWatermark = ((ImageView) hasViews.findViewById(R.id.expired_watermark));
        extend_for_one_day_amount = ((TextView) hasViews.findViewById(R.id.extend_for_one_day_amount));
        autoServiceNumberPlate = ((TextView) hasViews.findViewById(R.id.ticket_autoservices_number_plate));
        extend_for_one_day = hasViews.findViewById(R.id.extend_for_one_day);
        autoServiceDate = ((TextView) hasViews.findViewById(R.id.ticket_autoservices_service_date));
        route_button = hasViews.findViewById(R.id.route_button);
        autoServiceTicketNumber = ((TextView) hasViews.findViewById(R.id.ticket_autoservices_ticket_number));
        autoServicePriceList = ((AutoServiceTotalPriceList) hasViews.findViewById(R.id.ticket_autoservices_price_list));
        extend_for_one_hour_amount = ((TextView) hasViews.findViewById(R.id.extend_for_one_hour_amount));
        autoServiceWatermark = ((ImageView) hasViews.findViewById(R.id.ticket_autoservices_watermark));
        ticket_nr = ((TextView) hasViews.findViewById(R.id.ticket_nr));
        price = ((TextView) hasViews.findViewById(R.id.price));
        extend_for_one_hour = hasViews.findViewById(R.id.extend_for_one_hour);
        extend_row = hasViews.findViewById(R.id.extend_row);
        containerAutoService = ((ViewGroup) hasViews.findViewById(R.id.ticket_autoservice_container));
        city = ((TextView) hasViews.findViewById(R.id.city));
        numberplate = ((TextView) hasViews.findViewById(R.id.numberplate));
        note = ((TextView) hasViews.findViewById(R.id.note));
        endtime = ((TextView) hasViews.findViewById(R.id.endtime));
        containerParkingLot = ((ViewGroup) hasViews.findViewById(R.id.ticket_parkinglot_container));
        parkinglot_picture = ((ImageView) hasViews.findViewById(R.id.parkinglot_picture));
        {
            // Each listener is attached only when its view exists; a missing id is skipped rather
            // than failing.
            View view = hasViews.findViewById(R.id.extend_for_one_hour);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BookingTicketView_.this.extend_for_one_hour();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.route_button);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BookingTicketView_.this.route_button();
                    }

                }
                );
            }
        }
        {
            // This view is not kept in a field; it only gets a click handler.
            View view = hasViews.findViewById(R.id.book_autoservice);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BookingTicketView_.this.bookAutoServerice();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.extend_for_one_day);
            if (view!= null) {
                view.setOnClickListener(new OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        BookingTicketView_.this.extend_for_one_day();
                    }

                }
                );
            }
        }
    }

    @Override
    public void positive_button_clicked(final DialogInterface dialog) {
        // The superclass handler runs off the calling thread, so this method returns before it
        // finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    BookingTicketView_.super.positive_button_clicked(dialog);
                } catch (Throwable e) {
                    // A throwable from the handler goes to the default uncaught exception handler,
                    // the same as for an unhandled exception.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
