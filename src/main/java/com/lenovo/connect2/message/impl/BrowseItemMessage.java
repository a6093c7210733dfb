/*
 * Extends a browse request with an offset and a length, both checked to be non-negative, and
 * requires a non-empty path.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public class BrowseItemMessage extends BrowseMessage {
	@Expose
	private int offset;
	@Expose
	private int length;
	
	public BrowseItemMessage(String id, byte browsetype, String path,  int offset, int length) {
		super(id, browsetype, path);
		// Repeats the four-type check that BrowseMessage already applied in super.
		Preconditions.checkArgument(
				browsetype == TYPE_AUDIO 
				|| browsetype == TYPE_IMAGE
				|| browsetype == TYPE_VIDEO
				|| browsetype == TYPE_FILES
				);
		// BrowseMessage accepts any path, so a null or empty path is rejected here.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(path));
		// Zero passes for both values; -1 throws IllegalArgumentException.
		Preconditions.checkArgument(offset > -1);
		Preconditions.checkArgument(length > -1);
		
		this.offset = offset;
		this.length = length;
	}
	
	public int getOffset(){
		return offset;
	}
	
	public int getLength(){
		return length;
	}
	
}
