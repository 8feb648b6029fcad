/*
 * Shows a toast on a transparent, full-screen activity. onCreate registers itself on the shared
 * ToastPresenter and resets its flags. It also publishes computed presentation values into the
 * presenter's toastData map, loads the HTML from the intent's toastString extra into a
 * JavaScript-enabled WebView, and overlays a scaled close button in the top end corner. The close
 * button and the back key both record a close method on the presenter, post its dismissTask to its
 * mainHandler and then tear the view down through destroyToast. updateCloseButton lets later
 * display data move, re-skin or hide that button. SdkCore.modalOpen is set in onCreate and cleared
 * in onDestroy.
 */
package com.lorrovan.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Map;

/**
 *
 * Activity for displaying toast messages.
 *
 * Shows the toast content in a WebView on a transparent window,
 * together with a close button.
 *
 */
class ToastActivity extends Activity {

    /**
     * Holds the toast HTML; created in onCreate and destroyed in destroyToast.
     */
    private WebView webView;
    /**
     * Transparent container for the WebView and the close button; destroyToast sets it to null.
     */
    private FrameLayout rootLayout;

    private ImageView closeButton;
    /**
     * One params object is built in onCreate and changed again by updateCloseButton, so margins
     * set there replace the ones computed at creation.
     */
    private FrameLayout.LayoutParams closeButtonParams;

    /**
     * Kept so destroyToast can switch JavaScript off on the same settings object.
     */
    private WebSettings webSettings;


    /**
     * Calls the clean up of the WebView and closes the view.
     */
    void destroyToast() {
        // Script execution is turned off before the page is stopped and the view is detached.
        webSettings.setJavaScriptEnabled(false);
        webView.stopLoading();
        webView.invalidate();
        webView.removeAllViews();
        rootLayout.removeAllViews();
        rootLayout.invalidate();
        // destroy runs only after the WebView has been emptied and removed from rootLayout.
        webView.destroy();
        // With rootLayout now null, destroyToast is meant to run once per activity; a second call
        // would fail at rootLayout.removeAllViews.
        rootLayout = null;
        // Undoes the reference onCreate put on the presenter.
        SdkCore.getInstance().toastPresenter.context = null;
        // finish ends the activity, and onDestroy then clears SdkCore.modalOpen.
        finish();
        System.gc();
    }

    /**
     *
     * Updates the state of the closeButton underlying ImageView.
     *
     * @param displayData is a Map<String, Object> containing all the presentation data
     */
    void updateCloseButton(Map<String, Object> displayData) {
        // Calculate the offset margins for the asset
        // This data will be available at the presentation parameters
        int xPositionPixels;
        // The x and y values are multiplied by DisplayScaler.scaleFactor and truncated; for
        // example, x = 10 with factor 2.5 gives a 25 px margin.
        int yPositionPixels;

        // Both keys must be present; if only one of x or y is given, the position, image and click
        // handler stay as they were.
        if (displayData.containsKey("x") && displayData.containsKey("y")) {
            // The cast to Number accepts Integer, Long or Double entries; any other type throws
            // ClassCastException.
            Number xPos = (Number) displayData.get("x");
            Number yPos = (Number) displayData.get("y");
            int xPosPoints = xPos.intValue();
            int yPosPoints = yPos.intValue();
            xPositionPixels = (int) (xPosPoints * DisplayScaler.scaleFactor());
            yPositionPixels = (int) (yPosPoints * DisplayScaler.scaleFactor());

            // x becomes a right margin and y a top margin because the button's gravity is TOP |
            // END, so both offsets count from the top end corner.
            closeButtonParams.rightMargin = xPositionPixels;
            closeButtonParams.topMargin = yPositionPixels;

            // Set the drawing as the image of the image view
            AssetCatalog.AssetEntry assetEntry = SdkCore.getInstance().assetCatalog.getAsset("catalog_close_button");
            if (assetEntry != null) {
                // The stored asset is Base64 text that is decoded to bytes and then to a Bitmap;
                // if the asset is missing, the current image is kept.
                byte[] imageData = Base64.decode(assetEntry.getData(), Base64.DEFAULT);
                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                this.closeButton.setImageBitmap(decodedImage);
            }

            // Reapplying the params makes the new margins take effect on the view that is already
            // attached.
            this.closeButton.setLayoutParams(closeButtonParams);
            this.closeButton.setVisibility(View.VISIBLE);
            // Replaces the listener set in onCreate with one that behaves the same way.
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close method is set before dismissTask is posted, so it is already in
                    // place whenever that task runs.
                    SdkCore.getInstance().toastPresenter.closeMethod = ToastPresenter.ClosedMethod.TOAST_CLOSED_METHOD_USER_CLOSE_BUTTON;
                    SdkCore.getInstance().toastPresenter.mainHandler.post(SdkCore.getInstance().toastPresenter.dismissTask);
                    destroyToast();
                }
            });
        }
        // If presentation parameters do not contain the (x, y) position tuple, we ignore it

        if (displayData.containsKey("enabled")) {
            // If "enabled" is absent, visibility stays as set above; a non-Boolean value throws
            // ClassCastException, and null fails on unboxing.
            boolean isEnabled = (boolean) displayData.get("enabled");
            // INVISIBLE hides the button but keeps its space in the layout.
            if (isEnabled)
                this.closeButton.setVisibility(View.VISIBLE);
            else
                this.closeButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Overriden method for capturing hardware back button events.
     */
    @Override
    public void onBackPressed() {
        // The back key closes the toast like the close button but records the hardware-back
        // method; super.onBackPressed is not called, because finish happens inside destroyToast.
        SdkCore.getInstance().toastPresenter.closeMethod = ToastPresenter.ClosedMethod.TOAST_CLOSED_METHOD_HARDWARE_BACK_BUTTON;
        SdkCore.getInstance().toastPresenter.mainHandler.post(SdkCore.getInstance().toastPresenter.dismissTask);
        destroyToast();
    }

    /**
     * Overriden method for creating the activity and actions that are executed
     * during the life cycle of the activity.
     *
     * @param savedInstanceState might have a preexisting Bundle disposition for
     *                           actions that have been saved before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter holds this activity until destroyToast clears the reference.
        SdkCore.getInstance().toastPresenter.context = this;
        // Stays true until onDestroy.
        SdkCore.getInstance().modalOpen = true;

        // Must come before setContentView, which is called a few lines below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout = new FrameLayout(this);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        this.setContentView(rootLayout, layoutParams);

        // Set the flags for the created activity
        SdkCore.getInstance().toastPresenter.dismissRequested = false;
        // Per-presentation counters are zeroed here; shownAt gets its real timestamp as the last
        // step of onCreate.
        SdkCore.getInstance().toastPresenter.timeToClick = 0;
        SdkCore.getInstance().toastPresenter.shownAt = 0;
        SdkCore.getInstance().toastPresenter.active = true;
        SdkCore.getInstance().toastPresenter.isModal = true;

        // The button is 30 units square, and adding 0.5 before the int cast rounds to the nearest
        // pixel; for example, factor 2.75 gives 82.5 + 0.5 = 83.
        int closeButtonWidth = (int) (30.0f * DisplayScaler.scaleFactor() + 0.5f);
        int closeButtonHeight = (int) (DisplayScaler.scaleFactor() * 30.0f + 0.5f);
        // END follows the layout direction, so the button sits at the top right in left-to-right
        // layouts.
        int closeButtonGravity = Gravity.TOP | Gravity.END;

        closeButtonParams = new FrameLayout.LayoutParams(closeButtonWidth, closeButtonHeight, closeButtonGravity);

        Window window = this.getWindow();

        // A fresh LayoutParams replaces the window attributes with a transparent pixel format at
        // full width and height, and the next step also makes the window background transparent.
        WindowManager.LayoutParams windowLayoutParams = new WindowManager.LayoutParams();
        windowLayoutParams.format = PixelFormat.TRANSPARENT;
        windowLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(windowLayoutParams);

        window.setBackgroundDrawableResource(android.R.color.transparent);

        this.webView = new WebView(this);
        // Restores WebView state that onSaveInstanceState wrote before a recreation; an empty
        // bundle is skipped.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
            this.webView.restoreState(savedInstanceState);
        }

        Intent intent = this.getIntent();
        String data = null;
        // data stays null unless the launching intent carries a toastString extra.
        if (intent != null) {
            if (intent.getExtras().containsKey("toastString")) {
                data = intent.getExtras().getString("toastString");
            }
        }

        // Read the presentation values once, so the same information is always provided
        int width = SdkCore.getInstance().toastPresenter.defaultWidth();
        int height = SdkCore.getInstance().toastPresenter.defaultHeight();
        int positionValue = SdkCore.getInstance().toastPresenter.getDisplayPosition();
        int animationOutValue = SdkCore.getInstance().toastPresenter.animationOutType();
        int animationInValue = SdkCore.getInstance().toastPresenter.animationInType();
        // Only the values returned by DisplayScaler.scale are published in toastData under width
        // and height.
        int width_points = DisplayScaler.scale(width);
        int height_points = DisplayScaler.scale(height);

        // Get the scaling type
        int scaling = SdkCore.getInstance().toastPresenter.getScalingType();

        int presentationDelay = SdkCore.getInstance().toastPresenter.config.presentationDelay();
        String rgbBackground = SdkCore.getInstance().toastPresenter.config.backgroundColor();
        SdkCore.getInstance().toastPresenter.modalClosed = false;
        // toastData must already hold dType as an Integer; the cast unboxes it, so a missing entry
        // throws.
        int displayType = (int) SdkCore.getInstance().toastPresenter.toastData.get("dType");
        int gravity = SdkCore.getInstance().toastPresenter.gravity(positionValue);

        // Each value goes into the presenter's shared toastData map. Position and animations
        // appear both as a name (position, animationIn, animationOut) and as a raw code
        // (positionCode, animationInCode, animationOutCode), and dType is added in named form as
        // dType_s.
        SdkCore.getInstance().toastPresenter.toastData.put("width", width_points);
        SdkCore.getInstance().toastPresenter.toastData.put("height", height_points);
        SdkCore.getInstance().toastPresenter.toastData.put("position", SdkCore.getInstance().toastPresenter.positionName(positionValue));
        SdkCore.getInstance().toastPresenter.toastData.put("animationIn", SdkCore.getInstance().toastPresenter.animationName(animationInValue));
        SdkCore.getInstance().toastPresenter.toastData.put("animationOut", SdkCore.getInstance().toastPresenter.animationName(animationOutValue));
        SdkCore.getInstance().toastPresenter.toastData.put("dType_s", SdkCore.getInstance().toastPresenter.displayTypeName(displayType));
        SdkCore.getInstance().toastPresenter.toastData.put("scaling", scaling);
        SdkCore.getInstance().toastPresenter.toastData.put("slug", "");
        SdkCore.getInstance().toastPresenter.toastData.put("presentationDelay", presentationDelay);
        SdkCore.getInstance().toastPresenter.toastData.put("rgbBackground", rgbBackground);
        // modalClosed was set to false just above, so false is always published here.
        SdkCore.getInstance().toastPresenter.toastData.put("modalClosed", SdkCore.getInstance().toastPresenter.modalClosed);
        SdkCore.getInstance().toastPresenter.toastData.put("positionCode", positionValue);
        SdkCore.getInstance().toastPresenter.toastData.put("animationOutCode", animationOutValue);
        SdkCore.getInstance().toastPresenter.toastData.put("animationInCode", animationInValue);
        SdkCore.getInstance().toastPresenter.toastData.put("scalingCode", scaling);
        SdkCore.getInstance().toastPresenter.toastData.put("gravity", gravity);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(contentParams);
        rootLayout.addView(webView);

        // An alpha of 1 out of 255 leaves the WebView background nearly, but not exactly,
        // transparent.
        int transparentColor = Color.argb(1, 0xFF, 0xFF, 0xFF);
        webView.setBackgroundColor(transparentColor);

        webSettings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the toast HTML, and the JsBridge object is
        // exposed to its scripts under the name Android.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.addJavascriptInterface(new JsBridge(), "Android");
        // A null encoding means the string is not treated as Base64; the charset comes from the
        // MIME type string.
        webView.loadData(data, "text/html; charset=UTF-8", null);

        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // Links leave the toast and open in the external viewer
                                         if (url != null) {
                                             try {
                                                 // Each URL, including links clicked in the toast, is
                                                 // handed to an ACTION_VIEW intent.
                                                 Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                 ToastActivity.this.startActivity(viewIntent);
                                             } catch (ActivityNotFoundException e) {
                                                 // If no app handles the URL, the error is only
                                                 // logged and the toast stays open.
                                                 Logger.logError("ToastActivity", "No activity found for link");
                                             }
                                         }
                                         // Returning true for every URL, null included, keeps the
                                         // WebView on the loaded toast content.
                                         return true;
                                     }
                                 }
        );

        // Start the creation of the 'Exit' button
        closeButton = new ImageView(SdkCore.getInstance().getAppContext());

        // Set the background of the close button image
        AssetCatalog.AssetEntry assetEntry = SdkCore.getInstance().assetCatalog.getAsset("catalog_close_button");
        // Same decoding as in updateCloseButton; without the asset, the ImageView has no image.
        if (assetEntry != null) {
            byte[] imageData = Base64.decode(assetEntry.getData(), Base64.DEFAULT);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            this.closeButton.setImageBitmap(decodedImage);
        }

        // Calculate the offset margins for the asset
        // This data will be available at the presentation parameters
        int xPositionPoints = 0;
        int yPositionPoints = 0;
        int xPositionPixels;
        int yPositionPixels;

        // These keys are xPos and yPos, unlike the x and y keys that updateCloseButton reads; each
        // defaults to 0 when absent, and the cast requires an Integer.
        if (SdkCore.getInstance().presentationParams.containsKey("xPos")) {
            xPositionPoints = (int) SdkCore.getInstance().presentationParams.get("xPos");
        }

        if (SdkCore.getInstance().presentationParams.containsKey("yPos")) {
            yPositionPoints = (int) SdkCore.getInstance().presentationParams.get("yPos");
        }

        if (SdkCore.getInstance().presentationParams.containsKey("enabled")) {
        }

        // For example, xPos = 8 at factor 3.0 gives a 24 px right margin.
        xPositionPixels = (int) (xPositionPoints * DisplayScaler.scaleFactor());
        yPositionPixels = (int) (yPositionPoints * DisplayScaler.scaleFactor());

        // These are the same size and gravity the params were built with; only the margins are
        // new.
        closeButtonParams.width = closeButtonWidth;
        closeButtonParams.height = closeButtonHeight;
        closeButtonParams.gravity = closeButtonGravity;
        closeButtonParams.rightMargin = xPositionPixels;
        closeButtonParams.topMargin = yPositionPixels;

        // Added after the WebView, so the FrameLayout draws the button on top of the content.
        rootLayout.addView(closeButton);
        closeButton.setLayoutParams(closeButtonParams);
        closeButton.setVisibility(View.VISIBLE);
        // Same close sequence as in updateCloseButton: record the user-button method, post
        // dismissTask, then destroyToast.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SdkCore.getInstance().toastPresenter.closeMethod = ToastPresenter.ClosedMethod.TOAST_CLOSED_METHOD_USER_CLOSE_BUTTON;
                SdkCore.getInstance().toastPresenter.mainHandler.post(SdkCore.getInstance().toastPresenter.dismissTask);
                destroyToast();
            }
        });

        // Presentation started at this point
        SdkCore.getInstance().toastPresenter.shownAt = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        // Cleared whenever the activity is destroyed, including on a configuration change before
        // onCreate sets it again.
        SdkCore.getInstance().modalOpen = false;
        super.onDestroy();
    }

    /**
     * Overriden method for saving the WebView state.
     * @param outState is a Bundle with the current Activity's state.
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView state saved here is what onCreate passes to restoreState.
        this.webView.saveState(outState);
    }
}
