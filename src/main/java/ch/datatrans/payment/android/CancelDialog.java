/*
 * Dialog tied to a payment controller, where pressing Back aborts that controller instead of
 * running the default Dialog Back handling.
 */
package ch.datatrans.payment.android;

import android.app.Dialog;
import android.content.Context;

class CancelDialog extends Dialog {

    final PaymentController process;

    @Override
    public void onBackPressed() {
        this.process.abort();
    }

    CancelDialog(PaymentController process, Context context, int theme) {
        super(context, theme);
        this.process = process;
    }
}
