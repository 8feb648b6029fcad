/*
 * Checks the SDK's service calls end to end against a test server. Each test first fills the
 * server's user, experiments, stats, reward tokens or receipts, then connects, then checks what
 * the Lorrovan API returns, what the delegate recorded in calls, and what requests the server
 * received. Server traffic is asynchronous, so assertions on it wait with await on a request count
 * or a recorded call. A local change is visible at once, while its request reaches the server
 * later.
 */
package com.lorrovan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Host.await;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ServiceTest extends SdkFixture {

    @Test
    public void theUserRecordReachesTheDelegateAndGetUserInformation() throws Exception {
        // The record is set before connecting so that it arrives with the connection.
        server.user.put("name", "Ninja");
        connect();
        // The delegate is expected to record the tag "user" followed by the record's JSON.
        assertTrue(calls.contains("user {\"name\":\"Ninja\"}"));
        assertEquals("{\"name\":\"Ninja\"}", Lorrovan.getUserInformation().toJson());
    }

    @Test
    public void experimentsComeWithTheirIntegerValues() throws Exception {
        server.experiments.put("app_rater", map("significant_events_until_prompt", 3));
        connect();
        // The nested maps are rendered in Map.toString form, so the expected string reads
        // {app_rater={…=3}}.
        assertTrue(calls.contains("experiments {app_rater={significant_events_until_prompt=3}}"));
        // assertEquals(Object, Object) compares with a boxed Integer 3, so the value must come
        // back as an Integer, not a Long or a Double.
        assertEquals(3, ((Map<?, ?>) Lorrovan.getExperiments().get("app_rater")).get("significant_events_until_prompt"));
    }

    @Test
    public void nonConsumablesArePendingAfterConnecting() throws Exception {
        server.nonConsumables.add("no_ads");
        connect();
        assertTrue(calls.contains("nonConsumables"));
        assertEquals(Collections.singletonList("no_ads"), Lorrovan.getNonConsumables());
    }

    @Test
    public void eventsAndRoundsReachTheServer() throws Exception {
        connect();
        Lorrovan.logEvent("level_up", map("level", 3));
        Lorrovan.markStartRound();
        Lorrovan.markEndRound();
        // The event, the round start and the round end each send one "event" request. The test
        // waits for all three before reading them in order.
        await("the events", () -> server.received("event").size() == 3);
        Map<String, Object> event = server.received("event").get(0);
        assertEquals("level_up", event.get("name"));
        // The event's data arrives as a JSONObject, so the level is read with getInt.
        assertEquals(3, ((JSONObject) event.get("data")).getInt("level"));
        assertEquals("start_round", server.received("event").get(1).get("name"));
        assertEquals("end_round", server.received("event").get(2).get("name"));
    }

    @Test
    public void statsChangeAtOnceAndOnTheServer() throws Exception {
        server.stats.add(map("name", "coins", "value", 10));
        server.stats.add(map("name", "stars", "value", 2));
        connect();
        // Worked numbers: 10 + 5 = 15 locally at once, then 15 − 3 = 12, which the server holds
        // after the three update requests.
        assertEquals(10, Lorrovan.getStatValueInt("coins"));
        assertTrue(Lorrovan.incrementStat("coins", 5));
        assertEquals(15, Lorrovan.getStatValueInt("coins"));
        assertTrue(Lorrovan.decrementStat("coins", 3));
        assertTrue(Lorrovan.setStat("stars", 7));
        assertEquals(7, Lorrovan.getStat("stars").get("value"));
        await("the updates", () -> server.received("stat").size() == 3);
        assertEquals(12, server.stats.get(0).get("value"));
        // The count goes from 3 to 6. clearStat("stars") adds one request, and clearStats is
        // expected to add one per stat, two here.
        assertTrue(Lorrovan.clearStat("stars"));
        Lorrovan.clearStats();
        await("the clears", () -> server.received("stat").size() == 6);
        assertEquals(0, server.stats.get(0).get("value"));

        // The server's value is changed without any request from the SDK, so only a refresh can
        // bring 9 back.
        server.stats.get(1).put("value", 9);
        Lorrovan.refreshStats();
        await("the refresh", () -> calls.contains("statsRefreshed"));
        assertEquals(9, Lorrovan.getStatValueInt("stars"));
        // The refresh replaces the stats rather than adding to them, so there are still two.
        assertEquals(2, Lorrovan.getStats().size());

        server.stats.get(0).put("value", 5);
        // The server now holds 5 for coins. The set to 42 is made while the refresh is in flight
        // and must not be overwritten by the refresh's result.
        Lorrovan.refreshStats();
        assertTrue(Lorrovan.setStat("coins", 42));
        // frequency is used because the first "statsRefreshed" is still in calls.
        await("the second refresh", () -> Collections.frequency(calls, "statsRefreshed") == 2);
        assertEquals("a set after the refresh was sent stays", 42, Lorrovan.getStatValueInt("coins"));
        await("the set", () -> server.received("stat").size() == 7);
        assertEquals(42, server.stats.get(0).get("value"));
    }

    @Test
    public void statsThatCannotBeUpdatedSayFalseOrFail() throws Exception {
        // Before any connection, setStat answers false.
        assertFalse("no service yet", Lorrovan.setStat("coins", 1));
        server.stats.add(map("name", "coins", "value", 10));
        connect();
        // An unknown name answers false or null and sends nothing.
        assertFalse(Lorrovan.incrementStat("unknown", 1));
        assertNull(Lorrovan.getStat("unknown"));
        // With the server's stats emptied, the SDK still knows coins, so setStat answers true
        // locally. The server's refusal comes back later through a "statsFailed" call carrying its
        // message.
        server.stats.clear();
        assertTrue(Lorrovan.setStat("coins", 1));
        await("the refusal", () -> calls.contains("statsFailed Unknown stat coins"));
        // Only the refused set reached the server; the calls that answered false sent no request.
        assertEquals(1, server.received("stat").size());
    }

    @Test
    public void serverRewardsAreCountedAndGrantedByToken() throws Exception {
        server.rewardTokens.addAll(Arrays.asList("t1", "t2"));
        connect();
        assertTrue(calls.contains("rewards 2"));
        assertEquals(2, Lorrovan.getServerRewardCount());
        // Granting token t1 uses it up, so the count drops from 2 to 1.
        assertTrue(Lorrovan.grantServerReward("t1", 7, "token", map("why", "test")));
        assertEquals(1, Lorrovan.getServerRewardCount());
        // An unknown token answers false and leaves the count at 1; null data is accepted.
        assertFalse(Lorrovan.grantServerReward("unknown", 7, "token", null));
        assertEquals(1, Lorrovan.getServerRewardCount());
    }

    @Test
    public void purchaseRewardsNeedAReceiptTheServerAccepts() throws Exception {
        connect();
        // This first attempt comes before the server accepts any receipt, so it is refused.
        Lorrovan.grantRewardFromInAppPurchaseGoogle("order", "gems", "0", "purchase", 42L, 5);
        await("the refusal", () -> calls.contains("purchaseFailed gems Receipt refused"));
        // The accepted receipt "42" matches the 42L passed in the next call.
        server.acceptReceipt("42");
        Lorrovan.grantRewardFromInAppPurchaseGoogle("order", "gems", "0", "purchase", 42L, 5);
        await("the reward", () -> calls.contains("purchased gems 5"));
        Lorrovan.grantRewardFromInAppPurchaseAmazon("coins", "user", "token", "purchase", "receipt", 1);
        await("the refusal", () -> calls.contains("purchaseFailed coins Receipt refused"));
        // Index 2 is the third purchase request, the Amazon one, which is tagged with its store.
        assertEquals("amazon", server.received("purchase").get(2).get("store"));
    }
}
