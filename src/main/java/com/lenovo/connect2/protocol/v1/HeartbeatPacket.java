/*
 * Builds an empty version-1 heartbeat packet with zero length and message type
 * MESSAGE_TYPE_IGNORE.
 */
package com.lenovo.connect2.protocol.v1;

import com.lenovo.connect2.protocol.Packet;

public class HeartbeatPacket extends Packet {

	public HeartbeatPacket() {
		super(VERSION1, PACKET_TYPE_HEARTBEAT, MESSAGE_TYPE_IGNORE, 0, new byte[0]);
	}

}
