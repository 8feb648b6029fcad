package com.lorrovan.sdk;

/**
 * Lets the presenter load and show modals and toasts. Resuming a queue starts loading its kind;
 * a paused queue waits until it is unpaused and resumed again.
 */
class ToastQueue {

    private boolean modalPaused;
    private boolean toastPaused;

    void setModalPaused(boolean paused) {
        modalPaused = paused;
    }

    void setToastPaused(boolean paused) {
        toastPaused = paused;
    }

    void resumeModalQueue() {
        if (!modalPaused) {
            SdkCore.getInstance().toastPresenter.modalReady = true;
            SdkCore.getInstance().toastPresenter.showNext();
        }
    }

    void resumeToastQueue() {
        if (!toastPaused) {
            SdkCore.getInstance().toastPresenter.toastReady = true;
            SdkCore.getInstance().toastPresenter.showNext();
        }
    }
}
