package com.lge.lms.things.control;

import static org.junit.Assert.assertEquals;

import com.lge.lms.things.model.ThingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ControlHandlerTest {

    /** A handler canceled while still queued for the pool finishes as canceled once it runs. */
    @Test
    public void cancelBeforeRunFinishesCanceled() throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> result = new AtomicReference<>();
        ControlHandler handler = new ControlHandler("control_1", new ControlHandler.IControlHandler() {
            @Override
            public void doControl(ControlHandler controlHandler) {
            }

            @Override
            public void onFinish(String id, ThingsModel.ControlReason reason, Object resultData) {
                result.set(reason);
            }
        });

        handler.cancel();
        Thread pool = new Thread(handler);   // run names its thread after the handler
        pool.start();
        pool.join();

        assertEquals(ThingsModel.ControlReason.CANCELED, result.get());
    }

    /** A control whose doControl throws is reported as failed, not as a success. */
    @Test
    public void throwingControlFinishesUnknown() throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> result = new AtomicReference<>();
        Thread pool = new Thread(new ControlHandler("control_2", new ControlHandler.IControlHandler() {
            @Override
            public void doControl(ControlHandler controlHandler) {
                throw new IllegalStateException("device gone");
            }

            @Override
            public void onFinish(String id, ThingsModel.ControlReason reason, Object resultData) {
                result.set(reason);
            }
        }));
        pool.start();
        pool.join();

        assertEquals(ThingsModel.ControlReason.UNKNOWN, result.get());
    }
}
