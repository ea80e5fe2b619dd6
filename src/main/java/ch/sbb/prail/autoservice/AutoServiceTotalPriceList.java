/*
 * Fills the layout with one row per chosen service, an optional fixed parking row, a divider and a
 * bold total. init removes earlier rows, so it can be called again to rebuild the list, and every
 * row reads the color stored by init. Prices are in hundredths: services of 2550 and 0 with
 * parking give 25.50, a current-price row with no amount, 10.00 and a total of 35.50.
 */
package ch.sbb.prail.autoservice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.sbb.prail.R;
import ch.sbb.prail.backend.model.AutoService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class AutoServiceTotalPriceList extends LinearLayout {

    /**
     * Must be set by init before any row helper runs, because each helper reads it.
     */
    @ColorRes
    private int textColorRes;

    public AutoServiceTotalPriceList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(List<AutoService.Service> selectedServices, boolean gewaehltMitParkLot, @ColorRes int textColorRes) {
        this.textColorRes = textColorRes;
        removeAllViews();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);

        int totalPrice = 0;
        for (AutoService.Service service : selectedServices) {
            // A zero price shows the name with a current-price note and no amount; it still adds 0
            // to the total.
            if (service.price == 0) {
                addServiceListItem(service.title, null);
            } else {
                addServiceListItem(service.title, decimalFormat.format(service.price / 100.0));
            }
            totalPrice += service.price;
        }

        // Parking adds a row of 10.00 and 1000 hundredths to the total, matching that row.
        if (gewaehltMitParkLot) {
            addServiceListItem("P+Rail", "10.00");
            totalPrice += 1000;
        }

        addServiceListSeparator();
        addServiceListTotalPriceItem(decimalFormat.format(totalPrice / 100.0));
    }

    private void addServiceListItem(String serviceName, @Nullable String servicePrice) {
        // Inflated without a parent and then appended with addView.
        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_autoservice_book_item, null);
        TextView textViewName = (TextView) itemLayout.findViewById(R.id.autoservice_book_service_name);
        textViewName.setTextColor(getResources().getColor(textColorRes));
        TextView textViewCurrency = (TextView) itemLayout.findViewById(R.id.autoservice_book_service_currency);
        TextView textViewPrice = (TextView) itemLayout.findViewById(R.id.autoservice_book_service_price);
        if (servicePrice == null) {
            textViewName.setText(serviceName + "\n(zum akt. Preis)");
            textViewCurrency.setVisibility(View.INVISIBLE);
            textViewPrice.setVisibility(View.INVISIBLE);
        } else {
            textViewName.setText(serviceName);
            textViewCurrency.setVisibility(View.VISIBLE);
            textViewPrice.setTextColor(getResources().getColor(textColorRes));
            textViewPrice.setText(servicePrice);
            textViewPrice.setVisibility(View.VISIBLE);
        }
        addView(itemLayout);
    }

    private void addServiceListSeparator() {
        // Passing this as the parent attaches the divider directly, so no addView is needed.
        getLayoutInflater().inflate(R.layout.view_divider, this);
    }

    private void addServiceListTotalPriceItem(String totalPriceText) {
        LinearLayout totalPriceItemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_autoservice_book_item, null);
        TextView textViewName = (TextView) totalPriceItemLayout.findViewById(R.id.autoservice_book_service_name);
        textViewName.setTypeface(Typeface.DEFAULT_BOLD);
        textViewName.setTextColor(getResources().getColor(textColorRes));
        textViewName.setText("Gesamtpreis");

        TextView textViewCurrency = (TextView) totalPriceItemLayout.findViewById(R.id.autoservice_book_service_currency);
        textViewCurrency.setTypeface(Typeface.DEFAULT_BOLD);
        textViewCurrency.setTextColor(getResources().getColor(textColorRes));

        TextView textViewPrice = (TextView) totalPriceItemLayout.findViewById(R.id.autoservice_book_service_price);
        textViewPrice.setTypeface(Typeface.DEFAULT_BOLD);
        textViewPrice.setTextColor(getResources().getColor(textColorRes));
        textViewPrice.setText(totalPriceText);

        addView(totalPriceItemLayout);
    }

    /**
     * The cast throws ClassCastException if the view's context is not an Activity.
     */
    private LayoutInflater getLayoutInflater() {
        return ((Activity) getContext()).getLayoutInflater();
    }
}
