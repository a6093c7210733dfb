/*
 * Holds just the inherited message id.
 */
package com.lenovo.connect2.message.impl;

import com.lenovo.connect2.message.Message;

public class ResumeMessage extends Message {

	public ResumeMessage(String id) {
		super(id);
	}
}
