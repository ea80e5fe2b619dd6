/*
 * A button that shows a date as dd.MM.yyyy or a time as HH:mm and opens the matching picker dialog
 * when clicked. The picker is a DialogFragment that gets the button's view id and current value as
 * arguments. When the user confirms, it looks the button up in the activity by that id and calls
 * setDate. The date picker also forwards the choice through notifyDateSet to the listener given to
 * setOnDateSetListener. The button saves its text, date and type in a Bundle so they survive
 * re-creation.
 */
package ch.sbb.prail.widgets;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeButton extends Button implements View.OnClickListener {

    /**
     * Keys under which onSaveInstanceState stores the parent state, the text, the date and the
     * type.
     */
    private static final String BUNDLE_INSTANCE_STATE = "instance_state";
    private static final String BUNDLE_TYPE = "type";
    private static final String BUNDLE_TEXT = "text";
    private static final String BUNDLE_DATE = "date";
    private static final String BUNDLE_VIEW_ID = "view_id";

    /** The button shows either a date or a time */
    public static final int TYPE_DATE = 0;
    public static final int TYPE_TIME = 1;

    private Date date = null;
    /**
     * Defaults to TYPE_DATE, so a button shows a date unless setType is called.
     */
    private Integer type = TYPE_DATE;

    private DatePickerDialog.OnDateSetListener onDateSetListener ;

    /**
     * Starts with the current moment. Because type is still TYPE_DATE here, the text is in date
     * form even for a button later switched to TYPE_TIME, until setDate runs again.
     */
    public DateTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        date = Calendar.getInstance().getTime();
        setDate(date);
        setOnClickListener(this);
    }

    /**
     * notifyDateSet passes each date confirmed in the date picker to this listener.
     */
    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putString(BUNDLE_TEXT, getText().toString());
        bundle.putSerializable(BUNDLE_DATE, date);
        bundle.putInt(BUNDLE_TYPE, type);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle built by onSaveInstanceState is unpacked; any other state goes to the
        // parent unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The parent must receive its own nested state, not the wrapping Bundle, so state is
            // replaced before the super call.
            state = bundle.getParcelable(BUNDLE_INSTANCE_STATE);
            setText(bundle.getString(BUNDLE_TEXT));
            // setDate formats with the type the view holds at this moment, because type is
            // restored only on the next line. Whenever the saved date is non-null, it replaces the
            // text set just above.
            setDate((Date)bundle.getSerializable(BUNDLE_DATE));
            type = bundle.getInt(BUNDLE_TYPE);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * getContext() must be a FragmentActivity, and the button needs an id, because the picker
     * finds the button again with findViewById on that id once a value is chosen.
     */
    @Override
    public void onClick(View v) {
        if (type == TYPE_TIME) {
            DialogFragment dialogFragment = DateTimeButton.ButtonTimePicker.newInstance(getId(), getDate());
            dialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "Button Time Picker");
        }
        else {
            // newInstance is an instance method, so an instance is needed to call it.
            DialogFragment dialogFragment = new DateTimeButton.ButtonDatePicker().newInstance(getId(), getCalendarDate());
            dialogFragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "Button Date Picker");
        }
    }

        /**
     * Set to TYPE_DATE or TYPE_TIME.
     * @param type Date or Time?
     */
    public void setType(int type) {
        // Changing the type does not redraw the text; the new format shows from the next setDate.
        this.type = type;
    }

    /**
     * Null is ignored, which keeps the old date and text. Otherwise the text is rebuilt from the
     * type: a moment at 9:05 shows as 09:05 for TYPE_TIME, and as day.month.year with a two-digit
     * day and month for TYPE_DATE.
     */
    public void setDate(Date date) {
        if (date != null) {
            this.date = date;
            if (type == TYPE_TIME) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                setText(sdf.format(date));
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                setText(sdf.format(date));
            }
        }
    }

    public Date getDate() {
        return date;
    }

    /**
     * Converts the date to a Calendar in the default time zone, from which the date picker reads
     * year, month and day.
     */
    public Calendar getCalendarDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        return cal;
    }

    /**
     * Called by ButtonDatePicker after it has set the date; month is zero-based, as
     * DatePickerDialog delivers it.
     */
    public void notifyDateSet(DatePicker view, int year, int month, int day) {
        onDateSetListener.onDateSet(view, year, month, day);
    }

    /**
     * Date dialog fragment. The view id and a Calendar travel in the arguments, and the saved
     * state keeps them under separate keys, so both survive fragment re-creation.
     */
    @SuppressLint("ValidFragment")
    public static class ButtonDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private static final String VIEW_ID = "VIEW_ID";
        private static final String DATE = "DATE";

        DatePickerDialog.OnDateSetListener callback;

        private Calendar date;
        private int viewId;

        public DialogFragment newInstance(int viewId, Calendar date) {
            DateTimeButton.ButtonDatePicker datePicker = new DateTimeButton.ButtonDatePicker();
            Bundle args = new Bundle();
            args.putInt(VIEW_ID, viewId);
            args.putSerializable(DATE, date);
            datePicker.setArguments(args);
            return datePicker;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are read before any dialog is built; onCreateDialog then takes the date
            // from the saved state when one exists.
            this.viewId = getArguments().getInt(VIEW_ID);
            this.date = (Calendar) getArguments().getSerializable(DATE);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("view_id", viewId);
            outState.putSerializable("date", date);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // After re-creation, the saved view id replaces the one from the arguments.
            if (savedInstanceState != null) {
                this.viewId = savedInstanceState.getInt("view_id");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // After re-creation, the Calendar from the saved state is used, so the dialog reopens
            // on the same day.
            if (savedInstanceState != null) {
                date = (Calendar) savedInstanceState.getSerializable("date");
            }
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH);
            int day = date.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, which is also what DatePickerDialog expects, so no
            // conversion is needed.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Nothing happens once the fragment is detached or has no date. Otherwise the time of
            // day is reset to midnight, so picking day 14 gives 00:00:00 on the 14th; the button
            // then shows that date and notifies its listener.
            if (getActivity() != null && date != null) {
                date.set(year, month, day, 0, 0, 0);
                DateTimeButton btn = ((DateTimeButton)getActivity().findViewById(viewId));
                btn.setDate(date.getTime());
                btn.notifyDateSet(datePicker, year, month, day);
            }
        }
    }

    /**
     * Time counterpart of ButtonDatePicker: here newInstance is static, and a Date is passed
     * instead of a Calendar.
     */
    public static class ButtonTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private static final String VIEW_ID = "VIEW_ID";
        private static final String DATE = "DATE";

        private Date date;
        private int viewId;

        public static DialogFragment newInstance(int viewId, Date date) {
            DateTimeButton.ButtonTimePicker timePicker = new DateTimeButton.ButtonTimePicker();
            Bundle args = new Bundle();
            args.putInt(VIEW_ID, viewId);
            args.putSerializable(DATE, date);
            timePicker.setArguments(args);
            return timePicker;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.viewId = getArguments().getInt(VIEW_ID);
            this.date = (Date) getArguments().getSerializable(DATE);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt("view_id", viewId);
            outState.putSerializable("date", date);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (savedInstanceState != null) {
                this.viewId = savedInstanceState.getInt("view_id");
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                date = (Date) savedInstanceState.getSerializable("date");
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // false selects the 12-hour AM/PM clock in the dialog, while the button text uses the
            // 24-hour HH:mm form.
            return new TimePickerDialog(getActivity(), this, hour, minute, false);
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Only hour and minute come from the dialog. Year, month and day are today's, taken
            // from a fresh Calendar rather than from the stored date, and seconds keep their
            // current value. Unlike the date picker, this path does not call notifyDateSet.
            if (getActivity() != null && date != null) {
                Calendar cal = Calendar.getInstance();

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                cal.set(year, month, day, hour, minute);
                date = cal.getTime();
                DateTimeButton btn = ((DateTimeButton)getActivity().findViewById(viewId));
                btn.setDate(date);
            }
        }
    }
}
