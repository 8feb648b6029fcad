/*
 * Drives Kernel's store, licence and ad calls from a separate thread, as the engine would, against
 * the activity's Google, Amazon and Samsung stores. A purchase returns 2 while the item is unpaid,
 * and 1 once it is paid, which also logs applyBoughtInStore. Moving between menu phases replays
 * what the Google store holds. A licence answer packs the refusal and its reason into one int. A
 * loaded video ad plays to its end, after which the engine logs VideoAdCompleted.
 */
package com.quanenia.minininjasmobiletm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Host.await;
import static support.Host.engineCalls;

import com.lorrovan.sdk.SdkProbe;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchases, licence and ads, driven from an engine thread. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private KandActivity act;
    private Kernel ker;

    @Before
    public void start() {
        SdkProbe.reset();
        act = Robolectric.buildActivity(KandActivity.class).setup().get();
        ker = act.ker;
    }

    /** The engine's call on its own thread; Kernel's waits must end within 5 s. */
    private static long onEngine(Callable<Long> call) throws Exception {
        // Each call gets a new single-thread executor. If Kernel blocks for more than five
        // seconds, get throws a TimeoutException and the test fails rather than hanging.
        return Executors.newSingleThreadExecutor().submit(call).get(5, TimeUnit.SECONDS);
    }

    /**
     * Only the applyBoughtInStore entries, in log order.
     */
    private static List<String> bought() {
        return engineCalls().stream().filter(c -> c.startsWith("applyBoughtInStore")).collect(Collectors.toList());
    }

    @Test
    public void onlyPaidItemsAreBoughtAndOwnedOnesComeBackOnTheMenus() throws Exception {
        // 2: not bought, 1: bought.
        assertEquals(2, onEngine(() -> ker.RequestPurchase("sword")));
        // Every store refuses an item that has not been paid for, and nothing is logged.
        assertEquals(2, onEngine(() -> ker.RequestAmazonPurchase("sword")));
        assertEquals(2, onEngine(() -> ker.RequestSamsungPurchase("weapons", "sword")));
        assertEquals(List.of(), bought());

        // After pay, buying that item goes through in that store.
        act.googleStore.pay("sword");
        act.amazonStore.pay("bow");
        act.samsungStore.pay("weapons", "axe");
        assertEquals(1, onEngine(() -> ker.RequestPurchase("sword")));
        assertEquals(1, onEngine(() -> ker.RequestAmazonPurchase("bow")));
        // Samsung items are keyed by group as well: axe paid under weapons is refused under
        // shields.
        assertEquals(2, onEngine(() -> ker.RequestSamsungPurchase("shields", "axe")));
        assertEquals(1, onEngine(() -> ker.RequestSamsungPurchase("weapons", "axe")));
        // Each successful purchase logs once, in order; the refused Samsung attempt logs nothing.
        assertEquals(List.of("applyBoughtInStore(sword)", "applyBoughtInStore(bow)", "applyBoughtInStore(axe)"), bought());

        // Going to the pets menu and back to the main menu brings back owned items. Only one more
        // entry appears, sword, the single item paid in the Google store.
        onEngine(() -> { ker.changePhase(Kernel.Phase.MAINMENU_PHASE_DOJOMENU_PETS.ordinal()); return 0L; });
        onEngine(() -> { ker.changePhase(Kernel.Phase.MAINMENU_PHASE_MAINMENU.ordinal()); return 0L; });
        await("the inventory", () -> bought().size() == 4);
        assertEquals("applyBoughtInStore(sword)", bought().get(3));
    }

    @Test
    public void licenceChecksAreRefusedWithThePackedReason() throws Exception {
        // Refused (2) with the detail NOT_LICENSED (1) above the low byte.
        assertEquals(2 + 1 * 256, onEngine(() -> ker.CheckLicense(0)));
        assertEquals(2 + 1 * 256, ker.GetCheckLicenseResult());
        // With 1 the Amazon check returns 0, yet its stored result already reads 258; with 0 the
        // call returns the result itself.
        assertEquals(0, onEngine(() -> ker.CheckAmazonLicense(1)));
        assertEquals(2 + 1 * 256, ker.GetCheckAmazonLicenseResult());
        assertEquals(2 + 1 * 256, onEngine(() -> ker.CheckAmazonLicense(0)));
    }

    @Test
    public void aLoadedVideoAdPlaysToItsEndAndTheEngineHearsOfIt() throws Exception {
        // Requesting an ad and stopping it leaves none available; a second request leaves one
        // ready.
        ker.changePhase(Kernel.Phase.MAINMENU_PHASE_DOJOMENU_STATS.ordinal());
        ker.GetAd("video", 0);
        ker.StopAd();
        assertFalse(ker.isAdAvailable(1));
        ker.GetAd("video", 0);
        assertTrue(ker.isAdAvailable(1));
        // Started from an engine thread, the ad plays to its end and the engine logs its
        // completion.
        onEngine(() -> { ker.lorrovanBridgeStartVideoAd(); return 0L; });
        await("the ad's end", () -> engineCalls().contains("VideoAdCompleted(8)"));
        // Once shown, the ad is used up, so none is available afterwards.
        assertFalse(ker.isAdAvailable(0));
    }
}
