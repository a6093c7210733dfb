/*
 * Checks under Robolectric that LAN discovery copes with its UDP port already being held. The test
 * binds LANDiscoverer.PORT itself, builds a discoverer and waits for its private listener thread
 * to end. It then calls broadcast and close, where any exception fails the test, and releases the
 * port in finally.
 */
package com.lenovo.connect2.discovery;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.lenovo.connect2.PairedSession;
import com.lenovo.connect2.core.LocalDevice_;
import com.lenovo.connect2.net.NetworkManager_;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 17 when UDP 55256 is taken: discovery stays idle, and its broadcast and close do no harm.
 */
@RunWith(RobolectricTestRunner.class)
public class LANDiscovererTest {

    @Test
    public void aTakenPortLeavesDiscoveryIdle() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PairedSession.setWifi(app, true);
        DatagramSocket other = null;
        try {
            // If this bind fails, another socket already holds the port, which serves the test
            // equally; other then stays null and nothing is closed.
            other = new DatagramSocket(LANDiscoverer.PORT);
        } catch (SocketException takenByTheAppsOwnDiscoverer) {
        }
        try {
            LANDiscoverer discoverer = new LANDiscoverer();
            discoverer.networkManager = NetworkManager_.getInstance_(app);
            // listenerThread is private, so reflection reads it; join waits at most 2 s, and the
            // thread must have ended by then.
            Field field = LANDiscoverer.class.getDeclaredField("listenerThread");
            field.setAccessible(true);
            Thread listener = (Thread) field.get(discoverer);
            listener.join(2000);
            assertFalse(listener.isAlive());
            discoverer.broadcast(LocalDevice_.getInstance_(app));
            discoverer.close();
        } finally {
            if (other != null) {
                other.close();
            }
        }
    }
}
