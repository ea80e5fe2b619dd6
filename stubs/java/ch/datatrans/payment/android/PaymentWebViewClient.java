// Stand-in for the payment SDK (a billing service): no server is reached, and it answers unpaid (every card is refused).
// It wraps the web view client set by the caller and keeps the status code of the last payment page.
package ch.datatrans.payment.android;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PaymentWebViewClient extends WebViewClient {

    private WebViewClient webViewClient;
    private String paymentUrl;
    private int statusCode;

    PaymentWebViewClient(PaymentWebView paymentWebView, WebView webView) {
    }

    int getLoadState() {
        return statusCode;
    }

    void setStatusCode(int code) {
        statusCode = code;
    }

    void setUrlStatus(String url, int code) {
        if (url != null && url.equals(paymentUrl)) {
            statusCode = code;
        }
    }

    void notifyPaymentUrl(String url) {
        paymentUrl = url;
        statusCode = 0;
    }

    WebViewClient getWebViewClient() {
        return webViewClient;
    }

    void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }
}
