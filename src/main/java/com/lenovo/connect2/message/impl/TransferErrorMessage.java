/*
 * A message naming the item whose transfer failed; the message id goes to Message and the item id
 * is kept as a Gson-exposed field.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

/**
 * Reports an error in transferring the item with the given id
 */
public class TransferErrorMessage extends Message {

    @Expose
    private String itemId;

    public TransferErrorMessage(String id, String itemid) {
        super(id);
        // Null or empty item ids throw IllegalArgumentException.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(itemid));
        this.itemId = itemid;
    }

    public String getItemId() {
        return itemId;
    }
}
