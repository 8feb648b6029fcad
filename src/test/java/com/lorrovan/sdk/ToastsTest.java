/*
 * Drives the toast presenter under Robolectric. Each test fills the server with 5-second entries
 * of given display types, connects, and then works on ToastPresenter's fields directly: webView,
 * container, shownAt, remainingDuration and queue. Display type 1 shows as a window whose page
 * must finish loading before it is added. Type 0 starts LorrovanModal, which the tests build by
 * hand from the intent the game activity started. Every close must send exactly one dismiss_toast
 * event naming its close_method, and closedBy checks these in order.
 */
package com.lorrovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.await;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ToastsTest extends SdkFixture {

    private SdkCore core;
    private ToastPresenter p;

    @Before
    public void presenter() {
        core = SdkCore.getInstance();
        p = core.toastPresenter;
    }

    /** The server holds 5 s entries of these display types; the SDK connects to it. */
    private void connect(int... types) {
        // The 5000 ms duration is the figure the timeout and time-to-click checks below compute
        // against.
        for (int type : types) {
            Map<String, Object> toast = new HashMap<>();
            toast.put("display_type", type);
            toast.put("reward_type", 2);
            toast.put("notification", "<p>Hi</p>");
            toast.put("duration_ms", 5000);
            server.toasts.add(toast);
        }
        Lorrovan.setApiKey(activity, "key", options());
    }

    /**
     * idleFor advances the main looper's clock and runs every task due within that span. This is
     * how tests step through animations and timers.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The toast's page loads; its window is added. */
    private void load() throws Exception {
        await("the toast", () -> p.webView != null);
        // Robolectric loads no page, so onPageFinished is called by hand. The toast's window is
        // added only after this callback.
        shadowOf(p.webView).getWebViewClient().onPageFinished(p.webView, null);
        idle(0);
    }

    private ActivityController<LorrovanModal> modal() throws Exception {
        await("the modal", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        // Pauses the game activity as starting another activity would, before the modal is built.
        controller.pause();
        // Building from the started intent gives the modal the extras the SDK put there.
        return Robolectric.buildActivity(LorrovanModal.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
    }

    private ViewGroup root(ActivityController<LorrovanModal> modal) {
        // The tests expect the modal's page at child 0 of this root and its close button at child
        // 1.
        return (ViewGroup) ((ViewGroup) modal.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private JsBridge bridge(View page) {
        // The page's JS interface is registered under the name "Android".
        return (JsBridge) shadowOf((WebView) page).getJavascriptInterface("Android");
    }

    private List<JSONObject> dismissals() {
        List<JSONObject> found = new ArrayList<>();
        for (Map<String, Object> event : server.received("event")) {
            if ("dismiss_toast".equals(event.get("name"))) found.add((JSONObject) event.get("data"));
        }
        return found;
    }

    /** The server got exactly these dismiss_toast events. */
    private void closedBy(String... methods) throws Exception {
        // After enough dismissals arrive, the 200 ms sleep and idle give any extra, late dismissal
        // time to arrive, so the exact-list check catches duplicates.
        await("the dismissals", () -> dismissals().size() >= methods.length);
        Thread.sleep(200);
        idle(0);
        List<Object> seen = new ArrayList<>();
        for (JSONObject d : dismissals()) seen.add(d.opt("close_method"));
        assertEquals(Arrays.asList((Object[]) methods), seen);
    }

    @Test
    public void toastFromTheServerIsShownAndClosedFromItsPage() throws Exception {
        connect(1);
        load();
        idle(1000);
        View window = p.container;
        assertTrue(window.isAttachedToWindow());
        assertEquals(View.VISIBLE, window.getVisibility());
        // Exactly one animation, the slide-in, is expected on the page.
        assertEquals(Arrays.asList(p.slideInFromTop), shadowOf(p.webView).getAnimations());

        bridge(p.webView).close();
        idle(0);
        assertFalse(window.isAttachedToWindow());
        closedBy("FROM_JS");
    }

    @Test
    public void modalOpensWithItsCloseButtonAndClosesByButtonOrBack() throws Exception {
        // Two modal entries: after the first closes and the game activity resumes, the second is
        // expected to open.
        connect(0, 0);
        ActivityController<LorrovanModal> m = modal();
        assertTrue(core.modalOpen);
        ImageView close = (ImageView) root(m).getChildAt(1);
        assertNotNull(close.getDrawable());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) close.getLayoutParams();
        DisplayMetrics screen = m.get().getResources().getDisplayMetrics();
        // The button's right edge and bottom edge must both lie within the screen's pixel size.
        assertTrue("on screen", place.rightMargin + place.width <= screen.widthPixels && place.topMargin + place.height <= screen.heightPixels);
        close.performClick();
        assertTrue(m.get().isFinishing());
        // modalOpen is expected to clear only once the modal is destroyed.
        m.pause().stop().destroy();
        assertFalse(core.modalOpen);

        controller.resume();
        m = modal();
        assertTrue(core.modalOpen);
        m.get().onBackPressed();
        assertTrue(m.get().isFinishing());
        closedBy("USER_CLOSE_BUTTON", "HARDWARE_BACK_BUTTON");
    }

    @Test
    public void everyCloseIsReportedOnceWhateverCameBefore() throws Exception {
        // The order is toast, modal, toast, toast. Three are closed, so exactly three dismissals
        // are expected, and the fourth reports nothing.
        connect(1, 0, 1, 1);
        load();
        idle(600);
        // Back on the game activity while the toast is up closes it with HARDWARE_BACK_BUTTON.
        controller.get().onBackPressed();
        idle(600);
        ActivityController<LorrovanModal> m = modal();
        // The modal page's own JS close also reports FROM_JS and finishes the modal.
        bridge(root(m).getChildAt(0)).close();
        idle(0);
        assertTrue(m.get().isFinishing());
        m.pause().stop().destroy();

        controller.resume();
        load();
        idle(600);
        bridge(p.webView).close();
        idle(600);
        closedBy("HARDWARE_BACK_BUTTON", "FROM_JS", "FROM_JS");
    }

    @Test
    public void timeToClickIsCappedAtTheDurationForToastsOnly() throws Exception {
        connect(1, 0);
        load();
        idle(1400);
        // Moving shownAt 9 s back makes the elapsed time exceed the 5000 ms duration. The toast's
        // time_to_click_ms is then reported as the cap, 5000.
        p.shownAt -= 9000;
        controller.get().onBackPressed();
        idle(600);
        ActivityController<LorrovanModal> m = modal();
        // The same shift on the modal is reported uncapped, at 9000 or more.
        p.shownAt -= 9000;
        m.get().onBackPressed();
        closedBy("HARDWARE_BACK_BUTTON", "HARDWARE_BACK_BUTTON");
        assertEquals(5000, dismissals().get(0).getInt("time_to_click_ms"));
        assertTrue(dismissals().get(1).getInt("time_to_click_ms") >= 9000);
    }

    @Test
    public void everyToastWithoutItsOwnDurationTakesTheServersDefault() throws Exception {
        List<Object> durations = new ArrayList<>();
        Lorrovan.setDelegate(new LorrovanCallbacks() {
            @Override
            public void lorrovanToastNotificationsPending() {
                // Snapshots each queued entry's duration at the moment the toasts are announced.
                for (Map<String, Object> entry : p.queue) durations.add(entry.get("duration"));
            }
        });
        // The entries have no duration_ms, so each is expected to take the 1500 default, giving
        // [1500, 1500].
        server.toastConfig.put("default_duration", 1500);
        server.toasts.add(map("display_type", 1, "reward_type", 2));
        server.toasts.add(map("display_type", 1, "reward_type", 2));
        Lorrovan.setApiKey(activity, "key", options());
        await("the toasts", () -> !durations.isEmpty());
        assertEquals(Arrays.asList(1500, 1500), durations);
    }

    @Test
    public void displayTypeTwoFetchesTheDisplayUpdateBeforeAnnouncing() throws Exception {
        List<Object> seen = new ArrayList<>();
        Lorrovan.setDelegate(new LorrovanCallbacks() {
            @Override
            public void lorrovanToastNotificationsPending() {
                // Records how many display requests the server had and whether a toast was ready
                // at announcement. The expected [1, false] means the display update was fetched
                // first and nothing was ready yet.
                seen.add(server.received("display").size());
                seen.add(p.toastReady);
                super.lorrovanToastNotificationsPending();
            }
        });
        connect(2, 1);
        load();
        assertEquals(Arrays.asList(1, false), seen);
        // After the display update, one entry is left queued and hasDisplayUpdate is false again.
        assertEquals(1, p.queue.size());
        assertFalse(core.hasDisplayUpdate);
    }

    @Test
    public void suspendKeepsTheRemainingTimeOverPauses() throws Exception {
        connect(1);
        load();
        idle(1400);
        // The asserted range 3000..3200 is 5000 minus the 1800 ms shift, minus up to 200 ms of
        // real time. The idle(1400) is not expected to count toward the elapsed time.
        p.shownAt -= 1800;
        controller.pause();
        idle(0);
        assertNull(p.container);
        assertTrue(p.remainingDuration > 3000 && p.remainingDuration <= 3200);

        controller.resume();
        load();
        // Second showing: 3200 − 1000 leaves about 2000..2200.
        p.shownAt -= 1000;
        controller.pause();
        idle(0);
        int left = p.remainingDuration;
        assertTrue(left > 2000 && left <= 2200);
        // Pausing again before the page loads keeps the remaining time unchanged.
        controller.resume();
        controller.pause();
        idle(0);
        assertEquals(left, p.remainingDuration);

        controller.resume();
        load();
        WebView page = p.webView;
        // One millisecond short of the remaining time the page is still attached. The final
        // millisecond triggers the slide-out and a NATURAL_TIMEOUT dismissal.
        idle(left - 1);
        assertTrue(page.isAttachedToWindow());
        idle(1);
        assertEquals(Arrays.asList(p.slideOutToTop), shadowOf(page).getAnimations());
        closedBy("NATURAL_TIMEOUT");
    }
}
