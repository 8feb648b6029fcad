package com.lorrovan.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;

/**
 * The catalog: the server's catalog page in a WebView. The page calls the "Android" object to
 * close, redeem a digital item, ask for a login or open the in-app purchase page. The back button
 * closes it, as any activity.
 */
class SdkBaseActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new CatalogBridge(), "Android");
        setContentView(webView);
        String slug = getIntent().getStringExtra("slug");
        webView.loadUrl(SdkCore.getInstance().catalogUrl(slug == null ? "" : slug));
        SdkCore.getInstance().catalogShown(this);
    }

    @Override
    protected void onDestroy() {
        SdkCore.getInstance().catalogShown(null);
        super.onDestroy();
    }

    /**
     * Pages call from the script thread, so each call is handed to the main thread.
     */
    class CatalogBridge {

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void redeem(final String item) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        SdkCore.getInstance().redeem(JsonEncoder.decodeMap(item));
                    } catch (JSONException e) {
                        Logger.logError("Lorrovan", "Bad item: " + e.getMessage());
                    }
                }
            });
        }

        @JavascriptInterface
        public void login() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SdkCore.getInstance().requestLogin();
                }
            });
        }

        @JavascriptInterface
        public void purchasePage() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SdkCore.getInstance().showPurchasePage();
                }
            });
        }
    }
}
