package com.lge.lms.things.service.solnolia.lss;

class LssService$14 implements Runnable {
    final LssService this$0;

    LssService$14(LssService lssService) {
        this.this$0 = lssService;
    }

    public void run() {
        // Deactivates with no ControlHandler, passing null.
        this.this$0.inactive(null);
    }
}
