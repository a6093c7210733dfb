/*
 * Reports two storage sizes as primitive longs, so neither can be null.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class PhoneInfoMessage extends Message {
  @Expose
  private long availableSize;
  @Expose
  private long totalSize;

  /**
   * Arguments come as total then available, the reverse of the field order, so a swap at a call
   * site still compiles.
   */
  public PhoneInfoMessage(String id, long totalSize, long availableSize) {
    super(id);
    this.availableSize = availableSize;
    this.totalSize = totalSize;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getAvailableSize() {
    return availableSize;
  }
}
