/*
 * Requests items by a type byte and a list of ids, with a thumbnail flag; all values are stored
 * unchecked.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

import java.util.List;

public class PullMessage extends Message {
	@Expose
	private byte type;
	@Expose
	private List<String> ids;
	@Expose
	private boolean thumbnail;

	public PullMessage(String id, byte type, List<String> ids, boolean thumbnail) {
		super(id);
		this.type = type;
		// The list reference is kept without a copy and may be null.
		this.ids = ids;
		this.thumbnail = thumbnail;
	}

	public byte getType() {
		return this.type;
	}
	
	public boolean isThumbnail() {
		return this.thumbnail;
	}

	public List<String> getIds() {
		return this.ids;
	}

}
