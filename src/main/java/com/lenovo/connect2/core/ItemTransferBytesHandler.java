/*
 * Callback receiving an item id and its count of transferred bytes.
 */
package com.lenovo.connect2.core;

public interface ItemTransferBytesHandler
{
    void handle(String itemId, long transferredBytes);
}
