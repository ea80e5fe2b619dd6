/*
 * Presents three booking choices for the services and day chosen in the list; each choice opens
 * AutoServiceBookActivity and then dismisses the dialog. Create it through newInstance, because
 * onCreateDialog reads the services and date from the arguments stored there. The parking-lot
 * choice passes true, and both other choices pass false.
 */
package ch.sbb.prail.autoservice;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import ch.sbb.prail.R;
import ch.sbb.prail.backend.model.AutoService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class AutoServiceListDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The cast relies on newInstance having stored an ArrayList.
        final ArrayList<AutoService.Service> services = (ArrayList<AutoService.Service>) args.getSerializable("services");
        final Date serviceDate = (Date) args.getSerializable("service_date");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because the view becomes the Dialog's content below.
        View content = inflater.inflate(R.layout.dialog_autoservice_list, null);

        content.findViewById(R.id.book_with_parkinglot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoServiceBookActivity.start_for(getActivity(), services, serviceDate, true);
                dismiss();
            }
        });

        content.findViewById(R.id.book_without_parkinglot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoServiceBookActivity.start_for(getActivity(), services, serviceDate, false);
                dismiss();
            }
        });

        content.findViewById(R.id.book_without_parkinglot_own_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoServiceBookActivity.start_for(getActivity(), services, serviceDate, false);
                dismiss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // The title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        return dialog;
    }

    public static DialogFragment newInstance(Set<AutoService.Service> services, Date serviceDate) {
        DialogFragment dialog = new AutoServiceListDialog();
        Bundle args = new Bundle();
        // Copies the set into an ArrayList so that it can be stored as Serializable and read back
        // by the cast in onCreateDialog.
        args.putSerializable("services", new ArrayList<>(services));
        args.putSerializable("service_date", serviceDate);
        dialog.setArguments(args);
        return dialog;
    }
}
