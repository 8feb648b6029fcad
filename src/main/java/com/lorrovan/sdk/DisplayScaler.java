package com.lorrovan.sdk;

/**
 * Converts the server's sizes, given in density-independent points, to screen pixels.
 */
class DisplayScaler {

    static float scaleFactor() {
        return SdkCore.getInstance().getAppContext().getResources().getDisplayMetrics().density;
    }

    static int scale(int points) {
        return (int) (points * scaleFactor() + 0.5f);
    }
}
