package com.lenovo.connect2.message.impl;

import com.lenovo.connect2.message.Message;

/**
 * Carries only the message id.
 */
public class DisconnectMessage extends Message {
	public DisconnectMessage(String id) {
		super(id);
	}
}
