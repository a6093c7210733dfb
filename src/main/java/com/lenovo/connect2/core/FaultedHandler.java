/*
 * Callback with no arguments or result, invoked through handleFaulted.
 */
package com.lenovo.connect2.core;

public interface FaultedHandler
{
    void handleFaulted();
}
