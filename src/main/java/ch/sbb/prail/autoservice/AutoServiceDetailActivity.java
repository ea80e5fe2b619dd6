/*
 * Shows one auto service received as an extra: its title, price, description with any
 * advance-notice line, and an icon chosen by key. Callers open it through startForResult with
 * REQUEST_CODE. The book button returns the service under BUNDLE_SELECTED_SERVICE and finishes,
 * while the back arrow leaves without setting a result.
 */
package ch.sbb.prail.autoservice;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.solderia.android.loghelpers.L;
import at.solderia.android.stringhelpers.S;
import at.solderia.android.viewhelpers.V;
import at.solderia.applicationhelpers.DR;

import ch.sbb.prail.R;
import ch.sbb.prail.backend.BackendModule;
import ch.sbb.prail.backend.model.AutoService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.autoservice_service_detail)
public class AutoServiceDetailActivity extends FragmentActivity {

    public static final String BUNDLE_SELECTED_SERVICE = "selected_service";
    public static final String BUNDLE_SERVICE = "service";
    public static final int REQUEST_CODE = 1234;

    private static final String TAG = L.TAG(AutoServiceDetailActivity.class);
    private static final TimeZone defaultTimeZone = TimeZone.getDefault();

    @Bean
    BackendModule backend;

    @ViewById(R.id.title)
    TextView activityTitle;

    @ViewById(R.id.left_button_image)
    ImageView menuBack;

    @ViewById(R.id.autoservice_detail_icon)
    ImageView icon;

    @ViewById(R.id.autoservice_detail_title)
    TextView title;

    @ViewById(R.id.autoservice_detail_price)
    TextView price;

    @ViewById(R.id.autoservice_detail_description)
    TextView description;

    @Extra("service")
    AutoService.Service service;

    @AfterViews
    public void init() {
        activityTitle.setText("Servicedetail");
        menuBack.setImageDrawable(DR.get(R.drawable.icon_arrow));
        V.show(menuBack);

        if (service != null) {
            title.setText(service.title);

            // The price is held in hundredths and divided by 100, so 2550 is shown as "25.50".
            // German symbols are used but the decimal separator is forced to '.', and the "0.00"
            // pattern adds no grouping separator. A price of zero hides the field but keeps its
            // layout space, because the view is set to INVISIBLE.
            if (service.price == 0) {
                price.setVisibility(View.INVISIBLE);
            } else {
                DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.GERMAN);
                symbols.setDecimalSeparator('.');
                DecimalFormat CHF = new DecimalFormat("0.00", symbols);
                price.setText(S.get(R.string.chf, CHF.format(((double)service.price) / 100)));
                price.setVisibility(View.VISIBLE);
            }

            // A positive availableInDays value prepends a notice, so 3 becomes "Anmeldung mind. 3
            // Arbeitstage vorher", followed by a blank line and then the description.
            if (service.availableInDays > 0) {
                description.setText("Anmeldung mind. " + service.availableInDays + " Arbeitstage vorher\n\n" + service.description);
            } else {
                description.setText(service.description);
            }

            // A null or unlisted icon key leaves the image the layout already shows.
            if (service.icon != null) {
                switch (service.icon) {
                    case "reinigung_aussen":
                        icon.setImageResource(R.drawable.reinigung_aussen);
                        break;
                    case "reinigung_innen":
                        icon.setImageResource(R.drawable.reinigung_innen);
                        break;
                    case "radwechsel":
                        icon.setImageResource(R.drawable.radwechsel);
                        break;
                    case "reifenwechsel":
                        icon.setImageResource(R.drawable.reifenwechsel);
                        break;
                    case "niveaukontrolle":
                        icon.setImageResource(R.drawable.niveaukontrolle);
                        break;
                    case "tanken":
                        icon.setImageResource(R.drawable.tanken);
                        break;
                    case "sommercheck":
                        icon.setImageResource(R.drawable.sommercheck);
                        break;
                    case "wintercheck":
                        icon.setImageResource(R.drawable.wintercheck);
                        break;
                }
            }
        }
    }

    @Click(R.id.left_button_image)
    void onClickLeftMenuButton() {
        onBackPressed();
    }

    @Click(R.id.autoservice_detail_book)
    void onClickBook() {
        Intent data = new Intent();
        data.putExtra(BUNDLE_SELECTED_SERVICE, service);
        // The result code is REQUEST_CODE (1234) rather than RESULT_OK, so the caller must test
        // for 1234 to receive the selected service.
        setResult(REQUEST_CODE, data);
        finish();
    }

    public static void startForResult(final Activity context, AutoService.Service service) {
        Intent intent = new Intent(context, AutoServiceDetailActivity_.class);
        intent.putExtra("service", service);
        context.startActivityForResult(intent, REQUEST_CODE);
    }
}
