/*
 * A message with no payload beyond the id passed to Message.
 */
package com.lenovo.connect2.message.impl;

import com.lenovo.connect2.message.Message;

/**
 * A command to unpair
 */
public class UnpairMessage extends Message {

    public UnpairMessage(String id) {
        super(id);
    }

}
