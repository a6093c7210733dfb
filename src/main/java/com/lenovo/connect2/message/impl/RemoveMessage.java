/*
 * Carries a path beside the message id; the path is stored without any check.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class RemoveMessage extends Message {
	@Expose
	private String path;
	public RemoveMessage(String id, String path) {
		super(id);
		this.path = path;
	}
	
	public String getPath(){
		return path;
	}

}
