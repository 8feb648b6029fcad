/*
 * Drives the catalog through the public Lorrovan calls and the page's script bridge. It checks the
 * activity that is started, the URL it loads and the exact order of the delegate's callbacks. Both
 * tests connect before opening the catalog. The redemption test shows that a refusal by either the
 * app or the server grants nothing.
 */
package com.lorrovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.await;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogTest extends SdkFixture {

    /**
     * Robolectric does not launch started activities, so the intent is taken from the shadow and
     * the activity is built from it by hand. The class check fails fast if showCatalog started
     * something else.
     */
    private ActivityController<CatalogActivity> openCatalog() {
        Lorrovan.showCatalog();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CatalogActivity.class, intent).setup();
    }

    @Test
    public void theCatalogOpensOnTheServersPageAndCloses() throws Exception {
        // Before a connection, the catalog is not offered.
        assertFalse(Lorrovan.shouldShowCatalog());
        connect();
        assertTrue(Lorrovan.shouldShowOverlay());
        ActivityController<CatalogActivity> catalog = openCatalog();
        assertTrue(Lorrovan.isCatalogVisible());
        // server.url() is joined with no separator, so it ends in a slash.
        assertEquals(server.url() + "catalog?api_key=key&slug=", shadowOf(catalog.get().webView).getLastLoadedUrl());
        // Starts at index 5 because connect leaves five calls first, the same five ConnectionTest
        // lists: two service states, initialized, user and experiments.
        assertEquals(Arrays.asList("catalog OPEN", "overlay OPEN", "catalogUpdated true", "overlayUpdated true"), calls.subList(5, 9));
        Lorrovan.showOverlay();
        // While the catalog is up, showOverlay starts no second activity.
        assertNull("no second catalog", shadowOf(activity).getNextStartedActivity());

        Lorrovan.closeOverlay();
        // closeOverlay only finishes the activity. The CLOSED callbacks are checked only after it
        // has been driven through pause, stop and destroy.
        assertTrue(catalog.get().isFinishing());
        catalog.pause().stop().destroy();
        assertFalse(Lorrovan.isOverlayVisible());
        assertEquals(Arrays.asList("catalog CLOSED", "overlay CLOSED", "catalogUpdated false", "overlayUpdated false"), calls.subList(9, 13));
    }

    @Test
    public void aRedeemedItemIsGrantedOnlyWhenTheAppAndTheServerAgree() throws Exception {
        // Only sword is in the server's catalog, so a request for shield is refused by the server.
        server.catalogItems.add(map("product_id", "sword", "name", "Sword", "quantity", 1, "type", "item"));
        connect();
        ActivityController<CatalogActivity> catalog = openCatalog();
        SdkBaseActivity.CatalogBridge page = (SdkBaseActivity.CatalogBridge) shadowOf(catalog.get().webView).getJavascriptInterface("Android");
        // Drops the connection callbacks, so the lists below start at the first redeem.
        calls.clear();

        page.redeem("{\"product_id\":\"shield\",\"quantity\":1}");
        await("the server's refusal", () -> calls.contains("redeemFailed shield Unknown item"));
        // The app is asked first; canGrant defaults to true, so the request reaches the server,
        // which refuses it.
        assertEquals("nothing granted", Arrays.asList("canGrant shield", "redeemFailed shield Unknown item"), calls);
        delegate.canGrant = false;
        page.redeem("{\"product_id\":\"sword\",\"quantity\":1}");
        // With canGrant false the failure is recorded at once, with no await. The redeem count
        // staying at 1 shows the server was never asked.
        assertEquals("redeemFailed sword The app cannot grant this item", calls.get(calls.size() - 1));
        assertEquals(1, server.received("redeem").size());
        // A failed redemption leaves the catalog open; the successful one below finishes it.
        assertFalse(catalog.get().isFinishing());

        delegate.canGrant = true;
        calls.clear();
        page.redeem("{\"product_id\":\"sword\",\"quantity\":1,\"type\":\"item\"}");
        await("the redemption", () -> calls.contains("redeemed sword true"));
        assertEquals(Arrays.asList("canGrant sword", "grant sword 1", "redeemed sword true"), calls);
        assertTrue(catalog.get().isFinishing());

        page.login();
        page.purchasePage();
        // subList(3, 6) skips the three calls of the successful redemption.
        assertEquals(Arrays.asList("login", "canShowPurchasePage", "showPurchasePage"), calls.subList(3, 6));
    }
}
