/*
 * Follows the path from the game's bridge to the SDK's catalog and back into the engine. The
 * server offers one catalog item and the game connects. It then opens CatalogActivity through
 * lorrovanBridgeShowCatalog, and the bridge can close it again. On a second opening the test calls
 * the page's JS redeem method with the item's JSON, as the catalog page would. It expects the
 * engine to be asked whether it can grant the product, then told to grant it with its quantity,
 * and the catalog to finish.
 */
package com.quanenia.minininjasmobiletm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.await;
import static support.Host.engineCalls;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.lorrovan.sdk.CatalogActivity;
import com.lorrovan.sdk.Lorrovan;
import com.lorrovan.sdk.SdkProbe;

import stubs.LorrovanServer;

@RunWith(RobolectricTestRunner.class)
public class GameCatalogTest {

    private LorrovanServer server;

    @Before
    public void start() throws Exception {
        // Reset so that setApiKey below builds a new SDK for this test.
        SdkProbe.reset();
        server = new LorrovanServer(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theGameOpensTheCatalogAndAnItemRedeemedThereIsGrantedByTheEngine() throws Exception {
        Map<String, Object> sword = new HashMap<>();
        sword.put("product_id", "sword");
        sword.put("quantity", 2);
        server.catalogItems.add(sword);
        // The activity is built first because setApiKey takes it.
        KandActivity act = Robolectric.buildActivity(KandActivity.class).setup().get();
        Map<String, Object> options = new HashMap<>();
        options.put("server_url", server.url());
        Lorrovan.setApiKey(act, "key", options);
        await("the connection", Lorrovan::isServiceAvailable);

        assertTrue(act.ker.lorrovanBridgeShouldShowCatalog());
        act.ker.lorrovanBridgeShowCatalog();
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        act.ker.lorrovanBridgeCloseCatalog();
        // Closing from the game's bridge finishes the open catalog activity.
        assertTrue(catalog.get().isFinishing());
        // The first catalog is destroyed before the second opening.
        catalog.pause().stop().destroy();

        act.ker.lorrovanBridgeShowCatalog();
        catalog = Robolectric.buildActivity(CatalogActivity.class, shadowOf(act).getNextStartedActivity()).setup();
        WebView page = (WebView) ((ViewGroup) catalog.get().findViewById(android.R.id.content)).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // Reflection is used because the bridge's type is not referenced here. setAccessible lets
        // the call go through even if the bridge's class is not public to this package.
        Method redeem = bridge.getClass().getMethod("redeem", String.class);
        redeem.setAccessible(true);
        redeem.invoke(bridge, "{\"product_id\":\"sword\",\"quantity\":2}");

        // The engine is expected to get the product id and quantity 2 from the redeemed JSON.
        await("the grant", () -> engineCalls().contains("lorrovanTunnelGrantDigitalProductId(sword, 2)"));
        assertTrue(engineCalls().contains("lorrovanTunnelCanGrantDigitalProductId(sword)"));
        await("the catalog to close", catalog.get()::isFinishing);
    }
}
