/*
 * Checked exception thrown when a received frame fails validation; it carries one byte-coded
 * reason from the ERROR_ constants and no message or cause.
 */
package com.lenovo.connect2.protocol;

public class PacketException extends Exception {

	public static final byte ERROR_BAD_MAGIC = 0x00;

	public static final byte ERROR_BAD_VERSION = 0x01;

	public static final byte ERROR_BODY_TOO_SHORT = 0x02;

	public static final byte ERROR_HEARTBEAT_OVERFLOW = 0x03;

	public static final byte ERROR_BAD_PACKET_TYPE = 0x04;

	private byte errorType;

	public PacketException(byte errorType) {
		this.errorType = errorType;
	}

	public byte getErrorType() {
		return errorType;
	}
}
