/*
 * WebView that keeps its own PaymentWebViewClient installed with the platform and routes page-load
 * tracking through it. Clients set from outside are handed to that internal client instead of
 * replacing it. Load state, status codes and URL statuses are read or set on the internal client.
 * Before a URL loads, the client is notified if the URL starts with one of two stored prefixes.
 */
package ch.datatrans.payment.android;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PaymentWebView extends WebView {


    /**
     * isPaymentUrl reads indexes 0 and 1 directly, so this array must hold at least two entries.
     */
    private static final
    String[] urlPrefixes = new String[] {

        decode("")
        ,decode("")
    };

    // Decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        if (length == 0) return encoded;
        int i = 0;
        do {
            int mask;
            // The XOR key repeats every five characters: position 7 uses 7 % 5 = 2, so mask 59.
            // Empty input returns early, which keeps the do-while from touching a missing first
            // character.
            switch (i % 5) {
                case 0:
                    mask = 25;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 59;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 42;
                    break;
            }
            chars[i] = (char) (mask ^ chars[i]);
            i++;
        } while (length > i);
        // Interning makes equal results share a single String instance.
        return new String(chars).intern();
    }

    int getLoadState() {
       return client.getLoadState();
    }


    /**
     * Created per view by field initialization, which finishes before the constructor body
     * registers it.
     */
    private PaymentWebViewClient client = new PaymentWebViewClient(this, this);

    void setStatusCode(int code) {
        client.setStatusCode(code);
    }

    void setUrlStatus(String url, int code) {
        client.setUrlStatus(url, code);
    }

    static boolean isPaymentUrl(String url) {

        // A null URL gives false; a match on either prefix gives true.
        return
                url != null && (
                url.startsWith(urlPrefixes[0])
                        || url.startsWith(urlPrefixes[1])
        ) ;
    }

    public PaymentWebView(Context context) {
        super(context);
        // The call goes to super because this class's own setWebViewClient would store the client
        // inside itself rather than install it.
        super.setWebViewClient(client);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    public WebViewClient getWebViewClient() {
        return client.getWebViewClient();
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The given client is kept by the internal client, which stays installed with the
        // platform.
        this.client.setWebViewClient(client);
    }

    @Override
    public void loadUrl(String url) {

        // The client hears of a matching URL before loading starts; other URLs load with no
        // notice.
        if(PaymentWebView.isPaymentUrl(url))
            client.notifyPaymentUrl(url);

        super.loadUrl(url);
    }
}
