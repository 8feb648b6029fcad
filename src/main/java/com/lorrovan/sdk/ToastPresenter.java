/*
 * Runs a queue of HTML entries, each shown either as a toast in a WebView inside an overlay window
 * or as a modal by starting LorrovanModal; dType 0 is a modal, 1 a toast and 2 an entry that is
 * never shown. enqueue and enqueueAll append entries. showNext, always through the main-thread
 * handler, picks the first entry whose kind is ready, records its queue position in toastData and
 * hands it to presentToast or launchModal. A toast then moves through EntryTask and ExpireTask to
 * finish or DismissTask, which report the close through reportDismissal, tear down the window,
 * drop the entry by index and schedule showNext again after the config resume delay. suspend and
 * resume take the window down and rebuild it as the app leaves and regains the foreground,
 * carrying unused display time over, with the handler, toastData, the active flag and the single
 * task instances shared by all of these paths.
 */
package com.lorrovan.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shows queued HTML toasts in an overlay window and modals in a LorrovanModal activity, one at a
 * time, on the main thread, and reports how each was closed.
 */
@SuppressWarnings("ALL")
class ToastPresenter {

    /**
     * Close reasons. Each close path shown here sets closeMethod before finish or DismissTask
     * reads it through closeMethodName into the dismissal event.
     */
    enum ClosedMethod {

        TOAST_CLOSED_METHOD_NONE,
        TOAST_CLOSED_METHOD_UNKNOWN,
        TOAST_CLOSED_METHOD_USER_SWIPE,
        TOAST_CLOSED_METHOD_USER_CLOSE_BUTTON,
        TOAST_CLOSED_METHOD_USER_TAP_BACKGROUND,
        TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG,
        TOAST_CLOSED_METHOD_DEV_REDEMPTION,
        TOAST_CLOSED_METHOD_NATURAL_TIMEOUT,
        TOAST_CLOSED_METHOD_FROM_JS,
        TOAST_CLOSED_METHOD_HARDWARE_BACK_BUTTON
    }

    /**
     * Display phases written by most display methods. Within this class only suspend reads the
     * value, and it does nothing once it is DISMISSING, so an entry that is closing is not marked
     * for re-showing.
     */
    enum DisplayState {

        NONE,
        QUEUED,
        SHOWING,
        HIDDEN,
        DISMISSING
    }

    /**
     * Maps the current close method to the name sent in the dismissal event. Any constant without
     * a case yields INVALID.
     */
    String closeMethodName() {

        // Every ClosedMethod constant has a case below, so INVALID is returned only if a constant
        // is added without one.
        String method = "INVALID";

        switch (closeMethod) {
            case TOAST_CLOSED_METHOD_DEV_REDEMPTION:
                method = "DEV_REDEMPTION";
                break;
            case TOAST_CLOSED_METHOD_FROM_JS:
                method = "FROM_JS";
                break;
            case TOAST_CLOSED_METHOD_NATURAL_TIMEOUT:
                method = "NATURAL_TIMEOUT";
                break;
            case TOAST_CLOSED_METHOD_NONE:
                method = "NONE";
                break;
            case TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG:
                method = "REDIRECT_TO_CATALOG";
                break;
            case TOAST_CLOSED_METHOD_UNKNOWN:
                method = "UNKNOWN";
                break;
            case TOAST_CLOSED_METHOD_USER_CLOSE_BUTTON:
                method = "USER_CLOSE_BUTTON";
                break;
            case TOAST_CLOSED_METHOD_USER_SWIPE:
                method = "USER_SWIPE";
                break;
            case TOAST_CLOSED_METHOD_USER_TAP_BACKGROUND:
                method = "USER_TAP_BACKGROUND";
                break;
            case TOAST_CLOSED_METHOD_HARDWARE_BACK_BUTTON:
                method = "HARDWARE_BACK_BUTTON";
                break;
        }

        return method;
    }

    /**
     * Names a reward type code for the event's type field. Codes 0 to 5 map to the names below,
     * and any other value, negative ones included, gives INVALID. enqueueAll stores the result
     * under name.
     */
    String rewardTypeName(int rewardType) {

        String name = "INVALID";
        switch (rewardType) {
            case 0: {
                name = "IAP_REWARD";
                break;
            }
            case 1: {
                name = "CUSTOM_REWARD";
                break;
            }
            case 2: {
                name = "ANNOUNCEMENT";
                break;
            }
            case 3: {
                name = "SHOW_BADGE";
                break;
            }
            case 4: {
                name = "ACTIVITY_COMPLETE";
                break;
            }
            case 5: {
                name = "VIP";
                break;
            }
        }

        return name;
    }

    /**
     * Ends the current entry because a link to the catalog was followed, with slug naming the
     * target. The dismissal goes to SdkCore at once, using dType and sourceId from currentData,
     * which must still hold the entry that showNext handed out. currentData is null afterwards.
     * The view is torn down only while active, by posting dismissTask, which reports
     * REDIRECT_TO_CATALOG together with the slug.
     */
    void redirectToCatalog(String slug) {

        state = DisplayState.DISMISSING;

        SdkCore.getInstance().sendDismissal(slug, false, true, (Integer) currentData.get("dType"), (String) currentData.get("sourceId"));
        currentData = null;

        if (active) {

            if (container != null) {

                if (isModal == false) {

                    // The slug goes into toastData before DismissTask runs, because
                    // reportDismissal copies it into the event's slug field. presentToast had set
                    // it to an empty string.
                    toastData.put("slug", slug);
                    closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG;
                    mainHandler.post(dismissTask);
                }
            }
            // When isModal is true, context must be a LorrovanModal or the cast throws
            // ClassCastException. The dismiss task is posted before the activity is asked to
            // close.
            if (isModal) {

                toastData.put("slug", slug);
                closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG;
                mainHandler.post(dismissTask);
                ((LorrovanModal) context).destroyToast();
            }
        }
    }

    /**
     * Appends one entry as a plain map whose short keys are read back by showNext, the tasks and
     * reportDismissal. The config is refreshed from SdkCore on every call, so later displays use
     * the newest settings. Code 0 then resumes the modal loader and 1 the toast loader. Any other
     * code only adds the entry.
     */
    void enqueue(String htmlData, int duration, int displayType, int rewardType, String name, String sourceId) {

        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("data", htmlData);
        entry.put("duration", duration);
        entry.put("dType", displayType);
        entry.put("rType", rewardType);
        entry.put("name", name);
        entry.put("sourceId", sourceId);

        queue.add(entry);

        config = SdkCore.getInstance().toastConfig;
        if (displayType == 0) {
            SdkCore.getInstance().toastQueue.resumeModalQueue();
        } else if (displayType == 1) {
            SdkCore.getInstance().toastQueue.resumeToastQueue();
        }
    }

    /**
     * Tasks and deferred steps are all posted here, so they run one after another on the UI
     * thread. removeCallbacks on this handler cancels the ones still pending.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    long lastUpdate = 0;
    /**
     * Readiness of the toast and modal loaders. showNext presents an entry of a kind only while
     * its flag is true, and otherwise resumes that kind's queue. Both flags are cleared when the
     * queue empties after a close.
     */
    boolean toastReady = false;
    boolean modalReady = false;
    /**
     * True from the moment showNext picks an entry until finish or DismissTask tears it down.
     * While it is set, showNext picks nothing new. suspend leaves it set, so a suspended entry
     * keeps its turn.
     */
    boolean active = false;
    /**
     * Selects the modal branch of the close paths, where context is cast to LorrovanModal. The
     * teardown paths reset it to false.
     */
    boolean isModal = false;

    /**
     * Replaced by SdkCore's toastConfig on every enqueue. It supplies the defaults for size,
     * position, animations, durations, delays and background.
     */
    ToastConfig config = new ToastConfig();

    Context context;

    WebView webView;
    FrameLayout container;

    DisplayState state;
    boolean dismissRequested;
    boolean modalClosed;
    /**
     * Set by suspend when it takes down a live entry, and cleared by resume, which rebuilds the
     * window only while it is set.
     */
    boolean pendingShow = false;

    /**
     * Milliseconds from shownAt to the close, as computed by DismissTask. presentToast resets it
     * to 0, and finish reports whatever value it holds.
     */
    int timeToClick;

    long dismissedAt;
    /**
     * Clock time at which the entry became visible, set by ShowTask, EntryTask and the end of the
     * entry animation. DismissTask measures time to click from it, and suspend adds up visible
     * time from it.
     */
    long shownAt;

    /**
     * Close path used by redirectToCatalog and dismissCurrent. It does its work directly on the
     * handler, whereas finish posts a second step. It reports the close and destroys the WebView
     * and window. It then drops the entry at its stored queue index and either schedules the next
     * entry after the config resume delay or, when the queue is empty, clears the ready flags and
     * views.
     */
    class DismissTask implements Runnable {

        public void run() {

            state = DisplayState.DISMISSING;
            // Cancels any pending entry, expiry or repeat dismissal so the entry is not closed
            // twice.
            mainHandler.removeCallbacks(dismissTask);
            mainHandler.removeCallbacks(expireTask);
            mainHandler.removeCallbacks(entryTask);

            dismissRequested = true;
            int duration = (Integer) toastData.get("duration");

            dismissedAt = System.currentTimeMillis();
            // Example: an entry shown at 10000 and closed at 13500 gives 3500 ms. For a toast with
            // duration 3000 the cap below lowers this to 3000, while a modal (dType 0) keeps the
            // measured value.
            timeToClick = (int) (dismissedAt - shownAt);
            if (timeToClick > duration && (Integer) toastData.get("dType") != 0) {
                timeToClick = duration;
            }

            toastData.put("timeToClickMs", timeToClick);
            toastData.put("closeMethod", closeMethodName());
            reportDismissal(toastData);

            // The WebView's children and the container's views are removed before destroy,
            // detaching the page from the container that is then pulled from the window.
            if (webView != null) {

                ViewGroup parent = (ViewGroup) webView.getParent();
                webView.removeAllViews();
                if (parent != null) {
                    parent.removeAllViews();
                    parent.invalidate();
                }
                webView.destroy();
            }
            try {

                // removeView throws when the container is null or not attached to the window, as
                // after suspend. The exception is swallowed so the rest of the close still runs.
                windowManager.removeView(container);

            } catch (Exception e) {

                //might have been removed
            }
            elapsedMillis = 0;
            active = false;
            isModal = false;
            state = DisplayState.DISMISSING;

            // queueIndex is unboxed into an int, so List.remove(int) removes by position. Passing
            // the Integer itself would select remove(Object) and search for an equal map instead.
            // Example: queueIndex 2 removes the third entry.
            int queueIndex = (Integer) toastData.get("queueIndex");
            queue.remove(queueIndex);
            clearCurrent();

            // The next entry is started after resumeDelay through showNext, which checks
            // foreground and readiness again.
            if (queue.size() > 0) {

                Runnable launch = new Runnable() {

                    public void run() {

                        showNext();
                    }
                };

                mainHandler.postDelayed(launch, config.resumeDelay());

            } else {

                // With nothing queued, both loaders are marked not ready, so a later showNext
                // resumes them before showing anything.
                toastReady = false;
                modalReady = false;
                container = null;
                webView = null;

                // This only asks the runtime to collect garbage, and the runtime may ignore the
                // request.
                System.gc();
            }
        }
    }

    /**
     * Runs when a toast's display time is up, after cancelling pending expiry and dismissal posts.
     * With no exit animation the container is hidden and closed at once. A toast (dType 1) plays
     * its stored exit animation, whose end listener from presentToast or resume calls finish. Any
     * other entry with live views is closed straight away.
     */
    class ExpireTask implements Runnable {

        public void run() {

            mainHandler.removeCallbacks(expireTask);
            mainHandler.removeCallbacks(dismissTask);

            int animation = (Integer) toastData.get("animationOutCode");
            Animation exitAnim = exitAnimation(animation);

            // An identity comparison: exitAnimation returns the shared noAnimation object for 0
            // and for every code without an exit animation.
            if (exitAnim == noAnimation) {

                container.setVisibility(View.INVISIBLE);
                closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_NATURAL_TIMEOUT;
                finish();

            } else if (container != null && webView != null && (Integer) toastData.get("dType") == 1) {

                Animation exit = (Animation) toastData.get("exitAnimation");
                webView.startAnimation(exit);

            } else if (container != null && webView != null) {

                closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_NATURAL_TIMEOUT;
                finish();
            }
        }
    }

    /**
     * Final step of resume. It makes the rebuilt window visible with no entry animation and, for a
     * toast, schedules expiry after remainingDuration rather than the full duration. If the app
     * left the foreground in the meantime, it suspends again.
     */
    class ShowTask implements Runnable {

        public void run() {

            if (webView != null && container != null) {

                if (SdkCore.getInstance().foreground) {

                    container.setVisibility(View.VISIBLE);
                    shownAt = System.currentTimeMillis();

                    if ((Integer) toastData.get("dType") == 1) {
                        int duration = (Integer) toastData.get("remainingDuration");

                        mainHandler.postDelayed(expireTask, duration);
                    }
                } else {

                    suspend();
                }
            }
        }
    }

    /**
     * Posted 1000 ms after the page loads in presentToast. It plays the entry animation and shows
     * the container only while the app is in the foreground and toast loading is ready. Otherwise
     * it suspends, so that resume can rebuild the toast later. The end of the entry animation
     * starts the expiry timer.
     */
    class EntryTask implements Runnable {

        public void run() {

            if (webView != null && container != null) {

                if (SdkCore.getInstance().foreground && toastReady) {
                    Animation anim = (Animation) toastData.get("entryAnimation");
                    webView.startAnimation(anim);
                    container.setVisibility(View.VISIBLE);
                    shownAt = System.currentTimeMillis();
                } else {
                    suspend();
                }
            }
        }
    }

    /**
     * Pending entries in arrival order, with index 0 the oldest. An entry stays in the list while
     * it is shown, and is removed by position, using its queueIndex, only when it is closed.
     */
    ArrayList<Map<String, Object>> queue = new ArrayList<Map<String, Object>>();

    /**
     * The entry handed out by showNext, used for dismissal sends and reportCurrent.
     * redirectToCatalog and dismissCurrent set it to null after sending.
     */
    Map<String, ?> currentData = new HashMap<String, Object>();
    /**
     * The entry being shown, shared by all tasks. presentToast adds derived keys to it (scaled
     * size, readable names, codes, animations), which resume and reportDismissal read back.
     * clearCurrent nulls it after each close.
     */
    Map<String, Object> toastData;
    ClosedMethod closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_NONE;

    /**
     * Returns the entry's scaling type, or 0 when the key is absent. These getters read toastData,
     * so it must be set, and a key that is present must hold an Integer or the cast fails.
     */
    int getScalingType() {

        int scalingType = 0;

        if (toastData.containsKey("scaling_type")) {
            scalingType = (Integer) toastData.get("scaling_type");
        }

        return scalingType;
    }

    /**
     * Returns the entry's own display position when it has one, else the config default. The
     * animation and size getters below follow the same override pattern.
     */
    int getDisplayPosition() {

        int displayPosition = config.defaultDisplayPosition();

        if (toastData.containsKey("toast_display_position")) {
            displayPosition = (Integer) toastData.get("toast_display_position");
        }

        return displayPosition;
    }

    int animationInType() {

        int animationInType = config.defaultAnimationIn();

        if (toastData.containsKey("toast_animation_in")) {
            animationInType = (Integer) toastData.get("toast_animation_in");
        }

        return animationInType;
    }

    int animationOutType() {

        int animationOutType = config.defaultAnimationOut();

        if (toastData.containsKey("toast_animation_out")) {
            animationOutType = (Integer) toastData.get("toast_animation_out");
        }

        return animationOutType;
    }

    int defaultWidth() {

        int width = config.defaultWidth();

        if (toastData.containsKey("toast_default_width")) {
            width = (Integer) toastData.get("toast_default_width");
        }

        return width;
    }

    int defaultHeight() {

        int height = config.defaultHeight();

        if (toastData.containsKey("toast_default_height")) {
            height = (Integer) toastData.get("toast_default_height");
        }

        return height;
    }

    /**
     * Drops the reference to the shown entry and its accumulated visible time. The close paths
     * call it after removing the entry from the queue.
     */
    void clearCurrent() {

        toastData = null;
        elapsedMillis = 0;
    }

    /**
     * Fetched again in presentToast and resume. finish clears it when the queue empties.
     */
    WindowManager windowManager = null;
    /**
     * One object reused for every window, so each build sets every field the window needs.
     */
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    /**
     * Single task instances, so removeCallbacks with the same object cancels any pending post of
     * that task.
     */
    DismissTask dismissTask = new DismissTask();
    ExpireTask expireTask = new ExpireTask();
    EntryTask entryTask = new EntryTask();
    ShowTask showTask = new ShowTask();

    /**
     * Maps a position code to window gravity, using the same numbering as positionName. 0 and 2
     * give TOP, 1 TOP|START, 3 TOP|END, 4 to 6 the bottom row and 7 to 9 the vertical centre.
     * Example: 6 gives END|BOTTOM. Unknown codes fall back to TOP.
     */
    int gravity(int displayPosition) {

        int gravity = Gravity.TOP;
        switch (displayPosition) {

            case 7: {
                gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                break;
            }
            case 2:
            case 0: {
                gravity = Gravity.TOP;
                break;
            }
            case 9: {
                gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                break;
            }
            case 1: {
                gravity = Gravity.TOP | Gravity.START;
                break;
            }
            case 3: {
                gravity = Gravity.END | Gravity.TOP;
                break;
            }
            case 5: {
                gravity = Gravity.BOTTOM;
                break;
            }
            case 4: {
                gravity = Gravity.START | Gravity.BOTTOM;
                break;
            }
            case 6: {
                gravity = Gravity.END | Gravity.BOTTOM;
                break;
            }
            case 8: {
                gravity = Gravity.CENTER;
                break;
            }
            default:
                break;
        }

        return gravity;
    }

    /**
     * Same flow as redirectToCatalog, but the dismissal sent to SdkCore carries an empty slug, and
     * toastData's slug stays as presentToast set it. currentData must be set on entry and is null
     * afterwards. The close is reported as REDIRECT_TO_CATALOG.
     */
    void dismissCurrent() {

        state = DisplayState.DISMISSING;

        int dType = (Integer) currentData.get("dType");
        String sourceId = (String) currentData.get("sourceId");

        SdkCore.getInstance().sendDismissal("", false, true, dType, sourceId);
        currentData = null;

        if (active) {

            if (container != null) {

                if (isModal == false) {

                    closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG;
                    mainHandler.post(dismissTask);
                }
            }
            if (isModal) {

                closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_REDIRECT_TO_CATALOG;
                mainHandler.post(dismissTask);
                ((LorrovanModal) context).destroyToast();
            }
        }
    }

    /**
     * Close path used by timeouts, exit animations and closeFromScript. It only posts its work, so
     * the caller finishes before the entry is torn down. The posted step reports the close,
     * destroys the WebView and removes the window. It then drops the entry by its stored index and
     * starts the next entry after resumeDelay, or clears the views, ready flags and window manager
     * when the queue is empty.
     */
    void finish() {

        mainHandler.post(new Runnable() {

            public void run() {

                state = DisplayState.DISMISSING;
                mainHandler.removeCallbacks(dismissTask);
                mainHandler.removeCallbacks(expireTask);
                mainHandler.removeCallbacks(entryTask);
                // timeToClick is sent as it stands. presentToast set it to 0, and only DismissTask
                // computes it.
                toastData.put("timeToClickMs", timeToClick);
                toastData.put("closeMethod", closeMethodName());
                reportDismissal(toastData);

                // All teardown is in one try block, so a missing or already removed container
                // skips the rest of the view cleanup without stopping the queue handling that
                // follows.
                try {

                    if (webView != null) {

                        webView.stopLoading();
                        webView.invalidate();
                        webView.removeAllViews();
                        container.removeView(webView);
                        container.invalidate();
                        webView.destroy();
                    }
                    container.setVisibility(View.GONE);
                    windowManager.removeView(container);

                } catch (Exception e) {

                    //might have been removed
                }

                elapsedMillis = 0;
                active = false;
                isModal = false;
                state = DisplayState.DISMISSING;

                int queueIndex = (Integer) toastData.get("queueIndex");
                queue.remove(queueIndex);
                clearCurrent();

                if (queue.size() > 0) {

                    Runnable removeAndShow = new Runnable() {

                        public void run() {

                            showNext();
                        }
                    };

                    mainHandler.postDelayed(removeAndShow, config.resumeDelay());

                } else {

                    toastReady = false;
                    modalReady = false;
                    webView = null;
                    container = null;
                    windowManager = null;
                    System.gc();
                }
            }
        });
    }

    /**
     * Close requested by the page's script, reported as FROM_JS. finish only posts its work, so
     * isModal is still unchanged when it is checked below, and a modal is also told to destroy its
     * toast.
     */
    void closeFromScript() {

        if (active) {
            state = DisplayState.DISMISSING;
            closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_FROM_JS;
            finish();
        }

        if (isModal) {
            ((LorrovanModal) context).destroyToast();
        }
    }

    int elapsedMillis;
    int remainingDuration;

    /**
     * Rebuilds a suspended entry once the app is back, but only while pendingShow is set. It
     * reuses the size, gravity and exit animation code that presentToast stored in toastData, and
     * stores remainingDuration as the toast's time left. After the page loads, the container is
     * added invisible and ShowTask reveals it with no entry animation.
     */
    void resume() {

        mainHandler.post(new Runnable() {

            public void run() {

                if (pendingShow) {

                    state = DisplayState.SHOWING;
                    active = true;
                    pendingShow = false;
                    windowManager = (WindowManager) SdkCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

                    final String html = (String) toastData.get("data");

                    container = new FrameLayout(SdkCore.getInstance().getContext());
                    webView = new WebView(SdkCore.getInstance().getContext());

                    layoutParams.format = PixelFormat.TRANSPARENT;
                    int animationOut = (Integer) toastData.get("animationOutCode");

                    int duration = remainingDuration;
                    toastData.put("remainingDuration", duration);
                    layoutParams.width = (Integer) toastData.get("width");
                    layoutParams.height = (Integer) toastData.get("height");
                    // Modals are rebuilt full screen, ignoring the stored width and height.
                    if ((Integer) toastData.get("dType") == 0) {

                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    }
                    layoutParams.gravity = (Integer) toastData.get("gravity");
                    // An overlay window type, which Android lets an app add only with the system
                    // alert window permission. FLAG_NOT_FOCUSABLE keeps key focus with the app's
                    // own window.
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);

                    FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    webView.setLayoutParams(childParams);
                    container.addView(webView);

                    AnimationSet exitSet = new AnimationSet(true);
                    Animation outAnimation = exitAnimation(animationOut);
                    outAnimation.setDuration(config.exitDuration());
                    outAnimation.setFillAfter(true);
                    outAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_NATURAL_TIMEOUT;
                            finish();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }
                    });
                    exitSet.addAnimation(outAnimation);
                    toastData.put("exitAnimation", outAnimation);

                    webView.setBackgroundColor(Color.TRANSPARENT);
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);

                    webView.addJavascriptInterface(new JsBridge(), "Android");
                    webView.loadData(html, "text/html; charset=UTF-8", null);

                    // ConsoleMessage and its onConsoleMessage overload exist from API level 8, so
                    // newer devices get that form and older ones the three-argument form. Both
                    // discard console output.
                    if (SdkCore.getInstance().deviceInfo.sdkVersion() > 7) {

                        webView.setWebChromeClient(new WebChromeClient() {

                            @Override
                            public boolean onConsoleMessage(ConsoleMessage cm) {

                                return true;
                            }
                        });

                    } else {

                        webView.setWebChromeClient(new WebChromeClient() {

                            @Override
                            public void onConsoleMessage(String message, int lineNumber, String sourceID) {

                            }
                        });
                    }

                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView v, String url) {

                            super.onPageFinished(webView, html);

                            if (container != null && webView != null) {

                                container.setVisibility(View.INVISIBLE);
                                // The container is attached invisible, so the window exists before
                                // ShowTask makes it visible.
                                windowManager.addView(container, layoutParams);

                                mainHandler.post(showTask);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Pauses the shown entry when the app is no longer in the foreground. It keeps the entry, its
     * queue place and active, but takes down the window and WebView, and it cancels every pending
     * task so no timer fires while hidden. For a toast it records the time left for resume. Once
     * the state is DISMISSING, it does nothing.
     */
    void suspend() {

        mainHandler.post(new Runnable() {

            public void run() {

                if (state != DisplayState.DISMISSING) {

                    pendingShow = true;

                    long now = System.currentTimeMillis();
                    // elapsedMillis adds up over the suspends of one toast. shownAt is reset to 0
                    // in presentToast and here, so time not shown since is not counted.
                    if (shownAt > 0) {
                        elapsedMillis += (now - shownAt);
                        shownAt = 0;
                    }
                    if ((Integer) toastData.get("dType") == 1) {
                        // Example: a 5000 ms toast visible for 1800 ms before this call leaves
                        // remainingDuration at 3200. A second suspend 1000 ms into the resumed
                        // display raises elapsedMillis to 2800, leaving 2200.
                        remainingDuration = (Integer) toastData.get("duration") - elapsedMillis;
                    }
                    mainHandler.removeCallbacks(expireTask);
                    mainHandler.removeCallbacks(dismissTask);
                    mainHandler.removeCallbacks(entryTask);
                    mainHandler.removeCallbacks(showTask);
                    try {
                        if (container != null && webView != null) {

                            container.setVisibility(View.INVISIBLE);
                            webView.setVisibility(View.INVISIBLE);

                            ViewGroup parent = (ViewGroup) webView.getParent();

                            webView.removeAllViews();
                            // The WebView's parent is the container, the only view it is added to
                            // in this class, so this empties the container before it is removed
                            // from the window.
                            parent.removeAllViews();

                            parent.invalidate();

                            try {
                                windowManager.removeView(container);
                            } catch (Exception e) {
                            }

                            container = null;
                            webView.destroy();
                            webView = null;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Asks for the next entry only while the app is in the foreground. showNext repeats that check
     * together with readiness.
     */
    void scheduleNext() {

        if (SdkCore.getInstance().foreground) {

            mainHandler.post(new Runnable() {

                public void run() {

                    showNext();
                }
            });
        }
    }

    /**
     * Picks the next entry on the main handler, but only when the app is in the foreground and
     * ready, the queue has entries, nothing is active and no modal is open. Entries are scanned
     * from the front. A modal is taken only when modalReady and a toast only when toastReady, so
     * an entry whose kind is not ready is skipped and a later ready entry of the other kind is
     * shown.
     */
    void showNext() {

        if (SdkCore.getInstance().foreground && SdkCore.getInstance().isReady()) {

            mainHandler.post(new Runnable() {

                public void run() {

                    if (queue.size() >= 1) {

                        if (active == false && SdkCore.getInstance().modalOpen == false) {

                            if (modalReady == false && (Integer) queue.get(0).get("dType") == 0) {

                                //If the modal isn't loaded, resume the modal queue to load the first modal

                                SdkCore.getInstance().toastQueue.resumeModalQueue();

                            } else if (toastReady == false && (Integer) queue.get(0).get("dType") == 1) {

                                //If the toast isn't loaded, resume the toast queue and try again

                                SdkCore.getInstance().toastQueue.resumeToastQueue();
                            }

                            if (active == false) {

                                int pos = 0;
                                Iterator<Map<String, Object>> queueIterator = queue.iterator();

                                while (queueIterator.hasNext()) {


                                    // toastData points at each scanned entry in turn, so when none
                                    // is picked it is left on the last entry scanned.
                                    toastData = queueIterator.next();

                                    // Not-shown entries (dType 2) are dropped. Calling showNext
                                    // again posts a fresh pass, so the scan restarts from the
                                    // front on a later turn of the loop rather than inside this
                                    // one. pos needs no adjustment because this pass stops here.
                                    if ((Integer) toastData.get("dType") == 2) {

                                        active = false;
                                        state = DisplayState.NONE;

                                        queueIterator.remove();

                                        if (queue.size() > 0) {

                                            showNext();
                                        }

                                        return;

                                    } else if ((Integer) toastData.get("dType") == 0 && modalReady) {

                                        launchModal((String) toastData.get("data"), toastData);
                                        active = true;
                                        state = DisplayState.QUEUED;

                                        currentData = toastData;
                                        // queueIndex is the entry's position at the moment it is
                                        // picked. enqueue only appends, so the index stays valid
                                        // while later entries arrive, and finish and DismissTask
                                        // remove at it.
                                        toastData.put("queueIndex", pos);

                                        return;

                                    } else if ((Integer) toastData.get("dType") == 1 && toastReady) {

                                        presentToast((String) toastData.get("data"), (Integer) toastData.get("duration"), toastData);
                                        state = DisplayState.QUEUED;
                                        active = true;

                                        currentData = toastData;
                                        toastData.put("queueIndex", pos);

                                        return;
                                    }

                                    pos++;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds and shows a toast overlay for the entry in toastData, which showNext sets before
     * calling. Sizes come from the entry or the config and are scaled by DisplayScaler, and the
     * position becomes window gravity. The page loads with JavaScript enabled. When it finishes,
     * the invisible container is added to the window and EntryTask is posted 1000 ms later.
     */
    void presentToast(final String html, final int duration, Map<String, ?> toast) {

        dismissRequested = false;
        timeToClick = 0;
        shownAt = 0;
        active = true;
        state = DisplayState.QUEUED;
        windowManager = (WindowManager) SdkCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);

        container = new FrameLayout(SdkCore.getInstance().getContext());
        webView = new WebView(SdkCore.getInstance().getContext());

        layoutParams.format = PixelFormat.TRANSPARENT;

        int width = defaultWidth();
        int height = defaultHeight();
        int position = getDisplayPosition();
        int animationOut = animationOutType();
        int animationIn = animationInType();
        int scaledWidth = DisplayScaler.scale(width);
        // The scaled values are the ones the window uses and the ones that are reported.
        int scaledHeight = DisplayScaler.scale(height);
        int scaling = getScalingType();
        int presentationDelay = config.presentationDelay();
        String background = config.backgroundColor();
        modalClosed = false;
        int dType = (Integer) toastData.get("dType");
        int gravity = gravity(position);

        // Stored for reportDismissal, which copies the readable names, and for resume, which
        // reuses the numeric width, height, gravity and animation code.
        toastData.put("width", scaledWidth);
        toastData.put("height", scaledHeight);
        toastData.put("position", positionName(position));
        toastData.put("animationIn", animationName(animationIn));
        toastData.put("animationOut", animationName(animationOut));
        toastData.put("dType_s", displayTypeName(dType));
        toastData.put("scaling", scaling);
        toastData.put("slug", "");
        toastData.put("presentationDelay", presentationDelay);
        toastData.put("rgbBackground", background);
        toastData.put("modalClosed", modalClosed);
        toastData.put("positionCode", position);
        toastData.put("animationOutCode", animationOut);
        toastData.put("animationInCode", animationIn);
        toastData.put("scalingCode", scaling);
        toastData.put("gravity", gravity);

        layoutParams.width = scaledWidth;
        layoutParams.height = scaledHeight;
        layoutParams.gravity = gravity;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        webView.setLayoutParams(childParams);
        container.addView(webView);

        // The animation objects are shared fields reused by every toast, so the duration and
        // listener set here replace those of the previous toast. When both codes map to
        // noAnimation, the entry listener set below is the one kept.
        AnimationSet animationSet = new AnimationSet(true);
        Animation outAnimation = exitAnimation(animationOut);
        outAnimation.setDuration(config.exitDuration());
        // setFillAfter keeps the last exit frame applied, so the toast stays moved out or faded
        // until finish removes it.
        outAnimation.setFillAfter(true);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                closeMethod = ClosedMethod.TOAST_CLOSED_METHOD_NATURAL_TIMEOUT;
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        animationSet.addAnimation(outAnimation);
        toastData.put("exitAnimation", outAnimation);

        Animation inAnimation = entryAnimation(animationIn);
        inAnimation.setDuration(config.entryDuration());
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                // the toast is fully visible: start counting its display time
                shownAt = System.currentTimeMillis();
                // Expiry fires duration ms after the entry animation ends, so the time spent
                // entering is not counted.
                mainHandler.postDelayed(expireTask, duration);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        animationSet.addAnimation(inAnimation);
        toastData.put("entryAnimation", inAnimation);

        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Exposes the JsBridge instance to the page's scripts as the global object Android.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.loadData(html, "text/html; charset=UTF-8", null);

        if (SdkCore.getInstance().deviceInfo.sdkVersion() > 7) {

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {

                    return true;
                }
            });

        } else {

            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onConsoleMessage(String message, int lineNumber, String sourceID) {

                }
            });
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView v, String url) {

                super.onPageFinished(webView, html);

                if (container != null && webView != null) {

                    container.setVisibility(View.INVISIBLE);
                    windowManager.addView(container, layoutParams);

                    // The container is attached invisible first. EntryTask plays the entry
                    // animation 1000 ms later if the app is still in the foreground.
                    mainHandler.postDelayed(entryTask, 1000L);
                }
            }
        });
    }

    /**
     * Starts the LorrovanModal activity with the entry's HTML in the toastString extra. It does
     * nothing while SdkCore reports a modal open, and checks that flag again just before starting.
     * CLEAR_TOP with SINGLE_TOP makes an existing LorrovanModal on top of the stack receive the
     * intent instead of a new one being created.
     */
    void launchModal(String html, Map<String, ?> toast) {

        if (!SdkCore.getInstance().modalOpen) {

            Intent intent = new Intent(SdkCore.getInstance().getActivity(), LorrovanModal.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();
            bundle.putString("toastString", html);
            intent.putExtras(bundle);

            if (!SdkCore.getInstance().modalOpen) {

                SdkCore.getInstance().getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Turns raw maps into queue entries. Each map needs display_type and reward_type, while
     * notification, source_id and duration_ms are optional. An item with display type 2 is not
     * queued: it pauses both loader queues and flags a display update in SdkCore.
     */
    void enqueueAll(ArrayList<Object> toasts) {

        for (int i = 0; i < toasts.size(); ++i) {

            HashMap toast = (HashMap) toasts.get(i);

            // Both values must be present as Integers, because a missing key gives null and fails
            // on unboxing.
            int displayType = (Integer) toast.get("display_type");
            int rewardType = (Integer) toast.get("reward_type");
            String type = rewardTypeName(rewardType);

            String html = "";
            if (toast.containsKey("notification")) {
                html = (String) toast.get("notification");
            }

            // Example: with no duration_ms and a config default of 0 the duration becomes 2000. A
            // duration_ms of 4500 gives 4500, and a duration_ms of 0 again gives 2000.
            int duration = config.defaultDuration();
            if (duration == 0) {
                duration = 2000;
            }

            String sourceId = null;
            if (toast.containsKey("source_id")) {
                sourceId = (String) toast.get("source_id");
            }

            if (toast.containsKey("duration_ms")) {
                duration = (Integer) toast.get("duration_ms");
                if (duration == 0) {
                    duration = 2000;
                }
            }

            if (displayType == 2) {

                SdkCore.getInstance().toastQueue.setModalPaused(true);
                SdkCore.getInstance().toastQueue.setToastPaused(true);

                SdkCore.getInstance().hasDisplayUpdate = true;

            } else {
                enqueue(html, duration, displayType, rewardType, type, sourceId);
            }
        }
    }

    /**
     * Builds the dismiss_toast event from the entry's stored keys on a new thread and hands it to
     * SdkCore.sendEvent. Keys the entry lacks come out null, such as the size and readable names
     * of a modal, which presentToast never handled.
     */
    void reportDismissal(final Map<String, Object> data) {

        Thread thread = new Thread() {

            public void run() {

                Map<String, Object> event = new HashMap<String, Object>();
                event.put("time_to_click_ms", data.get("timeToClickMs"));
                event.put("source_id", data.get("sourceId"));
                event.put("duration_ms", data.get("duration"));
                event.put("width", data.get("width"));
                event.put("height", data.get("height"));
                event.put("type", data.get("name"));
                event.put("display_type_s", data.get("dType_s"));
                event.put("position", data.get("position"));
                event.put("animation_in", data.get("animationIn"));
                event.put("animation_out", data.get("animationOut"));
                event.put("scaling", data.get("scaling"));
                event.put("presentation_delay_ms", data.get("presentationDelay"));
                event.put("modal_background_color_rgba", data.get("rgbBackground"));
                event.put("slug", data.get("slug"));
                event.put("close_method", data.get("closeMethod"));

                SdkCore.getInstance().sendEvent("dismiss_toast", event);
            }
        };
        thread.start();
    }

    /**
     * Names the dType codes used across this class: 0 is MODAL, 1 TOAST and 2 NOT_SHOWN. Any other
     * value gives INVALID.
     */
    String displayTypeName(int dType) {

        String name = "INVALID";
        switch (dType) {
            case 0: {
                name = "MODAL";
                break;
            }
            case 1: {
                name = "TOAST";
                break;
            }
            case 2: {
                name = "NOT_SHOWN";
                break;
            }
        }
        return name;
    }

    /**
     * Names the position codes, using the same numbering as gravity(). Codes outside 0 to 9 give
     * INVALID.
     */
    String positionName(int position) {

        String name = "INVALID";
        switch (position) {
            case 0: {
                name = "NONE";
                break;
            }
            case 1: {
                name = "TOP_LEFT";
                break;
            }
            case 2: {
                name = "TOP_CENTER";
                break;
            }
            case 3: {
                name = "TOP_RIGHT";
                break;
            }
            case 4: {
                name = "BOTTOM_LEFT";
                break;
            }
            case 5: {
                name = "BOTTOM_CENTER";
                break;
            }
            case 6: {
                name = "BOTTOM_RIGHT";
                break;
            }
            case 7: {
                name = "CENTER_LEFT";
                break;
            }
            case 8: {
                name = "CENTER";
                break;
            }
            case 9: {
                name = "CENTER_RIGHT";
                break;
            }
        }
        return name;
    }

    /**
     * Names the animation codes 0, 1, 2, 4, 8 and 16, and any other code gives an empty string
     * rather than INVALID. The names follow the direction of motion: code 1 enters from above and
     * exits downward, so both are SLIDE_DOWN.
     */
    String animationName(int animation) {

        String name = "";
        switch (animation) {
            case 16: {
                name = "FADE";
                break;
            }
            case 1: {
                name = "SLIDE_DOWN";
                break;
            }
            case 4: {
                name = "SLIDE_LEFT";
                break;
            }
            case 2: {
                name = "SLIDE_RIGHT";
                break;
            }
            case 8: {
                name = "SLIDE_UP";
                break;
            }
            case 0: {
                name = "NONE";
                break;
            }
        }
        return name;
    }

    /**
     * Passes the entry last handed out by showNext to SdkCore. After redirectToCatalog or
     * dismissCurrent this is null.
     */
    void reportCurrent() {

        SdkCore.getInstance().reportToast(currentData);
    }

    //Animations

    final TranslateAnimation slideInFromTop = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Offsets are fractions of the view's own size. Here -1.0 starts the view one full width to
     * its left, and it ends at its laid-out place, 0.0. Every toast reuses these instances.
     */
    final TranslateAnimation slideInFromLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    final TranslateAnimation slideInFromRight = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    final TranslateAnimation slideInFromBottom = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    final TranslateAnimation slideOutToRight = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    final TranslateAnimation slideOutToLeft = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    final TranslateAnimation slideOutToTop = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

    final TranslateAnimation slideOutToBottom = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

    /**
     * Moves nothing. It is the fallback for unknown codes, and ExpireTask compares against it by
     * identity.
     */
    final TranslateAnimation noAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * The fades run from fully transparent to opaque, and back.
     */
    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

    /**
     * The codes are single-bit values that match animationName, and they are compared for
     * equality, so a combined value such as 3 gets noAnimation.
     */
    Animation entryAnimation(int animationIn) {

        Animation inAnimation = noAnimation;
        switch (animationIn) {

            case 1: {
                inAnimation = slideInFromTop;
                break;
            }
            case 8: {
                inAnimation = slideInFromBottom;
                break;
            }
            case 2: {
                inAnimation = slideInFromLeft;
                break;
            }
            case 4: {
                inAnimation = slideInFromRight;
                break;
            }
            case 16: {
                inAnimation = fadeIn;
                break;
            }
        }

        return inAnimation;
    }

    /**
     * For each code the exit keeps the entry's direction of motion. Example: code 1 enters from
     * the top and leaves through the bottom.
     */
    Animation exitAnimation(int animationOut) {

        Animation outAnimation = noAnimation;
        switch (animationOut) {

            case 1: {
                outAnimation = slideOutToBottom;
                break;
            }
            case 8: {
                outAnimation = slideOutToTop;
                break;
            }
            case 2: {
                outAnimation = slideOutToRight;
                break;
            }
            case 4: {
                outAnimation = slideOutToLeft;
                break;
            }
            case 16: {
                outAnimation = fadeOut;
                break;
            }
        }

        return outAnimation;
    }
}
