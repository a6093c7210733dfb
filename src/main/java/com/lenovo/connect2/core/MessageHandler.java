/*
 * Callback that receives one Message and returns nothing.
 */
package com.lenovo.connect2.core;

import com.lenovo.connect2.message.Message;

public interface MessageHandler
{
    void handle(Message message);
}
