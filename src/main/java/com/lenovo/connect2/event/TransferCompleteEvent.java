/*
 * Event carrying a transfer count; the constructor throws IllegalArgumentException unless the
 * count is at least one.
 */
package com.lenovo.connect2.event;

import com.google.common.base.Preconditions;

public class TransferCompleteEvent {
    private int count;

    public TransferCompleteEvent(int count) {
        Preconditions.checkArgument(count > 0);

        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
