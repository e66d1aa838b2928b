package com.lge.upnp2.dcp.ra.rada;

import static com.lge.upnp2.dcp.ra.rada.RADAListenerTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.upnp2.dcp.ra.service.RADASync;
import com.lge.upnp2.dcp.ra.service.RASystemInfo;
import com.lge.upnp2.uda.service.ActionInfo;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.IServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RADASyncCPTest {
    @After
    public void tearDown() {
        LoopbackHost.clearSsdp();
    }

    @Test
    public void syncActionsReachTheRemoteRadaSyncAndItsChecks() throws Exception {
        LoopbackHost.useLoopbackSsdp();
        RADASyncCP cp = new RADASyncCP(false);
        cp.AddIPAddress("127.0.0.1");
        cp.Start(0, false);
        await(() -> cp.GetState() == RADASyncCP.CP_STATE_START);

        LoopbackHost rada = new LoopbackHost(RADA.DEVICE_TYPE, new RADASync(null, null));
        rada.announce();
        // Waits until exactly the loopback RADA has been found.
        await(() -> cp.GetDevices().length == 1);
        // The loopback RADA lists only the RADASync service, so it is the one at index 0.
        IServiceInfo radaSync = cp.GetDevices()[0].getService(0);
        // Only "remote-rada" is a known remote id, so the "stranger" heartbeat is expected to be
        // rejected.
        RASystemInfo.GetSystemInfoInstance().SetUUID4RemoteRADA("remote-rada");

        ActionInfo heartbeat = new ActionInfo();
        heartbeat.setActionName("HeartbeatUpdate");
        heartbeat.addActnInfoArgument("ID", "stranger");
        assertTrue(cp.CallGeneralAction(radaSync, heartbeat));
        ActionReqInfo received = rada.actions.poll(10, TimeUnit.SECONDS);
        assertEquals("HeartbeatUpdate", received.getActionInfo().getActionName());
        // The code is read from the request the host's RADASync handled, not from the call's
        // result.
        assertEquals(RADASync.REMOTE_RADA_ID_NOT_KNOWN, received.get_SoapErrorCode());

        ActionInfo add = new ActionInfo();
        add.setActionName("AddRemoteDevices");
        add.addActnInfoArgument("ID", "remote-rada");
        cp.CallGeneralAction(radaSync, add);
        // The call's return value is not checked here; only the code the handler set is.
        assertEquals(402, rada.actions.poll(10, TimeUnit.SECONDS).get_SoapErrorCode());

        rada.byebye();
        cp.Stop();
    }
}
