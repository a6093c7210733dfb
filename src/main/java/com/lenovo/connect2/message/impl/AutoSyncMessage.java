/*
 * Holds a media-kind value and an action value for a message id, stored unchecked and read back
 * through the getters.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class AutoSyncMessage extends Message {
	
	/**
	 * Each kind is a single bit, so kinds combine by OR: photo with video is 0x1 | 0x4 = 0x5.
	 */
	public static final byte KIND_PHOTO = 0x1;
	public static final byte KIND_AUDIO = 0x2;
	public static final byte KIND_VIDEO = 0x4;
	
	/**
	 * Actions are plain values 0 to 2, not bits, so they do not combine.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_COPY = 1;
	public static final int ACTION_MOVE = 2;
	
	@Expose
	private int kinds;
	@Expose
	private int actions;
	
	public AutoSyncMessage(String id, int kinds, int actions) {
		super(id);
		
		this.kinds = kinds;
		this.actions = actions;
	}
	
	public int getKinds() {
		return kinds;
	}
	
	public int getActions() {
		return actions;
	}
}
