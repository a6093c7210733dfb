/*
 * Base for protocol messages: holds an id, marked @Expose for Gson, that the constructor rejects
 * with IllegalArgumentException when null or empty.
 */
package com.lenovo.connect2.message;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;

public abstract class Message {
	@Expose
	private String id;

	protected Message(String id) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));
		this.id = id;
	}

	/**
	 * This message id, never null or empty
	 */
	public String getId() {
		return id;
	}

}
