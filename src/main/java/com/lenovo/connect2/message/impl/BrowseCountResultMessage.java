/*
 * Adds a count to a browse type and path.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;

public class BrowseCountResultMessage extends BrowseMessage {
	@Expose
	private int count;

	public BrowseCountResultMessage(String id, int count, byte browseType, String path) {
		super(id, browseType, path);
		
		// Zero is allowed; a negative count throws IllegalArgumentException.
		Preconditions.checkArgument(count > -1);
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
