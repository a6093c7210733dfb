/*
 * Wraps a payload as a version-1 data packet whose length field is the body length.
 */
package com.lenovo.connect2.protocol.v1;

import com.lenovo.connect2.protocol.Packet;

public class DataPacket extends Packet {

	public DataPacket(byte[] body, byte mType) {
		super(VERSION1, PACKET_TYPE_DATA, mType, body.length, body);
	}


}
