/*
 * Carries only the inherited message id, with nothing else.
 */
package com.lenovo.connect2.message.impl;

import com.lenovo.connect2.message.Message;

public class RejectMessage extends Message {

	public RejectMessage(String id) {
		super(id);
	}

}
