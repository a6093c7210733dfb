/*
 * Answers a browse with an offset plus a FileItem list and a DirectoryItem list, keeping both list
 * references as passed in.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.core.DirectoryItem;
import com.lenovo.connect2.core.FileItem;

import java.util.List;

public class BrowseItemResultMessage extends BrowseMessage {
	@Expose
	private int offset;
	@Expose
	private List<FileItem> files;
	@Expose
	private List<DirectoryItem> dirs;
	
	public BrowseItemResultMessage(String id, byte browsetype, 
			String path, int offset, List<FileItem> files, List<DirectoryItem> dirs) {
		super(id, browsetype, path);
		
		// Offset must be zero or more, else IllegalArgumentException.
		Preconditions.checkArgument(offset > -1);
		
		this.offset = offset;
		// files must be non-null, else NullPointerException; dirs takes no check and may be null,
		// so callers of getDirs must handle null.
		this.files = Preconditions.checkNotNull(files);
		this.dirs = dirs;
	}
	
	public int getOffset(){
		return offset;
	}
	
	public List<FileItem> getFiles(){
		return files;
	}

	public List<DirectoryItem> getDirs() {
		return dirs;
	}
}
