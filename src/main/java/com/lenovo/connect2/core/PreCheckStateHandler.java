/*
 * Callback given an item id, returning a boolean pre-check result.
 */
package com.lenovo.connect2.core;

public interface PreCheckStateHandler
{
    boolean handlePreCheckState(String itemId);
}
