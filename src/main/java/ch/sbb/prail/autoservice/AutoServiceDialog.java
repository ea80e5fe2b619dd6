/*
 * Shows a popup for one parking lot marker, offering to book an auto service or the lot itself.
 * newInstance stores the MarkerData in the arguments under BUNDLE_DATA, and onCreateDialog reads
 * it back, inflates the info bubble and fills in the address, prices and distance. The
 * auto-service, parking-lot and close buttons each dismiss the dialog after their action.
 */
package ch.sbb.prail.autoservice;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import at.solderia.android.imageview.HorizontalAspectRatioImageView;
import at.solderia.android.viewhelpers.TV;

import ch.sbb.prail.R;
import ch.sbb.prail.bookings.ViewMyBookings;
import ch.sbb.prail.bookings.ViewParkinglot;
import ch.sbb.prail.parkinglot.ParkingLot;

public class AutoServiceDialog extends DialogFragment {

    public static final String BUNDLE_DATA = "data";

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The arguments must have been set by newInstance, because onCreateDialog reads them
        // without a null check.
        final ParkingLot.MarkerData pl = (ParkingLot.MarkerData) args.getSerializable(BUNDLE_DATA);

        View v = getActivity().getLayoutInflater().inflate(R.layout.parkinglot_parkinglot_info_bubble_autoservice, null);

        View buttonBookAutoService = v.findViewById(R.id.button_book_auto_service);
        buttonBookAutoService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoServiceListActivity_.start(getActivity());
                AutoServiceDialog.this.dismiss();
            }
        });

        View buttonBookParkinglot = v.findViewById(R.id.button_book_parkinglot);
        buttonBookParkinglot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A lot the user already has leads to the bookings list, and any other lot opens
                // its detail view by id.
                if (pl.is_mine) {
                    ViewMyBookings.start_for(getActivity(), true);
                } else {
                    ViewParkinglot.start_for(getActivity(), pl.id);
                }
                AutoServiceDialog.this.dismiss();
            }
        });

        TV.set_text(v, R.id.address, pl.address);
        // Prices and distance share one text view on two lines.
        TV.set_text(v, R.id.prices_and_distance, pl.prices + "\n" + pl.distance);

        HorizontalAspectRatioImageView closeButton = (HorizontalAspectRatioImageView) v.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoServiceDialog.this.dismiss();
            }
        });

        Dialog dialog = new Dialog(getActivity());
        // A transparent window background lets the inflated bubble layout set the visible shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(v);
        return dialog;
    }

    public static AutoServiceDialog newInstance(final ParkingLot.MarkerData markerData) {
        AutoServiceDialog autoServiceDialog = new AutoServiceDialog();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_DATA, markerData);
        autoServiceDialog.setArguments(args);
        return autoServiceDialog;
    }
}
