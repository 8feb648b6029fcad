/*
 * Base class for the SDK tests. Before each test, startSdk clears the SdkCore singleton, starts a
 * new server, builds and resumes an activity, and sets a recording delegate. After the test,
 * stopServer stops the server. Tests call connect or options to point the SDK at that server. They
 * then assert on the strings the delegate appends to calls, in order.
 */
package com.lorrovan.sdk;

import static support.Host.await;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.LorrovanServer;

/**
 * A fresh SDK, an activity that forwards its lifecycle, the server stand-in, and a delegate that
 * records its callbacks in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkFixture {

    LorrovanServer server;
    ActivityController<LorrovanActivity> controller;
    LorrovanActivity activity;
    final Recorder delegate = new Recorder();
    /**
     * The same list object as the delegate's, so clearing it in a test also empties the delegate's
     * record.
     */
    final List<String> calls = delegate.calls;

    @Before
    public void startSdk() throws Exception {
        // Reset first, so no state from an earlier test carries over into this one.
        SdkCore.instance = null;
        server = new LorrovanServer(0);
        // setup drives the activity through create, start and resume before the test body runs.
        controller = Robolectric.buildActivity(LorrovanActivity.class).setup();
        activity = controller.get();
        // Set before any test code runs, so calls holds everything the SDK reports from the first
        // connection on.
        Lorrovan.setDelegate(delegate);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A new map on each call, holding only server_url, which points at this test's server.
     */
    Map<String, Object> options() {
        Map<String, Object> options = new HashMap<>();
        options.put("server_url", server.url());
        return options;
    }

    /**
     * Blocks until initialized is recorded; the connection states and anything else recorded so
     * far stay in calls.
     */
    void connect() throws Exception {
        Lorrovan.setApiKey(activity, "key", options());
        await("the connection", () -> calls.contains("initialized"));
    }

    /**
     * Takes alternating keys and values: map("a", 1, "b", 2) gives {a=1, b=2}. Keys must be
     * Strings, and an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static class Recorder extends LorrovanCallbacks {
        /**
         * Synchronized because tests poll it with await while the SDK may add to it from other
         * threads.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * The answer lorrovanCanGrantDigitalProductItem gives; CatalogTest sets it to false to
         * check a refused grant.
         */
        boolean canGrant = true;

        public void lorrovanInitialized() { calls.add("initialized"); }
        public void lorrovanInitializationDidFail(String message) { calls.add("initFailed " + message); }
        public void lorrovanNotificationServiceAvailabilityChanged(Lorrovan.ServiceAvailability status) { calls.add(status.name()); }
        public void lorrovanUserInformationUpdated(LorrovanUserInformation user) { calls.add("user " + user.toJson()); }
        public void lorrovanExperimentsUpdated(Map<String, Object> values) { calls.add("experiments " + values); }
        public void lorrovanNonConsumablesPending() { calls.add("nonConsumables"); }
        public void lorrovanServerRewardAvailable(int count) { calls.add("rewards " + count); }
        public void lorrovanStatsRefreshed() { calls.add("statsRefreshed"); }
        public void lorrovanStatsUpdateDidFail(String message) { calls.add("statsFailed " + message); }
        public void lorrovanInAppPurchaseRewardSuccess(String productId, int quantity) { calls.add("purchased " + productId + " " + quantity); }
        public void lorrovanInAppPurchaseRewardDidFail(String productId, String message) { calls.add("purchaseFailed " + productId + " " + message); }
        public void lorrovanNotificationCatalogShownChanged(Lorrovan.CatalogStatus status) { calls.add("catalog " + status); }
        public void lorrovanNotificationOverlayShownChanged(Lorrovan.OverlayStatus status) { calls.add("overlay " + status); }
        public void lorrovanNotificationCatalogUpdated(boolean visible) { calls.add("catalogUpdated " + visible); }
        public void lorrovanNotificationOverlayUpdated(boolean visible) { calls.add("overlayUpdated " + visible); }
        /**
         * Records the question before answering, so a refusal still shows in calls.
         */
        public boolean lorrovanCanGrantDigitalProductItem(LorrovanDigitalItem item) { calls.add("canGrant " + item.productId()); return canGrant; }
        public void lorrovanGrantDigitalProductItem(LorrovanDigitalItem item) { calls.add("grant " + item.productId() + " " + item.quantity()); }
        /**
         * Records the product and whether its type is item, then answers true every time.
         */
        public boolean lorrovanDigitalProductRedemptionSuccess(String productId, boolean isTypeItem) { calls.add("redeemed " + productId + " " + isTypeItem); return true; }
        public void lorrovanDigitalProductRedemptionDidFail(String productId, String message) { calls.add("redeemFailed " + productId + " " + message); }
        public void lorrovanUserRequestingLogin() { calls.add("login"); }
        public boolean lorrovanCanShowInAppPurchasePage() { calls.add("canShowPurchasePage"); return true; }
        public void lorrovanShowInAppPurchasePage() { calls.add("showPurchasePage"); }
    }
}
