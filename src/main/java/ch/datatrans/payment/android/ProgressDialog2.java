/*
 * Dialog bound to a payment controller; pressing Back aborts that controller rather than running
 * the default Dialog Back handling.
 */
package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

class ProgressDialog2 extends Dialog {

    final PaymentController process;

    @Override
    public void onBackPressed() {
        this.process.abort();
    }

    ProgressDialog2(PaymentController process, Context context, int theme) {
        super(context, theme);
        this.process = process;
    }
}
