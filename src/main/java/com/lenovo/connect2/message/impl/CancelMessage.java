/*
 * Carries only the inherited message id and adds no fields.
 */
package com.lenovo.connect2.message.impl;

import com.lenovo.connect2.message.Message;

public class CancelMessage extends Message {
	public CancelMessage(String id) {
		super(id);
	}
}
