/*
 * Adds no fields; only the class differs from BrowseMessage, which checks the type.
 */
package com.lenovo.connect2.message.impl;

public class BrowseCountMessage extends BrowseMessage {

	public BrowseCountMessage(String id, byte browseType, String path) {
		super(id, browseType, path);
	}

}
