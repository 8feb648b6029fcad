/*
 * Connects through setApiKey to a local server and checks what the delegate hears and in what
 * order. It also checks what the connect request carries and how an empty key and a dead server
 * fail. Further tests check reconnection when the network returns, and how the activity's
 * lifecycle sets the SDK's foreground flag.
 */
package com.lorrovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Host.await;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class ConnectionTest extends SdkFixture {

    @Test
    public void setApiKeyConnectsToTheServerAndTellsTheDelegateInOrder() throws Exception {
        // Set before setApiKey so they show up in the connect request and in the logger.
        Lorrovan.setLogLevel(Lorrovan.LogLevel.LOG_LEVEL_ERROR);
        Lorrovan.setProductionMode(Lorrovan.ProductionMode.PRODUCTION_MODE_SANDBOX);
        Lorrovan.setSessionToken("session");
        assertTrue(Lorrovan.setApiKey(activity, "key", options()));
        // setApiKey returns before the connection ends; the delegate hears the result later, hence
        // the wait.
        await("the connection", () -> calls.contains("initialized"));

        assertEquals(Arrays.asList("SERVICE_CONNECTING", "SERVICE_AVAILABLE", "initialized", "user {}", "experiments {}"), calls);
        assertTrue(Lorrovan.isServiceAvailable());
        assertEquals(Lorrovan.ServiceAvailability.SERVICE_AVAILABLE, Lorrovan.serviceAvailability());
        Map<String, Object> request = server.received("connect").get(0);
        assertEquals("key", request.get("api_key"));
        assertEquals("session", request.get("session_token"));
        assertEquals("PRODUCTION_MODE_SANDBOX", request.get("production_mode"));
        // 35 is boxed to Integer, so a Long or Double from the request map would fail this check.
        assertEquals(35, request.get("sdk_version"));
        assertEquals(Lorrovan.LogLevel.LOG_LEVEL_ERROR, Logger.getLogLevel());

        Lorrovan.setDeviceToken("device");
        // refreshDevice is what sends the device request carrying the token.
        Lorrovan.refreshDevice();
        await("the device record", () -> server.received("device").size() == 1);
        assertEquals("device", server.received("device").get(0).get("device_token"));
    }

    @Test
    public void anEmptyKeyIsRefusedWithoutARequestAndAFailedConnectionIsReported() throws Exception {
        // An empty key fails synchronously: one initFailed call and no connect request.
        assertFalse(Lorrovan.setApiKey(activity, "", options()));
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("initFailed"));
        assertTrue(server.received("connect").isEmpty());

        // With the server stopped the key is accepted but the request fails. The earlier
        // initFailed stays at index 0, so the unavailable state lands at 2 and the new failure at
        // 3.
        server.stop();
        assertTrue(Lorrovan.setApiKey(activity, "key", options()));
        await("the failure", () -> calls.size() == 4);
        assertEquals("SERVICE_UNAVAILABLE", calls.get(2));
        assertTrue(calls.get(3).startsWith("initFailed Request failed"));
    }

    @Test
    public void aLostNetworkMakesTheServiceUnavailableAndItsReturnReconnectsOnce() throws Exception {
        connect();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = network.getActiveNetworkInfo();
        // Clearing the active network and broadcasting no connectivity makes the loss visible to
        // the SDK.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        await("the loss", () -> !Lorrovan.isServiceAvailable());
        assertEquals(Lorrovan.ServiceAvailability.SERVICE_UNAVAILABLE, Lorrovan.serviceAvailability());

        shadowOf(network).setActiveNetworkInfo(connected);
        // Two broadcasts for one return of the network; the count of two connect requests below
        // shows they lead to a single reconnection.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper by one second, so work posted with a delay of up to that long
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await("the reconnection", Lorrovan::isServiceAvailable);
        assertEquals(2, server.received("connect").size());
        assertEquals("InternetAvailable", server.received("connect").get(1).get("reason"));
    }

    @Test
    public void theLifecycleKeepsTheForegroundAndTheResumedActivity() throws Exception {
        connect();
        assertTrue(SdkCore.getInstance().foreground);
        assertEquals(activity, SdkCore.getInstance().getActivity());
        // Pausing and stopping clears foreground; restart and resume set it again.
        controller.pause().stop();
        assertFalse(SdkCore.getInstance().foreground);
        controller.restart().resume();
        assertTrue(SdkCore.getInstance().foreground);
        // With nothing of the SDK's on screen, the back press is left to the app.
        assertFalse("nothing of the SDK's is on screen", Lorrovan.handleOnBackPressed());
    }
}
