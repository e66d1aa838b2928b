package com.lge.lms.things.service.solnolia.lss;

class LssInactiveRunnable implements Runnable {
    final LssService mLssService;

    LssInactiveRunnable(LssService lssService) {
        this.mLssService = lssService;
    }

    public void run() {
        // Deactivates with no ControlHandler, passing null.
        this.mLssService.inactive(null);
    }
}
