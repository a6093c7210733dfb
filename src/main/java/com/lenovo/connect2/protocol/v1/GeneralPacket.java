/*
 * Wraps a payload as a version-1 command packet, taking the length field from the body.
 */
package com.lenovo.connect2.protocol.v1;

import com.lenovo.connect2.protocol.Packet;

public class GeneralPacket extends Packet {

	public GeneralPacket(byte messageType, byte[] body) {
		super(VERSION1, PACKET_TYPE_COMMAND, messageType, body.length, body);
	}


}
