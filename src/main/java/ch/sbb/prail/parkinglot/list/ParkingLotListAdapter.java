/*
 * Binds ParkingLot items to reusable list rows. getView inflates a row only once and keeps its
 * child views in a ParkingLotViewHolder stored as the view's tag. It then fills the icon, the
 * address, the distance from the last known location, the prices and an optional auto-service
 * sub-row. The adapter keeps its own parking_lots list, which set_parkinglots replaces and getView
 * reads by position, while the superclass copy drives the item count. Taps on the lot row or on
 * the auto-service sub-row go to the OnItemClickListener, which must be set before any row is
 * tapped.
 */
package ch.sbb.prail.parkinglot.list;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.viewhelpers.V;
import at.solderia.library.locationservice.LocationService;

import ch.sbb.prail.R;
import ch.sbb.prail.parkinglot.ParkingLot;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ParkingLotListAdapter extends ArrayAdapter<ParkingLot> {
    private final static String TAG = L.TAG(ParkingLotListAdapter.class);

    private final int layoutResourceId;
    /**
     * The list that getView indexes. set_parkinglots replaces it with the caller's list and
     * mirrors its elements into the superclass, so that getCount matches it.
     */
    private List<ParkingLot> parking_lots = new ArrayList<>();
    /**
     * Null until setOnItemClickListener is called. The row click handlers call it without a null
     * check.
     */
    private OnItemClickListener onItemClickListener;

    public ParkingLotListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId, new ArrayList<>());
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convert_view, ViewGroup parent) {
        Log.d(TAG, "Getting view for " + position + " " + convert_view + " " + parent);
        ParkingLotViewHolder view_holder;

        // Android passes null when no recycled row is available. Only then is the layout inflated
        // and each child looked up, so later binds reuse them through the tag.
        if (convert_view == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convert_view = li.inflate(layoutResourceId, parent, false);
            view_holder = new ParkingLotViewHolder();
            view_holder.parkinglot_item = convert_view.findViewById(R.id.parkinglot_list_parkinglot_item);
            view_holder.icon = (ImageView) convert_view.findViewById(R.id.parkinglot_list_parkinglot_item_icon);
            view_holder.address = (TextView) convert_view.findViewById(R.id.address);
            view_holder.hourprice = (TextView) convert_view.findViewById(R.id.hourprice);
            view_holder.dayprice = (TextView) convert_view.findViewById(R.id.dayprice);
            view_holder.distance = (TextView) convert_view.findViewById(R.id.distance);
            view_holder.divider = convert_view.findViewById(R.id.parkinglot_list_divider);
            view_holder.autoserviceItem = convert_view.findViewById(R.id.parkinglot_list_autoservice_item);
            view_holder.autoServiceIcon = (ImageView) convert_view.findViewById(R.id.parkinglot_list_autoservice_item_icon);
            view_holder.autoServiceAddress = (TextView) convert_view.findViewById(R.id.parkinglot_list_autoservice_item_address);
            view_holder.autoServiceDistance = (TextView) convert_view.findViewById(R.id.parkinglot_list_autoservice_item_distance);

            convert_view.setTag(view_holder);
        } else {
            view_holder = (ParkingLotViewHolder) convert_view.getTag();
        }
        // Reads the adapter's own list rather than getItem. The two agree only because
        // set_parkinglots fills both from the same list.
        final ParkingLot pl = parking_lots.get(position);

        if (pl != null) {
            Resources r = getContext().getResources();
            set_icon(view_holder, pl, r);
            view_holder.address.setText(S.concat(pl.street,  ",  ",  pl.zip_code, " ",  pl.city));
            // The auto-service sub-row shows a fixed name and, below, the same distance as the
            // lot.
            view_holder.autoServiceAddress.setText("Auto Service Solothurn");

            Location last_known_location = LocationService.get_last_known_location(true);

            if (last_known_location != null) {
                // distanceTo returns metres, so dividing by 1000 gives kilometres: 2345 m becomes
                // 2.345 before formatting.
                String distance = S.one_comma_of(last_known_location.distanceTo(pl.position()) /1000f) + " km";
                view_holder.distance.setText(distance);
                view_holder.autoServiceDistance.setText(distance);
            } else {
                // Without a location fix, both distance fields get a placeholder, so a recycled
                // row does not keep the previous lot's distance.
                String distance = "- km ";
                view_holder.distance.setText(distance);
                view_holder.autoServiceDistance.setText(distance);
            }
            // Visibility is set in both branches because a recycled row keeps whatever visibility
            // the previous lot left.
            if (pl.autoServiceAvailable) {
                view_holder.divider.setVisibility(View.VISIBLE);
                view_holder.autoserviceItem.setVisibility(View.VISIBLE);
            } else {
                view_holder.divider.setVisibility(View.GONE);
                view_holder.autoserviceItem.setVisibility(View.GONE);
            }
            // The listeners are replaced on every bind, so they capture the current pl rather than
            // the lot the recycled row showed before.
            view_holder.parkinglot_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onParkingLotClick(pl);
                }
            });
            view_holder.autoserviceItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onAutoServiceClick(pl);
                }
            });

            set_prices(view_holder, pl);
        }
        return convert_view;
    }

    /**
     * A lot booked by the current user shows the booked pin even if it has a custom icon. A load
     * still pending for the row's former lot is cancelled, so it cannot overwrite this icon.
     */
    public void set_icon(ParkingLotViewHolder view_holder, ParkingLot parking_lot, Resources r) {
        Picasso.with(getContext()).cancelRequest(view_holder.icon);
        if (parking_lot.is_booked_by_me()) {
            view_holder.icon.setImageDrawable(r.getDrawable(R.drawable.pin_meiner_list));
        } else if (parking_lot.has_custom_list_icon()) {
            Picasso.with(getContext()).load(parking_lot.list_icon_url()).into(view_holder.icon);
        } else {
            view_holder.icon.setImageDrawable(r.getDrawable(R.drawable.pin_free_list));
        }
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the superclass is cleared and
     * refilled item by item, then notified once, so the ListView queries getCount and getView
     * again.
     */
    public void set_parkinglots(List<ParkingLot> new_parking_lots) {
        if (new_parking_lots != null) {
            Log.d(TAG, "Setting parking_lots (" + new_parking_lots.size() + ")");
            parking_lots = new_parking_lots;
            super.clear();
            for (ParkingLot parking_lot : new_parking_lots)
                super.add(parking_lot);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Each price field is shown or hidden per lot, so a recycled row never keeps another lot's
     * price. The CHF string resource formats the rate string, and "/h" or "/24h" is appended after
     * it.
     */
    public void set_prices(ParkingLotViewHolder view_holder, ParkingLot parking_lot) {
        if (parking_lot.has_hour_rate()) {
            V.show(view_holder.hourprice);
            view_holder.hourprice.setText(S.get(R.string.chf, parking_lot.hour_rate_string()) + "/h");
        } else {
            V.hide(view_holder.hourprice);
        }
        if (parking_lot.has_day_rate()) {
            V.show(view_holder.dayprice);
            view_holder.dayprice.setText(S.get(R.string.chf, parking_lot.day_rate_string()) + "/24h");
        } else {
            V.hide(view_holder.dayprice);
        }
    }

    // INNER TYPES

    static class ParkingLotViewHolder {
        /**
         * Child views are looked up once per inflated row and reused on every rebind. The
         * autoService fields belong to the optional sub-row shown below the divider.
         */
        View parkinglot_item;
        TextView distance;
        TextView address;
        TextView hourprice;
        TextView dayprice;
        ImageView icon;
        View divider;
        View autoserviceItem;
        ImageView autoServiceIcon;
        TextView autoServiceAddress;
        TextView autoServiceDistance;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Implemented by the hosting activity. Each callback receives the lot of the row that was
     * tapped.
     */
    interface OnItemClickListener {
        void onParkingLotClick(ParkingLot pl);
        void onAutoServiceClick(ParkingLot pl);
    }
}
