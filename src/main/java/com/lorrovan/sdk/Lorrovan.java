package com.lorrovan.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All public methods for the Lorrovan SDK.
 */
public final class Lorrovan {

    /**
     * Possible types of production use to configure the Lorrovan SDK.
     */
    public enum ProductionMode {
        /**
         * Passed to setProductionMode, which hands it straight to SdkCore.
         */
        PRODUCTION_MODE_PRODUCTION, PRODUCTION_MODE_SANDBOX
    }


    /**
     * Possible catalog status to optionally report to Lorrovan sdk callback.
     */
    public enum CatalogStatus {
        /**
         * Same two values as OverlayStatus, but the two enum types are separate and cannot be used
         * in place of each other.
         */
        OPEN, CLOSED
    }


    /**
     * Possible overlay status to optionally report to Lorrovan sdk callback.
     */
    public enum OverlayStatus {
        OPEN, CLOSED
    }


    /**
     * The different logging levels which can be used with the Lorrovan SDK.
     */
    public enum LogLevel {
        /**
         * Passed to setLogLevel, which hands it straight to SdkCore.
         */
        LOG_LEVEL_ERROR, LOG_LEVEL_WARN, LOG_LEVEL_INFO
    }


    /**
     * The Lorrovan sdk service availability status.
     */
    public enum ServiceAvailability {
        /**
         * The trailing comma after SERVICE_BANNED is legal Java and adds no constant.
         */
        SERVICE_UNKNOWN, SERVICE_UNAVAILABLE, SERVICE_CONNECTING, SERVICE_AVAILABLE,
        SERVICE_INVISIBLE, SERVICE_MAINTENANCE, SERVICE_DISABLED, SERVICE_BANNED,
    }


    /**
     * Clear a single player stat.
     * @param statName
     *            - The name of the stat.
     * @return <Code>true</code> if the stat was cleared, <code>false</code>
     *         otherwise.
     */
    public static boolean clearStat(String statName) {
        // Every method in this class fetches SdkCore.getInstance() on each call and holds no state
        // of its own, so all behavior and results come from SdkCore.
        return SdkCore.getInstance().clearStat(statName);
    }


    /**
     * Clear all player stats.
     */
    public static void clearStats() {
        SdkCore.getInstance().clearStats();
    }


    /**
     * Close catalog.
     */
    public static void closeCatalog() {
        SdkCore.getInstance().closeCatalog();
    }


    /**
     * Close overlay.
     */
    public static void closeOverlay() {
        // This calls closeCatalog on SdkCore, so closing the overlay and closing the catalog run
        // the same code.
        SdkCore.getInstance().closeCatalog();
    }


    /**
     * Modify a player stat by subtracting a value from a stat.
     * @param statName
     *            - name of the stat.
     * @param value
     *            - value to subtract from the stat
     * @return <Code>true</code> if the stat was updated, <code>false</code>
     *         otherwise.
     */
    public static boolean decrementStat(String statName, int value) {
        // Decrement and increment go through separate SdkCore methods, so neither is routed
        // through the other with a negated value here.
        return SdkCore.getInstance().decrementStat(statName, value);
    }


    /**
     * Gets all experiments.
     * @return Map of the experiments.
     */
    public static Map<String, Object> getExperiments() {
        return SdkCore.getInstance().getExperiments();
    }


    /**
     * Get the list of non consumable products.
     * @return List of the non consumable products.
     */
    public static ArrayList<String> getNonConsumables() {
        return SdkCore.getInstance().getNonConsumables();
    }


    /**
     * Get the number of pending server rewards for the current user.
     * @return Number of unclaimed rewards for the current user.
     */
    public static int getServerRewardCount() {
        // Reads the count through SdkCore on each call. This class keeps no cached copy.
        return SdkCore.getInstance().getServerRewardCount();
    }


    /**
     * Get a player stat.
     * @param statName
     *            - Name of the stat.
     * @return Map with all information about this stat.
     */
    public static HashMap<String, Object> getStat(String statName) {
        return SdkCore.getInstance().getStat(statName);
    }


    /**
     * Get the value of a player stat.
     * @param statName
     *            - name of the stat.
     * @return Value of the stats.
     */
    public static int getStatValueInt(String statName) {
        return SdkCore.getInstance().getStatValueInt(statName);
    }


    /**
     * Gets all player stats.
     * @return List with information about each stat. Each object is a
     *         HashMap.
     */
    public static ArrayList<HashMap<String, Object>> getStats() {
        return SdkCore.getInstance().getStats();
    }


    /**
     * Get all user information.
     * @return LorrovanUserInformation object representing all retrieved
     *         information about the user.
     */
    public static LorrovanUserInformation getUserInformation() {
        return SdkCore.getInstance().getUserInformation();
    }


    /**
     * Grant the reward for an Amazon in app purchase.
     */
    public static void grantRewardFromInAppPurchaseAmazon(String productId, String userId, String userToken,
                                                          String purchaseToken, String receipt, int quantity) {
        // Here the receipt is a String, while the Google variant takes a long receipt, so the two
        // cannot share one call signature.
        SdkCore.getInstance().grantRewardFromInAppPurchaseAmazon(productId, userId, userToken, purchaseToken, receipt,
                                                                 quantity);
    }


    /**
     * Grant the reward for a Google in app purchase.
     */
    public static void grantRewardFromInAppPurchaseGoogle(String orderId, String productId, String purchaseTime,
                                                          String purchaseToken, long receipt, int quantity) {
        // The receipt is a long here, unlike the String receipt in the Amazon variant.
        SdkCore.getInstance().grantRewardFromInAppPurchaseGoogle(orderId, productId, purchaseTime, purchaseToken,
                                                                 receipt, quantity);
    }


    /**
     * Grant a server reward.
     * @param token
     *            Code of the reward to be granted.
     * @param userId
     *            User id to be granted the reward.
     * @param userToken
     *            Session token to be used.
     * @param additionalData
     *            Extra data.
     * @return <code>true</code> if the reward was granted,
     *         <code>false</code> otherwise.
     */
    public static boolean grantServerReward(String token, int userId, String userToken,
                                            Map<String, Object> additionalData) {
        // The user id is an int here, while the Amazon purchase call takes its user id as a
        // String.
        return SdkCore.getInstance().grantServerReward(token, userId, userToken, additionalData);
    }


    /**
     * Returns true if Lorrovan handled this event, false otherwise.
     * Important: automatically called by LorrovanActivity.
     */
    public static boolean handleOnBackPressed() {
        // LorrovanActivity only runs the default back handling when this returns false.
        return SdkCore.getInstance().handleOnBackPressed();
    }


    /**
     * Important: automatically called by LorrovanActivity.
     */
    public static void handleOnPause() {
        SdkCore.getInstance().handleOnPause();
    }


    /**
     * Important: automatically called by LorrovanActivity.
     */
    public static void handleOnRestart() {
        SdkCore.getInstance().handleOnRestart();
    }


    /**
     * Important: automatically called by LorrovanActivity.
     */
    public static void handleOnResume(Context context) {
        // The only lifecycle hook that takes a Context. LorrovanActivity passes itself.
        SdkCore.getInstance().handleOnResume(context);
    }


    /**
     * Important: automatically called by LorrovanActivity.
     */
    public static void handleOnStart() {
        SdkCore.getInstance().handleOnStart();
    }


    /**
     * Important: automatically called by LorrovanActivity.
     */
    public static void handleOnStop() {
        SdkCore.getInstance().handleOnStop();
    }


    /**
     * Modify a player stat by adding a value to a stat.
     * @param statName
     *            - name of the stat.
     * @param value
     *            - value to add to the stat
     * @return <Code>true</code> if the stat was updated, <code>false</code>
     *         otherwise.
     */
    public static boolean incrementStat(String statName, int value) {
        return SdkCore.getInstance().incrementStat(statName, value);
    }


    /**
     * @return <Code>true</code> if catalog is shown, <code>false</code>
     *         otherwise.
     */
    public static boolean isCatalogVisible() {
        // Reads SdkCore's visible field directly rather than calling a method, and
        // isOverlayVisible reads the same field.
        return SdkCore.getInstance().visible;
    }


    /**
     * @return <Code>true</code> if overlay is shown, <code>false</code>
     *         otherwise.
     */
    public static boolean isOverlayVisible() {
        // Same field as isCatalogVisible, so both always return the same value.
        return SdkCore.getInstance().visible;
    }


    /**
     * @return <Code>true</code> if service is functional, <code>false</code>
     *         otherwise.
     */
    public static boolean isServiceAvailable() {
        return SdkCore.getInstance().isServiceAvailable();
    }


    /**
     * Reports a custom event.
     * @param eventName
     *            The name of the event to report
     * @param additionalData
     *            Details to be attached to the event
     */
    public static void logEvent(String eventName, Map<String, Object> additionalData) {
        SdkCore.getInstance().logEvent(eventName, additionalData);
    }


    /**
     * Inform Lorrovan that a round has ended.
     */
    public static void markEndRound() {
        SdkCore.getInstance().markEndRound();
    }


    /**
     * Inform Lorrovan that a round has started.
     */
    public static void markStartRound() {
        SdkCore.getInstance().markStartRound();
    }


    /**
     * Refresh the device.
     */
    public static void refreshDevice() {
        SdkCore.getInstance().refreshDevice();
    }


    /**
     * Refresh stats.
     */
    public static void refreshStats() {
        SdkCore.getInstance().refreshStats();
    }


    /**
     * Get the Lorrovan sdk service availability status.
     * @return The Lorrovan sdk service availability status.
     */
    public static ServiceAvailability serviceAvailability() {
        return SdkCore.getInstance().getServiceAvailability();
    }


    /**
     * Configure the Lorrovan sdk.
     * @param context
     * @param apiKey
     *            The Lorrovan api key.
     * @param options
     *            Configuration options.
     * @return <code>true</code> if everything was configured, <code>false</code>
     *         otherwise.
     */
    public static boolean setApiKey(Context context, String apiKey, Map<String, Object> options) {
        // The result comes straight from SdkCore's setApiKey. This method checks neither the key
        // nor the options.
        return SdkCore.getInstance().setApiKey(context, apiKey, options);
    }


    /**
     * Sets the delegate of the Lorrovan sdk.
     */
    public static void setDelegate(LorrovanCallbacks delegate) {
        SdkCore.getInstance().setDelegate(delegate);
    }


    /**
     * Sets the device token.
     */
    public static void setDeviceToken(String token) {
        SdkCore.getInstance().setDeviceToken(token);
    }


    /**
     * Sets the log level for output to the console.
     */
    public static void setLogLevel(LogLevel level) {
        SdkCore.getInstance().setLogLevel(level);
    }


    /**
     * Configure Lorrovan SDK to work for production or sandbox mode.
     * @param productionMode
     */
    public static void setProductionMode(ProductionMode productionMode) {
        SdkCore.getInstance().setProductionMode(productionMode);
    }


    /**
     * Give custom session token to use for the user.
     */
    public static void setSessionToken(String sessionToken) {
        SdkCore.getInstance().setSessionToken(sessionToken);
    }


    /**
     * Set an absolute value for one stat.
     * @param statName
     *            - The name of the stat.
     * @param statValue
     *            - New stat value.
     * @return True on success, false otherwise.
     */
    public static boolean setStat(String statName, int statValue) {
        return SdkCore.getInstance().setStat(statName, statValue);
    }


    /**
     * Determines if the catalog should be shown.
     * @return <code>true</code> if catalog can be shown, <code>false</code>
     *         otherwise.
     */
    public static boolean shouldShowCatalog() {
        return SdkCore.getInstance().shouldShowCatalog();
    }


    /**
     * Determines if the overlay should be shown.
     */
    public static boolean shouldShowOverlay() {
        // Calls shouldShowCatalog, so this always agrees with shouldShowCatalog.
        return SdkCore.getInstance().shouldShowCatalog();
    }


    /**
     * Will open up the Catalog overlay.
     */
    public static void showCatalog() {
        // Makes the same call with the same arguments as showOverlay.
        SdkCore.getInstance().show("", false, false);
    }


    /**
     * Will show any pending modal notifications, if any exist.
     */
    public static void showModalNotifications() {
        SdkCore.getInstance().showModalNotifications();
    }


    /**
     * Will show the overlay.
     */
    public static void showOverlay() {
        // Makes the same call with the same arguments as showCatalog.
        SdkCore.getInstance().show("", false, false);
    }


    /**
     * Will show the pending Toast Notifications, if any exist.
     */
    public static void showToastNotifications() {
        SdkCore.getInstance().showToastNotifications();
    }

}
