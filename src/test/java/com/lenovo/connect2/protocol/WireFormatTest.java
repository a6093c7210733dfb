/*
 * Tests the wire path under Robolectric: MessageConvert makes a packet, PacketConvert makes bytes,
 * AesSic encrypts and decrypts, and the same converters read the result back. Further tests cover
 * a corrupt length field, a ConnectMessage built without sizes, and how file and resume lists are
 * split into batches.
 */
package com.lenovo.connect2.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lenovo.connect2.core.FileItem;
import com.lenovo.connect2.core.Item;
import com.lenovo.connect2.message.MessageConvert;
import com.lenovo.connect2.message.impl.AcceptMessage;
import com.lenovo.connect2.message.impl.ConnectMessage;
import com.lenovo.connect2.message.impl.FileListMessage;
import com.lenovo.connect2.message.impl.ResumeListMessage;
import com.lenovo.connect2.security.AesSic;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    @Test
    public void messageTravelsAsOneEncryptedBlockAndComesBackWhole() throws Exception {
        // Any fixed key of AesSic.KEY_LENGTH bytes serves, since the test only needs encrypt and
        // decrypt to agree with each other.
        byte[] key = new byte[AesSic.KEY_LENGTH];
        Arrays.fill(key, (byte) 7);
        AesSic cipher = new AesSic(key);

        byte[] block = PacketConvert.ToBytes(MessageConvert.toPacket(new AcceptMessage("pc-id", "run-token")));
        byte[] encrypted = new byte[Packet.PACKET_LENGTH];
        // The returned count must equal the whole block, and the ciphertext must differ from the
        // plaintext.
        assertEquals(8192, cipher.encrypt(block, encrypted));
        assertFalse(Arrays.equals(block, encrypted));

        byte[] decrypted = new byte[Packet.PACKET_LENGTH];
        assertEquals(8192, cipher.decrypt(encrypted, decrypted));
        assertArrayEquals(block, decrypted);

        Object message = MessageConvert.fromPacket(PacketConvert.ToV1Packet(decrypted));
        assertTrue(message instanceof AcceptMessage);
        assertEquals("pc-id", ((AcceptMessage) message).getId());
        assertEquals("run-token", ((AcceptMessage) message).getRunToken());
    }

    @Test
    public void aNegativeBodyLengthIsABadPacket() {
        byte[] block = PacketConvert.ToBytes(MessageConvert.toPacket(new AcceptMessage("pc-id", "run-token")));
        // the little-endian length field after magic, version and the two types: -1
        Arrays.fill(block, 4, 8, (byte) 0xFF);
        try {
            // ToV1Packet has to reject the block with a PacketException; returning normally
            // reaches fail().
            PacketConvert.ToV1Packet(block);
            fail();
        } catch (PacketException expected) {
        }
    }

    @Test
    public void connectWithoutSizesReadsThemAsZero() {
        // Built with null in several arguments; the two size getters must still report 0 rather
        // than fail.
        ConnectMessage message = new ConnectMessage("pc-id", "Office PC", 0, 1, "10", null, 1, "127.0.0.1",
                null, "1.0", "run-token", null, null);
        assertEquals(0, message.getAvailableSize());
        assertEquals(0, message.getTotalSize());
    }

    /** An item whose JSON alone passes a batch's limit goes in a batch of its own. */
    @Test
    public void anItemTooLongForABatchTravelsAlone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StringBuilder path = new StringBuilder("/sdcard");
        // Appends /folder until the path has at least 4500 characters, so that this one item's
        // JSON passes a batch's limit; a short item sits on each side of it.
        while (path.length() < 4500) {
            path.append("/folder");
        }
        final List<Item> items = Arrays.<Item>asList(new FileItem(app, "/sdcard/a.txt"),
                new FileItem(app, path + "/long.txt"), new FileItem(app, "/sdcard/b.txt"));
        // Batching runs on another thread so that get, with its 10 s timeout, fails the test
        // instead of hanging if build never returns.
        Future<String> batches = Executors.newSingleThreadExecutor().submit(() -> {
            StringBuilder sizes = new StringBuilder();
            for (FileListMessage message : FileListMessage.build("pc-id", items, false)) {
                sizes.append(message.getItemList().length);
            }
            sizes.append(" ");
            for (ResumeListMessage message : ResumeListMessage.build("pc-id", items, false)) {
                sizes.append(message.getItemList().length);
            }
            return sizes.toString();
        });
        // "111 111" means three file-list batches of one item each, then three resume-list batches
        // of one each, so the long item shared a batch with neither neighbour.
        assertEquals("111 111", batches.get(10, TimeUnit.SECONDS));
        // one such batch fits a packet as UTF-8
        PacketConvert.ToBytes(MessageConvert.toPacket(FileListMessage.build("pc-id", items.subList(1, 2), false).get(0)));
    }
}
