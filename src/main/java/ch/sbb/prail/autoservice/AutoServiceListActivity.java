/*
 * Lets the user pick a day, loads that day's services from the backend and shows them as a
 * checkable list. init chooses the start day and calls loadAutoServices, and each backend result
 * goes to fill, which builds a new ListAdapter and sets the availability message. The adapter's
 * selection sets drive both the row rendering and updateUI, through a data observer registered in
 * fill. Booking goes straight to AutoServiceBookActivity when a bookingId was passed, and
 * otherwise opens AutoServiceListDialog. A service chosen on the detail screen comes back through
 * onActivityResult into the same selection.
 */
package ch.sbb.prail.autoservice;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.toasthelpers.T;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;
import at.solderia.dialog.D;

import ch.sbb.prail.DateFormats;
import ch.sbb.prail.R;
import ch.sbb.prail.backend.BackendModule;
import ch.sbb.prail.backend.model.AutoService;
import ch.sbb.prail.widgets.DateTimeButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import rx.Observer;

@EActivity(R.layout.autoservice_service_list)
public class AutoServiceListActivity extends FragmentActivity {

    private static final String TAG = L.TAG(AutoServiceListActivity.class);

    public static final String BUNDLE_BOOKING_ID = "booking_id";
    public static final String BUNDLE_DAY_DATE = "booking_date";

    /**
     * Stays 0 when the extra is absent, as with the one-argument start; onClickBook treats any
     * value above zero as a reason to skip the dialog.
     */
    @Extra(BUNDLE_BOOKING_ID)
    long bookingId;

    /**
     * Null when started without extras; init then loads today.
     */
    @Extra(BUNDLE_DAY_DATE)
    Date bookingDay;

    @ViewById(R.id.autoservice_message)
    TextView message;

    @Bean
    BackendModule backend;

    @ViewById(R.id.autoservice_container_date_button)
    DateTimeButton dateButton;

    @ViewById(R.id.autoservice_container_date_title)
    TextView title;

    @ViewById(R.id.autoservice_recyclerView)
    RecyclerView recyclerView;

    @ViewById(R.id.autoservice_button_book)
    Button bookButton;

    @ViewById(R.id.title)
    TextView activityTitle;

    @ViewById(R.id.left_button_image)
    ImageView left_button_image;

    private ListAdapter listAdapter;

    private ProgressDialog progressDialog;

    /**
     * The day whose services are listed and that is handed on when booking; init sets it and the
     * date listener replaces it.
     */
    private Date selectedDate;

    @AfterViews
    public void init() {
        activityTitle.setText("Auto Services");
        left_button_image.setImageDrawable(DR.get(R.drawable.icon_arrow));
        V.show(left_button_image);

        // A missing or past booking day falls back to today, so the first load never asks for a
        // past date. The date button shows the day loaded.
        Date today = new Date();
        if (bookingDay == null || bookingDay.before(today)) {
            selectedDate = today;
        } else {
            selectedDate = bookingDay;
        }
        dateButton.setDate(selectedDate);
        loadAutoServices(selectedDate);
        dateButton.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Only year, month and day come from the picker; the time of day is fixed to
                // 12:12:12 in the device's calendar.
                cal.set(year, monthOfYear, dayOfMonth, 12, 12, 12);
                // Stored before the request, so onClickBook passes the newly picked day.
                selectedDate = cal.getTime();
                loadAutoServices(cal.getTime());
            }
        });

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // updateUI does nothing while listAdapter is still null, so this only has an effect if
        // fill already ran during loadAutoServices.
        updateUI();
    }

    /**
     * Shows a progress dialog and subscribes to the backend for the given date. Each onNext
     * rebuilds the list through fill with that same date. onCompleted or onError closes the
     * dialog, and an error also shows a short toast while the previous list stays in place.
     */
    public void loadAutoServices(final Date date){
        progressDialog = D.show_progress(this, progressDialog, R.string.android_please_wait,
                R.string.hint_loading, true);

        backend.getAutoService(date, new Observer<AutoService>() {
            @Override
            public void onCompleted() {
                D.dismiss(progressDialog);
            }

            @Override
            public void onError(Throwable e) {
                D.dismiss(progressDialog);
                T.toast_short(R.string.hint_unexpected_error);
            }

            @Override
            public void onNext(AutoService autoService) {
                fill(autoService, date);
            }
        });
    }
    /**
     * Replaces any earlier adapter, so selections made for a previous day are dropped. The
     * observer makes every notifyDataSetChanged, including the one that ends each selectService,
     * re-check the book button.
     */
    void fill(AutoService autoService, Date date) {
        listAdapter = new ListAdapter(autoService);
        recyclerView.setAdapter(listAdapter);
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateUI();
            }
        });
        // When the day is unavailable, the bold message depends on the key. For example,
        // maximum_limit_reached on a chosen date reports that all services on that date are booked
        // out. An unmatched key leaves the earlier text unchanged.
        if(!autoService.autoServicesAvailable){
            message.setTypeface(null, Typeface.BOLD);
            if("maximum_limit_reached".equalsIgnoreCase(autoService.autoServicesAvailableMessagekey)) {
                message.setText("Am " + DateFormats.AUTOSERVICE_DATE.format(date) +" sind alle Services ausgebucht!");
            } else if("public_holidays".equalsIgnoreCase(autoService.autoServicesAvailableMessagekey)){
                message.setText("Services sind nur an Werktagen verf\u00fcgbar!");
            } else if("not_possible_after_9am".equalsIgnoreCase(autoService.autoServicesAvailableMessagekey)){
                message.setText("Services sind nur bis 9:00 buchbar!");
            }
        }else{
            message.setTypeface(null, Typeface.NORMAL);
            message.setText("Verf\u00fcgbare Services");
        }

        updateUI();
    }

    /**
     * The button is enabled only when getSelectedServices is non-empty, which needs at least one
     * non-group service; with only group items selected it gets an empty set and is disabled.
     */
    void updateUI() {
        if (listAdapter != null) {
            Set<AutoService.Service> selectedServices = listAdapter.getSelectedServices();
            if (selectedServices != null && selectedServices.size() > 0) {
                bookButton.setEnabled(true);
            } else {
                bookButton.setEnabled(false);
            }
        }
    }

    @Click(R.id.left_button_image)
    void onClickLeftMenuButton() {
        onBackPressed();
    }

    @Click(R.id.autoservice_button_book)
    void onClickBook() {
        // Does nothing until the first result has created an adapter.
        if (listAdapter != null && selectedDate != null) {
            Set<AutoService.Service> services = listAdapter.getSelectedServices();
            // With a bookingId above zero, the selection, day and id go straight to the booking
            // screen; otherwise the dialog lets the user choose how to book.
            if(bookingId > 0) {
                AutoServiceBookActivity.start_for(this, services, selectedDate, bookingId);
            }else {
                DialogFragment newFragment = AutoServiceListDialog.newInstance(services, selectedDate);
                newFragment.show(getSupportFragmentManager(), "tag");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies only results from the detail screen that carry a selected_service extra. Passing
        // userPress false adds the service but never removes it, so confirming an already selected
        // service keeps it checked.
        if (AutoServiceDetailActivity.REQUEST_CODE == requestCode && data != null && data.hasExtra("selected_service")) {
            AutoService.Service selectedService = (AutoService.Service)data.getSerializableExtra("selected_service");
            listAdapter.selectService(selectedService, false);
        }
    }

    /**
     * Starts without extras, so bookingId stays 0 and bookingDay null: today is loaded and booking
     * goes through the dialog.
     */
    public static void start(Context context) {
        // Targets the AndroidAnnotations-generated subclass, which performs the @Extra and
        // @ViewById injection.
        Intent intent = new Intent(context, AutoServiceListActivity_.class);
        context.startActivity(intent);
    }

    public static void start(Context context, long bookingId, Date bookingDay) {
        Intent intent = new Intent(context, AutoServiceListActivity_.class);
        intent.putExtra(AutoServiceListActivity.BUNDLE_BOOKING_ID, bookingId);
        intent.putExtra(AutoServiceListActivity.BUNDLE_DAY_DATE, bookingDay);
        context.startActivity(intent);
    }

    /**
     * Renders autoService.services and keeps three selection sets: basic for non-group services,
     * group for group items, and all, which is updated together with them and drives the
     * checkboxes. Group items become selectable only while at least one basic service is selected.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        AutoService autoService;
        Set<AutoService.Service> basicSelectedServices = new HashSet<>();
        Set<AutoService.Service> groupSelectedServices = new HashSet<>();
        Set<AutoService.Service> allSelectedServices = new HashSet<>();
        private final DecimalFormat CHF;

        public ListAdapter(AutoService autoService) {
            this.autoService = autoService;

            // Prices are held in hundredths and shown with two decimals and a '.' separator; for
            // example, 2550 becomes 25.50.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
            otherSymbols.setDecimalSeparator('.');
            CHF = new DecimalFormat("0.00", otherSymbols);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.autoservice_service_list_item, parent, false);
            return new ServiceHolderItem(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AutoService.Service service = getItem(position);
            // The checked state is taken from allSelectedServices on every bind, so a recycled row
            // shows the state of its current service.
            final boolean itemSelected = allSelectedServices.contains(service);
            final ServiceHolderItem itemHolder = ((ServiceHolderItem) holder);
            itemHolder.title.setText(service.title);
            itemHolder.checkBox.setChecked(itemSelected);

            // A price of zero or below hides the price view.
            if(service.price > 0) {
                itemHolder.price.setVisibility(View.VISIBLE);
                itemHolder.price.setText(S.get(R.string.chf, CHF.format(service.price / 100.0)));
            } else {
                itemHolder.price.setVisibility(View.GONE);
            }

            // Subtitle order: a group item shows a combination-only hint until a basic service is
            // chosen, then its short description. Other items show the notice-period hint when
            // availableInDays is positive; for example, 3 gives "Anmeldung mind. 3 Arbeitstage
            // vorher".
            if (service.isGroupItem && basicSelectedServices.size() == 0) {
                itemHolder.subTitle.setVisibility(View.VISIBLE);
                itemHolder.subTitle.setText("Nur in Kombination mit anderen Services buchbar");
            } else if(service.isGroupItem && basicSelectedServices.size() > 0) {
                itemHolder.subTitle.setVisibility(View.VISIBLE);
                itemHolder.subTitle.setText(service.descriptionShort);
            } else if(service.availableInDays > 0) {
                itemHolder.subTitle.setVisibility(View.VISIBLE);
                itemHolder.subTitle.setText("Anmeldung mind. " + service.availableInDays + " Arbeitstage vorher");
            }else{
                itemHolder.subTitle.setVisibility(View.GONE);
            }


            // A row is enabled only if the day offers services and this service is available. A
            // group item is shown unchecked and disabled while no basic service is selected; the
            // selection sets are not changed here.
            if(autoService.autoServicesAvailable && service.isAvailable) {
                if (service.isGroupItem && basicSelectedServices.size() == 0) {
                    itemHolder.checkBox.setChecked(false);
                    setEnabled(false, itemHolder.title, itemHolder.checkBox, itemHolder.price, itemHolder.subTitle);
                } else {
                    setEnabled(true, itemHolder.title, itemHolder.checkBox, itemHolder.price, itemHolder.subTitle);
                }
            }else{
                setEnabled(false, itemHolder.title, itemHolder.checkBox, itemHolder.price, itemHolder.subTitle);
            }

            // The listeners are set again on each bind, so a recycled row acts on its current
            // service.
            itemHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectService(service, true);
                }
            });

            itemHolder.detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen's result is handled in onActivityResult.
                    AutoServiceDetailActivity_.startForResult(AutoServiceListActivity.this, service);
                }
            });
        }

        private void setEnabled(boolean enabled, View... views){
            for(View view : views){
                view.setEnabled(enabled);
            }
        }

        /**
         * With userPress true, toggles the service in its basic or group set and in
         * allSelectedServices; with false, it only adds. An unavailable service is ignored, but
         * the list is still refreshed, which also runs updateUI through the observer.
         */
        public void selectService(AutoService.Service service, boolean userPress) {
            if(service.isAvailable) {
                if (service.isGroupItem) {
                    if (!groupSelectedServices.contains(service)) {
                        groupSelectedServices.add(service);
                    } else if (groupSelectedServices.contains(service) && userPress) {
                        groupSelectedServices.remove(service);
                    }
                } else if (!service.isGroupItem) {
                    if (!basicSelectedServices.contains(service)) {
                        basicSelectedServices.add(service);
                    } else if (basicSelectedServices.contains(service) && userPress) {
                        basicSelectedServices.remove(service);
                    }
                }

                if (!allSelectedServices.contains(service)) {
                    allSelectedServices.add(service);
                } else if (allSelectedServices.contains(service) && userPress) {
                    allSelectedServices.remove(service);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return autoService.services.size();
        }

        public AutoService.Service getItem(int position) {
            return autoService.services.get(position);
        }

        public Set<AutoService.Service> getSelectedServices() {
            // With no basic service, a new empty set is returned. Otherwise the caller gets
            // allSelectedServices itself, so later selections still change it.
            return basicSelectedServices.size() > 0 ? allSelectedServices : new HashSet<AutoService.Service>();
        }

        public class ServiceHolderItem extends RecyclerView.ViewHolder {

            View container;
            TextView title;
            TextView price;
            TextView subTitle;
            CheckBox checkBox;
            ImageButton detail;

            public ServiceHolderItem(View itemView) {
                super(itemView);
                container = itemView.findViewById(R.id.autoservice_selection_item_container);
                title = (TextView)container.findViewById(R.id.autoservice_selection_item_title);
                price = (TextView)container.findViewById(R.id.autoservice_selection_item_price);
                subTitle = (TextView)container.findViewById(R.id.autoservice_selection_item_subtitle);
                checkBox = (CheckBox)container.findViewById(R.id.autoservice_selection_item_checkbox);
                detail = (ImageButton)container.findViewById(R.id.autoservice_selection_item_detail);
            }
        }

    }

}
