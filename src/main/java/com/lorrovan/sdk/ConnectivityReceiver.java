/*
 * Listens for connectivity broadcasts and drives the shared SdkCore. On a loss it disconnects
 * unless the core says to ignore losses. When an active network is connected it schedules a
 * reconnect one second later on the core's handler, and the reconnect rechecks the core's state
 * before connecting.
 */
package com.lorrovan.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * The broadcast receiver which keeps tracks of network availability.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * The same instance is always posted, so removeCallbacks can cancel a pending run and a burst
     * of broadcasts within one second leads to a single reconnect.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            notifyInternetAvailable();
        }
    };

    /**
     * Connects only if the core is not flagged as having internet and is neither connecting nor
     * available. The flag is set before connect, so a later run does nothing.
     */
    synchronized void notifyInternetAvailable() {
        if (!SdkCore.getInstance().internetIsAvailable) {
            if (SdkCore.getInstance().getServiceAvailability() != Lorrovan.ServiceAvailability.SERVICE_CONNECTING && SdkCore.getInstance().getServiceAvailability() != Lorrovan.ServiceAvailability.SERVICE_AVAILABLE) {
                SdkCore.getInstance().internetIsAvailable = true;
                String reason = "InternetAvailable";
                SdkCore.getInstance().connect(reason);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        {
            // If the extra is absent it defaults to false, which is treated as no loss.
            boolean noConnectivity = intent.getBooleanExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity)
            {
                Logger.logError("Lorrovan", "Network connection lost");
                if (!SdkCore.getInstance().shouldIgnoreConnectionLoss()) {
                    SdkCore.getInstance().disconnect();
                }
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null) {
                android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni!=null && ni.isConnected())
                {
                    // The network comes back.
                    Logger.logInfo("Lorrovan", "Network connected");
                    // This state is checked again in notifyInternetAvailable because it may change
                    // during the one-second delay.
                    if (SdkCore.getInstance().getServiceAvailability() != Lorrovan.ServiceAvailability.SERVICE_CONNECTING && SdkCore.getInstance().getServiceAvailability() != Lorrovan.ServiceAvailability.SERVICE_AVAILABLE) {
                        SdkCore.getInstance().handler.removeCallbacks(reconnectRunnable);
                        SdkCore.getInstance().handler.postDelayed(reconnectRunnable, 1000);
                    }
                }
            }
        }
    }
}
