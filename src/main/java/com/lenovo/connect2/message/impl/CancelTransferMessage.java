/*
 * Carries one item id beside the message id, for a transfer cancel.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class CancelTransferMessage extends Message {
	@Expose
	private String itemId;

	public CancelTransferMessage(String id, String itemid) {
		super(id);
		
		// A null or empty item id throws IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(itemid));
		this.itemId = itemid;
	}
	
	public String getItemId(){
		return itemId;
	}

}
