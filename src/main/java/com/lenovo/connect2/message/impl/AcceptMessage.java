/*
 * Pairs the inherited message id with a run token, which is set once in the constructor and only
 * read back afterwards.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class AcceptMessage extends Message {
	@Expose
	private String runToken;
	
	public String getRunToken(){
		return runToken;
	}

	public AcceptMessage(String id, String runToken) {
		super(id);
		this.runToken = runToken;
	}

}
