package com.lenovo.connect2.protocol;

import com.google.common.base.Preconditions;

import java.util.Locale;

/**
  * <table summary="">
 * <tr>
 * <td>Magic</td>
 * <td>Version</td>
 * <td>Packet Type</td>
 * <td>Message Type</td>
 * <td>Content Length</td>
 * <td>Content</td>
 * </tr>
 * <tr>
 * <td>1 Byte</td>
 * <td>1 Byte</td>
 * <td>1 Byte</td>
 * <td>1 Byte</td>
 * <td>4 Bytes</td>
 * <td>variable length</td>
 * </tr>
 * </table>
 *
 */
public abstract class Packet {

	/**
	 * Every packet on the wire is exactly 8192 bytes; BODY_LENGTH leaves 8184 for the body.
	 */
	public static final int PACKET_LENGTH = 8 * 1024;

	public static final int HEADER_LENGTH = 8;

	public static final int BODY_LENGTH = PACKET_LENGTH - HEADER_LENGTH;

	public static final byte MAGIC = 0x2B;

	/**
	 * Packet type definitions
	 */
	public static final byte PACKET_TYPE_HEARTBEAT = 0x00;

	/**
	 * Packet type definitions
	 */
	public static final byte PACKET_TYPE_COMMAND = 0x01;

	/**
	 * Packet type definitions
	 */
	public static final byte PACKET_TYPE_DATA = 0x02;

	/**
	 * Protocol Version 1
	 */
	public static final byte VERSION1 = 0x01;

	/**
	 * Broadcast message
	 */
	public static final byte MESSAGE_TYPE_BROADCAST = 0x7F;

	/**
	 * Ignore this message.
	 */
	public static final byte MESSAGE_TYPE_IGNORE = 0x00;

	/**
	 * Connect to server
	 */
	public static final byte MESSAGE_TYPE_CONNECT = 0x01;

	/**
	 * Cancel the message
	 */
	public static final byte MESSAGE_TYPE_CANCEL = 0x02;

	/**
	 * Disconnect from server
	 */
	public static final byte MESSAGE_TYPE_DISCONNECT = 0x03;

	/**
	 * Accepted the message
	 */
	public static final byte MESSAGE_TYPE_ACCEPT = 0x04;

	/**
	 * Reject the message
	 */
	public static final byte MESSAGE_TYPE_REJECT = 0x05;

	/**
	 * Unpair
	 */
	public static final byte MESSAGE_TYPE_UNPAIR = 0x0F;

	/**
	 * Cancel the transfer
	 */
	public static final byte MESSAGE_TYPE_CANCEL_TRANSFER = 0x23;

	/**
	 * Values are not ordered by number; 0x50 sits apart from the 0x2x and 0x3x groups.
	 */
	public static final byte MESSAGE_TYPE_REMOVE = 0x50;

	/**
	 * Browse items count per category.
	 */
	public static final byte MESSAGE_TYPE_BROWSE_COUNT = 0x30;

	/**
	 * Result of the browse items count per category.
	 */
	public static final byte MESSAGE_TYPE_BROWSE_COUNT_RESULT = 0x31;

	public static final byte MESSAGE_TYPE_BROWSE_ITEMS = 0x32;

	public static final byte MESSAGE_TYPE_BROWSE_ITEMS_RESULT = 0x33;

	/**
	 * Pull request message
	 */
	public static final byte MESSAGE_TYPE_PULL = 0x34;

	public static final byte MESSAGE_TYPE_THUMBNAIL = 0x35;

	public static final byte MESSAGE_TYPE_AUTO_SYNC = 0x36;

	public static final byte MESSAGE_TYPE_PHONE_INFO = 0x37;

	/**
	 * Transfer file list
	 */
	public static final byte MESSAGE_TYPE_FILE_LIST = 0x20;

	public static final byte MESSAGE_TYPE_FILE_DATA = 0x21;

	public static final byte MESSAGE_TYPE_FOLDER_DATA = 0x22;

	public static final byte MESSAGE_TYPE_RESUME_LIST = 0x26;

	public static final byte MESSAGE_TYPE_RESUME = 0x27;

	public static final byte MESSAGE_TYPE_TRANSFER_ERROR = 0x24;

	public static final byte MESSAGE_TYPE_TRANSFER_COMPLETE = 0x25;

	private byte version;

	private byte pType;

	private byte mType;

	private int bodyLength;

	private byte[] body;

	/**
	 * version must be positive, pType and mType non-negative, so 0x7F is the largest usable type;
	 * bodyLength 0 pairs with a null body, else it equals body.length.
	 */
	protected Packet(byte version, byte pType, byte mType, int bodyLength, byte[] body) {
		Preconditions.checkArgument(version > 0);
		Preconditions.checkArgument(pType > -1);
		Preconditions.checkArgument(mType > -1);
		Preconditions.checkArgument((bodyLength == 0 && body == null) || (body != null && body.length == bodyLength));

		this.version = version;
		this.pType = pType;
		this.mType = mType;
		this.bodyLength = bodyLength;
		this.body = body;
	}

	public byte getVersion() {
		return this.version;
	}

	public byte getPacketType() {
		return this.pType;
	}

	public byte getMessageType() {
		return this.mType;
	}

	public int getBodyLength() {
		return this.bodyLength;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * Logical size only; PacketConvert always emits the full PACKET_LENGTH buffer.
	 */
	public int getLength() {
		return HEADER_LENGTH + bodyLength;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "[version: %02X][pType: %02X][mType: %02X][bodyLength: %d]", this.version, this.pType, this.mType, this.bodyLength);
	}
}
