/*
 * Converts between Packet objects and fixed-size 8 KB frames: an 8-byte header of magic, version,
 * packet type, message type and a little-endian body length, followed by the body and the rest of
 * the frame. ToV1Packet checks the header and builds the subtype matching the packet type.
 */
package com.lenovo.connect2.protocol;

import com.google.common.base.Preconditions;
import com.lenovo.connect2.protocol.v1.DataPacket;
import com.lenovo.connect2.protocol.v1.GeneralPacket;
import com.lenovo.connect2.protocol.v1.HeartbeatPacket;

import java.nio.ByteBuffer;

public class PacketConvert {

	@SuppressWarnings("unused")
	private static final String TAG = "PacketConvert";

	public static byte[] ToBytes(Packet p) {
		Preconditions.checkNotNull(p);
		while (true) {
			try {
				// A fresh zero-filled 8192-byte frame is returned whatever the body size; the
				// length is byte-reversed before the big-endian putInt, so a length of 5 is
				// written as 05 00 00 00. On OutOfMemoryError it runs gc, sleeps 100 ms and
				// retries without limit.
				return ByteBuffer.allocate(Packet.PACKET_LENGTH).put(Packet.MAGIC).put(p.getVersion()).put(p.getPacketType()).put(p.getMessageType()).putInt(Integer.reverseBytes(p.getBodyLength())).put(p.getBody()).array();
			} catch (OutOfMemoryError oom) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void ToBytes(Packet p, byte[] dataBuffer) {
		Preconditions.checkNotNull(p);
		Preconditions.checkArgument(dataBuffer != null && dataBuffer.length == Packet.PACKET_LENGTH);
		while (true) {
			try {
				// Writes from index 0 into the caller's buffer; bytes past the body keep whatever
				// they held before.
				ByteBuffer.wrap(dataBuffer).put(Packet.MAGIC).put(p.getVersion()).put(p.getPacketType()).put(p.getMessageType()).putInt(Integer.reverseBytes(p.getBodyLength())).put(p.getBody());
				break;
			} catch (OutOfMemoryError oom) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Packet ToV1Packet(byte[] bytes) throws PacketException {
		Preconditions.checkNotNull(bytes);
		Preconditions.checkArgument(bytes.length == Packet.PACKET_LENGTH);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		if (buffer.get() != Packet.MAGIC) throw new PacketException(PacketException.ERROR_BAD_MAGIC);
		byte version = buffer.get();
		if (version != Packet.VERSION1) throw new PacketException(PacketException.ERROR_BAD_VERSION);
		byte pType = buffer.get();
		byte mType = buffer.get();
		int bodyLength = Integer.reverseBytes(buffer.getInt());
		// After the header 8184 bytes remain, so any stored length above that, or a negative one,
		// is rejected.
		if (bodyLength < 0 || bodyLength > buffer.remaining()) throw new PacketException(PacketException.ERROR_BODY_TOO_SHORT);
		byte[] body = new byte[bodyLength];
		buffer.get(body);
		Packet packet;
		switch (pType) {
		case Packet.PACKET_TYPE_HEARTBEAT:
			if (bodyLength != 0) {
				throw new PacketException(PacketException.ERROR_HEARTBEAT_OVERFLOW);
			}
			packet = new HeartbeatPacket();
			break;
		case Packet.PACKET_TYPE_COMMAND:
			packet = new GeneralPacket(mType, body);
			break;
		case Packet.PACKET_TYPE_DATA:
			packet = new DataPacket(body, mType);
			break;
		default:
			throw new PacketException(PacketException.ERROR_BAD_PACKET_TYPE);
		}
		return packet;
	}
}
