/*
 * Callback given an item id that answers with a boolean result.
 */
package com.lenovo.connect2.core;

public interface ItemTransferStateHandler
{
    boolean handle(String itemId);

}
