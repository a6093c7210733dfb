package com.lenovo.connect2.protocol.v1;

import com.lenovo.connect2.protocol.Packet;

public class DataPacket extends Packet {

	public DataPacket(byte[] body, byte mType) {
		super((byte) 1, (byte) 2, mType, body.length, body);
	}


}
