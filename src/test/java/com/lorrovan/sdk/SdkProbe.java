package com.lorrovan.sdk;

/**
 * Lets tests outside the SDK's package start from a fresh SDK and see whether a toast is up.
 */
public final class SdkProbe {

    public static void reset() {
        SdkCore.instance = null;
    }

    public static boolean toastOnScreen() {
        return SdkCore.getInstance().toastPresenter.active && SdkCore.getInstance().toastPresenter.container != null;
    }
}
