/*
 * Reports the Android API level for the device record.
 */
package com.lorrovan.sdk;

import android.os.Build;

class DeviceInfo {

    int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
