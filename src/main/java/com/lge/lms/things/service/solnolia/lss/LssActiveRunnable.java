package com.lge.lms.things.service.solnolia.lss;

import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsModel;

/**
 * Posted task that routes activation through ControlManager, so active runs with a ControlHandler
 * supplied by the control queue instead of on the posting thread.
 */
class LssActiveRunnable implements Runnable {
    final LssService mLssService;

    LssActiveRunnable(LssService lssService) {
        this.mLssService = lssService;
    }

    public void run() {
        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                // The response callback is left empty, so the result of active is never reported
                // back here.
                LssActiveRunnable.this.mLssService.active(controlHandler);
            }

            @Override
            public void onResponse(String requester, ThingsModel.ControlReason result, Object data) {
            }
        });
    }
}
