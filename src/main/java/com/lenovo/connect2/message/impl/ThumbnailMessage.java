/*
 * Carries thumbnail bytes for a media id with a response code, OK or not-found. Its fields lack
 * @Expose. getDataLength gives the packet room left after the id and media id, and getBufferLength
 * gives the bytes held.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Charsets;
import com.lenovo.connect2.message.Message;

public class ThumbnailMessage extends Message {
	public static final byte RESPONSE_OK = 0;
	public static final byte RESPONSE_NOT_FOUND = 1;
	private byte response;
	private byte[] thumbnail;
	private String mediaId;

	public ThumbnailMessage(String id, String mediaId, byte response, byte[] thumbnail) {
		super(id);
		this.mediaId = mediaId;
		this.response = response;
		// Null becomes an empty array, so getBufferLength returns 0.
		this.thumbnail = thumbnail == null ? new byte[0] : thumbnail;
	}

	public byte getResponse() {
		return this.response;
	}

	public byte[] getThumbnail() {
		return this.thumbnail;
	}
	
	public String getMediaId() {
		return this.mediaId;
	}

	// room left for thumbnail data in one packet after the id and media id
	public int getDataLength() {
		// With id "a1" (4 bytes) and media id "m" (2 bytes), the result is 8183 - 6 = 8177.
		return 8183
				- this.getId().getBytes(Charsets.UTF_16LE).length
				- this.getMediaId().getBytes(Charsets.UTF_16LE).length;
	}

	public int getBufferLength() {
		return this.thumbnail.length;
	}
	
}
