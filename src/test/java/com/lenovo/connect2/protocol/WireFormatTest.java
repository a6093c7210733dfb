package com.lenovo.connect2.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lenovo.connect2.message.MessageConvert;
import com.lenovo.connect2.message.impl.AcceptMessage;
import com.lenovo.connect2.security.AesSic;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    @Test
    public void messageTravelsAsOneEncryptedBlockAndComesBackWhole() throws Exception {
        byte[] key = new byte[AesSic.KEY_LENGTH];
        Arrays.fill(key, (byte) 7);
        AesSic cipher = new AesSic(key);

        byte[] block = PacketConvert.ToBytes(MessageConvert.toPacket(new AcceptMessage("pc-id", "run-token")));
        byte[] encrypted = new byte[Packet.PACKET_LENGTH];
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
}
