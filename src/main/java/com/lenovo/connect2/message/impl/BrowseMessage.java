/*
 * Base for the browse messages: it holds a browse type and a path, and checks the type in its
 * constructor, which each subclass runs through super.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public abstract class BrowseMessage extends Message {
	public static final byte TYPE_AUDIO = 1;
	public static final byte TYPE_IMAGE = 2;
	public static final byte TYPE_VIDEO = 3;
	public static final byte TYPE_FILES = 4;
	
	@Expose
	private byte browsetype;
	@Expose
	private String path;

	protected BrowseMessage(String id, byte bType, String path) {
		super(id);
		
		// Any value other than 1 to 4 throws IllegalArgumentException.
		Preconditions.checkArgument(bType == TYPE_AUDIO 
				|| bType == TYPE_IMAGE 
				|| bType == TYPE_VIDEO
				|| bType == TYPE_FILES);
		this.browsetype = bType;
		
		// The path is stored unchecked; a subclass that needs it non-empty checks it itself.
		this.path = path;
	}

	public byte getBrowseType() {
		return browsetype;
	}
	
	public String getPath(){
		return path;
	}


}
