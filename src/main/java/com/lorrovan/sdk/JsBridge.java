/*
 * Receives calls from the script in toast and modal pages and posts each one to the core's
 * main-thread handler. There it runs the matching presenter or core action. redirect tells the
 * presenter and opens the catalog at the slug. updateCloseButton decodes the page's JSON and
 * passes the map to the toast activity; malformed JSON is only logged.
 */
package com.lorrovan.sdk;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

/**
 * The "Android" object that toast and modal pages call. Pages call from the script thread, so
 * each call is handed to the main thread.
 */
class JsBridge {

    private void onMain(Runnable task) {
        // The handler is bound to the main looper, so the task runs there after the script call
        // has returned.
        SdkCore.getInstance().handler.post(task);
    }

    @JavascriptInterface
    public void close() {
        onMain(new Runnable() {
            public void run() {
                SdkCore.getInstance().toastPresenter.closeFromScript();
            }
        });
    }

    @JavascriptInterface
    public void redirect(final String slug) {
        onMain(new Runnable() {
            public void run() {
                SdkCore.getInstance().toastPresenter.redirectToCatalog(slug);
                // This passes fromNotification true and fromModal false. show does nothing while a
                // catalog is open or no activity is resumed.
                SdkCore.getInstance().show(slug, true, false);
            }
        });
    }

    @JavascriptInterface
    public void dismiss() {
        onMain(new Runnable() {
            public void run() {
                SdkCore.getInstance().toastPresenter.dismissCurrent();
            }
        });
    }

    @JavascriptInterface
    public void report() {
        onMain(new Runnable() {
            public void run() {
                SdkCore.getInstance().toastPresenter.reportCurrent();
            }
        });
    }

    @JavascriptInterface
    public void updateCloseButton(final String displayData) {
        onMain(new Runnable() {
            public void run() {
                try {
                    ((ToastActivity) SdkCore.getInstance().toastPresenter.context).updateCloseButton(JsonEncoder.decodeMap(displayData));
                } catch (JSONException e) {
                    Logger.logError("Lorrovan", "Bad close button data: " + e.getMessage());
                }
            }
        });
    }
}
