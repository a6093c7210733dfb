/*
 * Covers the upkeep of the link between a paired phone and PcStandIn. This includes losing the PC
 * mid-send and resuming, the PC closing the connection or going silent, a send failing with no
 * channel, and the PC resuming a partial receive. It also covers LAN broadcasts that reconnect the
 * paired PC and unpairing from either side. Tests poll with await for core states, item states and
 * what the home screen shows, and idle checks the scan button, connected panel and unpair entry
 * together. broadcasts counts discovery log lines so tests can see broadcasting start, pause and
 * restart.
 */
package com.lenovo.connect2.core;

import static com.lenovo.connect2.PairedSession.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lenovo.connect2.PairedSession;
import com.lenovo.connect2.R;
import com.lenovo.connect2.channel.TcpChannel;
import com.lenovo.connect2.message.impl.ConnectMessage;
import com.lenovo.connect2.message.impl.FileDataMessage;
import com.lenovo.connect2.message.impl.ResumeListMessage;
import com.lenovo.connect2.message.impl.ResumeMessage;
import com.lenovo.connect2.message.impl.TransferCompleteMessage;
import com.lenovo.connect2.message.impl.UnpairMessage;
import com.lenovo.connect2.stub.PcStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Jobs 16-18 with the PC stand-in: heartbeats and losing the PC, resume, LAN discovery, unpair.
 */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest {

    /**
     * Seeded with the length, so every call for the same length gives the same bytes.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        return data;
    }

    /**
     * Counts entries tagged "LANDiscoverer" whose message is exactly "broadcast sent..". The log
     * builds up through a test, so callers compare against a count taken earlier.
     */
    private static int broadcasts() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LANDiscoverer")) {
            count += item.msg.equals("broadcast sent..") ? 1 : 0;
        }
        return count;
    }

    /**
     * The home screen shows the scan button and hides the connected panel. The unpair entry's
     * visibility must equal the given value: View.VISIBLE while still paired, View.GONE once
     * unpaired.
     */
    private static boolean idle(PairedSession s, int unpair) {
        return s.home.findViewById(R.id.scanbutton).getVisibility() == View.VISIBLE
                && s.home.findViewById(R.id.connectedpanel).getVisibility() == View.GONE
                && s.home.findViewById(R.id.unpair).getVisibility() == unpair;
    }

    /** Job 16: a phone on the PC's hotspot loses it mid-send, reconnects and sends the rest. */
    @Test
    public void lostPcIsReconnectedAndTheSendResumed() throws Exception {
        try (PairedSession s = new PairedSession("Hotspot PC", null).pair()) {
            // as connectRemote marks a channel that it reached over the PC's hotspot
            s.core().getRemoteDevice().setHotspot(true);
            // 400000 bytes, so the drop lands mid-transfer; part is asserted to be shorter than
            // the whole.
            byte[] data = bytes(400000);
            File file = new File(Files.createTempDirectory("phone").toFile(), "video.mp4");
            Files.write(file.toPath(), data);
            FileItem item = new FileItem(s.app, file.getPath());
            item.setLength(data.length);
            s.core().send(Collections.<Item>singletonList(item));
            File copy = new File(s.pc.getFolder(), file.getName());
            // Waits until some bytes have arrived, so that the drop really cuts a transfer that
            // has started.
            await(() -> copy.length() > 0);
            s.pc.drop();
            long part = copy.length();
            assertTrue(part < data.length);

            // A wait of 0 makes take poll once, and the surrounding await repeats it until the
            // phone's ResumeMessage shows up.
            await(() -> s.pc.take(ResumeMessage.class, 0) != null);
            await(() -> item.getState() == Item.STATE_COMPLETED);
            assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
            // the rest came from the PC's offset: no byte was sent twice
            long sum = 0;
            // Drains every FileDataMessage the PC got, from before and after the drop. If 150000
            // bytes came before the drop, the rest must be 250000, so the sum equals 400000 only
            // if no byte was sent twice.
            for (FileDataMessage m; (m = s.pc.take(FileDataMessage.class, 0)) != null; ) {
                sum += m.getBufferLength();
            }
            assertEquals(data.length, sum);
        }
    }

    /** The PC closing the connection drops the channel at once, and its threads end. */
    @Test
    public void pcClosingTheConnectionIsNoticedAtOnce() throws Exception {
        try (PairedSession s = new PairedSession("Closing PC", null).pair()) {
            List<Thread> threads = new ArrayList<Thread>();
            // The three threads are read by reflection before the drop, because the core's channel
            // is null once the drop is noticed.
            for (String name : new String[] {"sendingThread", "receivingThread", "handlingThread"}) {
                Field field = TcpChannel.class.getDeclaredField(name);
                field.setAccessible(true);
                threads.add((Thread) field.get(s.core().getChannel()));
            }
            s.pc.drop();
            // The state change must happen within 5 seconds of the PC closing, well short of the
            // heartbeat timeout.
            await(() -> s.core().getState() == CoreContext.STATE_LOSING_CONNECTION, 5000);
            assertNull(s.core().getChannel());
            for (Thread thread : threads) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    /** A file gone by its turn, while no PC is connected, fails alone: later sends still go. */
    @Test
    public void aFileThatCannotBeReadFailsAloneWithoutAChannel() throws Exception {
        // No pair() here, so the first send has no channel, and gone.bin was never written. The
        // item must fail on its own before the session is paired for the second send.
        try (PairedSession s = new PairedSession("Later PC", null)) {
            File dir = Files.createTempDirectory("phone").toFile();
            FileItem gone = new FileItem(s.app, new File(dir, "gone.bin").getPath());
            gone.setLength(10);
            s.core().send(Collections.<Item>singletonList(gone));
            await(() -> gone.getState() == Item.STATE_IOERROR);

            s.pair();
            byte[] data = bytes(3000);
            File file = new File(dir, "later.bin");
            Files.write(file.toPath(), data);
            FileItem later = new FileItem(s.app, file.getPath());
            later.setLength(data.length);
            s.core().send(Collections.<Item>singletonList(later));
            await(() -> later.getState() == Item.STATE_COMPLETED);
            assertArrayEquals(data, Files.readAllBytes(new File(s.pc.getFolder(), "later.bin").toPath()));
        }
    }

    /** 30 s with no packet from the PC drop the channel; all transfers complete: no reconnect. */
    @Test
    public void silentPcTimesOut() throws Exception {
        try (PairedSession s = new PairedSession("Silent PC", null).pair()) {
            s.core().getRemoteDevice().setHotspot(true);
            // The PC stops sending heartbeats, while the phone's heartbeats are still counted.
            s.pc.setHeartbeats(false);
            // Takes the ConnectMessage from pairing, so any later one would mean the phone
            // reconnected.
            assertNotNull(s.pc.take(ConnectMessage.class, 0));
            long start = System.currentTimeMillis();
            await(() -> s.core().getState() == CoreContext.STATE_LOSING_CONNECTION && idle(s, View.VISIBLE), 45000);
            // More than 29 seconds must pass before the phone gives up, so the silence timeout
            // cannot be much shorter than 30 seconds.
            assertTrue(System.currentTimeMillis() - start > 29000);
            assertTrue(s.pc.heartbeatsReceived() >= 2);
            assertNull(s.core().getChannel());
            // No new connect within a second, although the remote is marked as a hotspot; idle
            // with View.VISIBLE shows the phone is still paired.
            assertNull(s.pc.take(ConnectMessage.class, 1000));
        }
    }

    /** The PC's Resume: the phone lists a file received in part; the PC sends the rest. */
    @Test
    public void resumeCarriesOnFromTheReceivedOffset() throws Exception {
        try (PairedSession s = new PairedSession("Resume PC", null).pair()) {
            // room for it on the phone's storage
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
            byte[] data = bytes(50000);
            File file = new File(Files.createTempDirectory("pc").toFile(), "part.bin");
            Files.write(file.toPath(), data);
            // Sends only the first 20000 of 50000 bytes, then waits until the phone's receiving
            // item shows exactly that offset.
            String id = s.pc.sendPart(file, 20000);
            await(() -> s.core().getReceivingQueue().hasNext()
                    && s.core().getReceivingQueue().next().getTransferredInBytes() == 20000);
            // The phone answers with a ResumeListMessage naming the item and its 20000 bytes, and
            // the PC then sends the remaining 30000.
            s.pc.resume();
            ResumeListMessage list = s.pc.take(ResumeListMessage.class, 5000);
            assertEquals(1, list.getItemList().length);
            assertEquals(id, list.getItemList()[0].getId());
            assertEquals(20000, list.getItemList()[0].getTransferredInBytes());
            await(() -> s.download("part.bin").length() == data.length
                    && s.pc.take(TransferCompleteMessage.class, 0) != null);
            assertArrayEquals(data, Files.readAllBytes(s.download("part.bin").toPath()));
        }
    }

    /** Job 17: paired and not connected, home broadcasts; the paired PC's broadcast connects. */
    @Test
    public void pairedPcFoundOnTheLanIsConnected() throws Exception {
        try (PairedSession s = new PairedSession("LAN PC", null).pair()) {
            s.pc.disconnect();
            await(() -> s.core().getState() == CoreContext.STATE_DISCONNECTED);
            int before = broadcasts();
            long start = System.currentTimeMillis();
            // Pausing and resuming the home controller while disconnected starts the LAN
            // broadcasts.
            s.controller.pause().resume();
            // Two broadcasts that take more than 2.5 seconds show they are spaced out, not sent in
            // a burst.
            await(() -> broadcasts() >= before + 2, 5000);
            assertTrue(System.currentTimeMillis() - start > 2500);
            // Takes the ConnectMessage from pairing, so the next one must come from the reconnect.
            assertNotNull(s.pc.take(ConnectMessage.class, 0));
            s.pc.broadcast("127.0.0.1");
            // accepted: the phone keyed the channel with the stored seed2
            assertNotNull(s.pc.take(ConnectMessage.class, 10000));
            await(() -> s.core().getState() == CoreContext.STATE_CONNECTED);
            // The channel was reached over the LAN, so the remote is not marked as a hotspot.
            assertFalse(s.core().getRemoteDevice().isHotspot());
        }
    }

    /** Another PC's broadcast is ignored and stops broadcasting; Wi-Fi coming up restarts it. */
    @Test
    public void otherPcIsIgnoredAndWifiRestartsBroadcasting() throws Exception {
        try (PairedSession s = new PairedSession("Paired PC", null).pair()) {
            s.pc.disconnect();
            await(() -> s.core().getState() == CoreContext.STATE_DISCONNECTED);
            s.controller.pause().resume();
            await(() -> broadcasts() >= 1);
            assertNotNull(s.pc.take(ConnectMessage.class, 0));
            // A PC with another name broadcasts. The phone must not connect to it, must stay
            // disconnected, and must stop broadcasting.
            new PcStandIn("Other PC", null, s.pc.getFolder()).broadcast("127.0.0.1");
            // Lets broadcasting settle first, then requires no new broadcasts and no connect over
            // the next 3.5 seconds.
            Thread.sleep(3500);
            int sent = broadcasts();
            assertNull(s.pc.take(ConnectMessage.class, 3500));
            assertEquals(sent, broadcasts());
            assertEquals(CoreContext.STATE_DISCONNECTED, s.core().getState());

            PairedSession.setWifi(s.app, true);
            // Wi-Fi is turned on and a connectivity change is broadcast. Idling the main looper
            // runs the receiver, which must start broadcasting again.
            s.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> broadcasts() > sent, 5000);
        }
    }

    /** Job 18: Unpair in the menu tells the PC and forgets the pairing. */
    @Test
    public void unpairFromTheMenu() throws Exception {
        try (PairedSession s = new PairedSession("Menu PC", null).pair()) {
            // The unpair entry sits in the menu, so the menu button is clicked first.
            s.home.findViewById(R.id.menubutton).performClick();
            s.home.findViewById(R.id.unpair).performClick();
            assertNotNull(s.pc.take(UnpairMessage.class, 5000));
            // Unpairing must tell the PC, clear the paired flag, return the core to STATE_IDLE,
            // and hide the unpair entry.
            await(() -> !s.config.isPaired().get() && s.core().getState() == CoreContext.STATE_IDLE && idle(s, View.GONE));
            assertEquals("", s.config.pairedDeviceId().get());
        }
    }

    /** The PC's disconnect and cancel set their states; its unpair forgets the pairing. */
    @Test
    public void pcEndsTheSession() throws Exception {
        try (PairedSession s = new PairedSession("Ending PC", null).pair()) {
            // After a disconnect and then a cancel from the PC, the phone is still paired, so idle
            // expects the unpair entry visible. Only the PC's unpair clears the pairing, drops the
            // channel and hides the entry.
            s.pc.disconnect();
            await(() -> s.core().getState() == CoreContext.STATE_DISCONNECTED && idle(s, View.VISIBLE));
            s.pc.cancel();
            await(() -> s.core().getState() == CoreContext.STATE_CANCELED && idle(s, View.VISIBLE));
            s.pc.unpair();
            await(() -> !s.config.isPaired().get() && s.core().getState() == CoreContext.STATE_IDLE);
            assertNull(s.core().getChannel());
            await(() -> !s.pc.isConnected() && idle(s, View.GONE));
        }
    }
}
