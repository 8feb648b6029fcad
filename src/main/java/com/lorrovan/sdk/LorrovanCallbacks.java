/*
 * Base delegate with default callback behavior; an app subclasses it, overrides only the hooks it
 * needs and registers it through Lorrovan.setDelegate, which hands it to SdkCore. Most hooks are
 * empty. The two notification-pending hooks show the pending notifications at once. The boolean
 * queries default to refusing digital item grants and the in-app purchase page, and to accepting
 * redemption success and closing both the overlay and the catalog after a redemption.
 */
package com.lorrovan.sdk;

import java.util.Map;

/**
 * The default implementations of the Lorrovan callbacks. 
 * Clients will need to override appropriate methods.
 */
public class LorrovanCallbacks {
	
	public void lorrovanUserInformationUpdated(LorrovanUserInformation userInformation) {
		
	}

	public void lorrovanUserRequestingLogin() {
	}

	public void lorrovanInitialized() {
		
	}
	
	public void lorrovanInitializationDidFail(String message) {
		
	}
	
	public void lorrovanStatsRefreshed() {
		
	}
	
	public void lorrovanStatsUpdateDidFail(String message) {
	}
	
	public void lorrovanNonConsumablesPending() {
	}
	
	/**
	 * Overriding this replaces the immediate display, so an override must call
	 * Lorrovan.showToastNotifications itself to show the toasts.
	 */
	public void lorrovanToastNotificationsPending() {
		Lorrovan.showToastNotifications();
	}
	
	/**
	 * Like the toast hook, the default shows pending modal notifications right away.
	 */
	public void lorrovanModalNotificationsPending() {
		Lorrovan.showModalNotifications();
	}
	
	@Deprecated
	public void lorrovanNotificationCatalogShownChanged(Lorrovan.CatalogStatus status) {
		
	}
	
	public void lorrovanNotificationCatalogUpdated(boolean visible) {
		
	}

	public void lorrovanNotificationOverlayShownChanged(Lorrovan.OverlayStatus status) {
		
	}
	
	public void lorrovanNotificationOverlayUpdated(boolean visible) {
		
	}

	public void lorrovanNotificationServiceAvailabilityChanged(Lorrovan.ServiceAvailability status) {
		
	}

	public void lorrovanServerRewardAvailable(int numServerRewards) {
		
	}
	
	public void lorrovanExperimentsUpdated(Map<String, Object> experimentValues) {
		
	}

	public void lorrovanInAppPurchaseRewardSuccess(String productId, int quantity) {
		
	}
	
	public void lorrovanInAppPurchaseRewardDidFail(String productId, String message) {
		
	}
	
	/**
	 * The default implementation rejects every item.
	 */
	public boolean lorrovanCanGrantDigitalProductItem(LorrovanDigitalItem item) {
		return false;
		
	}

	public void lorrovanGrantDigitalProductItem(LorrovanDigitalItem item) {
		
	}

	public boolean lorrovanDigitalProductRedemptionSuccess(String productId, boolean isTypeItem) {
		return true;
	}
	
	public void lorrovanDigitalProductRedemptionDidFail(String productId, String message) {
		
	}
	
	public boolean lorrovanShouldCloseOverlayAfterDigitalProductRedemption() {
		return true;
	}
	
	public boolean lorrovanShouldCloseCatalogAfterDigitalProductRedemption() {
		return true;
	}
	
	/**
	 * Defaults to false; a subclass with its own purchase page should override this together with
	 * lorrovanShowInAppPurchasePage.
	 */
	public boolean lorrovanCanShowInAppPurchasePage() {
		return false;
		
	}
	
	public void lorrovanShowInAppPurchasePage() {
		
	}


}
