package com.lenovo.connect2.protocol.v1;

import com.lenovo.connect2.protocol.Packet;

public class GeneralPacket extends Packet {

	public GeneralPacket(byte messageType, byte[] body) {
		super((byte) 1, (byte) 1, messageType, body.length, body);
	}


}
