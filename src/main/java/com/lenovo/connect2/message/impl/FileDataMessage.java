/*
 * Carries one chunk of file content with the ids, name and relative path that identify it. The
 * constructor encodes each identifying string to UTF-16LE once and caches the bytes. Offset,
 * lengths and data are filled in afterwards through setters. getDataLength subtracts the cached
 * byte lengths from 8148 to give the room left for data in one packet. No field here carries
 * @Expose.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.util.FileNameHelper;

public class FileDataMessage extends Message {
	private String itemid;
	/**
	 * Each string field is paired with its UTF-16LE bytes, which stay null when the string is null
	 * or empty; the relative path bytes are the exception.
	 */
	private byte[] itemIdBytes;

	private String name;
	private byte[] nameBytes;

	private String relativePath;
	private byte[] relativePathBytes;

	/**
	 * The constructor does not set these four, so they hold 0 or null until their setters run.
	 */
	private long offset;
	private int bufferLength;
	private long fileLength;
	private byte[] data;
	
	private byte[] idBytes;

	public FileDataMessage(String id, String itemId, String name,
			String relativePath) {

		super(id);

		idBytes = null;
		itemIdBytes = null;
		nameBytes = null;
		relativePathBytes = null;

		Preconditions.checkNotNull(!Strings.isNullOrEmpty(id));
		Preconditions.checkNotNull(!Strings.isNullOrEmpty(itemId));
		Preconditions.checkNotNull(!Strings.isNullOrEmpty(name));
		Preconditions.checkNotNull(!Strings.isNullOrEmpty(relativePath));

		this.itemid = itemId;
		this.name = name;
		this.relativePath = relativePath;

		if (!Strings.isNullOrEmpty(id)) {
			this.idBytes = id.getBytes(Charsets.UTF_16LE);
		}

		if (!Strings.isNullOrEmpty(itemid)) {
			this.itemIdBytes = itemid.getBytes(Charsets.UTF_16LE);
		}

		if (!Strings.isNullOrEmpty(name)) {
			this.nameBytes = name.getBytes(Charsets.UTF_16LE);
		}

		// Null becomes "" here so getBytes has a string to work on; an empty path then encodes to
		// an empty array rather than null.
		relativePath = Strings.isNullOrEmpty(relativePath) ? "" : relativePath;

		this.relativePathBytes = relativePath.getBytes(Charsets.UTF_16LE);
	}
	
	/**
	 * Only the strings change; the byte arrays keep what the constructor encoded, and
	 * getDataLength measures those arrays.
	 */
	public void TranferWindowsSeparatorToJavaSeparator(){
		relativePath = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(relativePath);
		name = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(name);
	}

	public byte[] getIdBytes() {
		return this.idBytes;
	}

	public String getItemid() {
		return itemid;
	}

	public byte[] getItemidBytes() {
		return itemIdBytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getNameBytes() {
		return nameBytes;
	}

	public String getRelativePath() {
		return Strings.isNullOrEmpty(relativePath) ? "" : relativePath;
	}

	public byte[] getRelativePathBytes() {
		return relativePathBytes;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public int getBufferLength() {
		return bufferLength;
	}

	public void setBufferLength(int bufferLength) {
		this.bufferLength = bufferLength;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * With id "ab" (4 bytes), item id "c" (2), name "x.txt" (10) and an empty path (0), the result
	 * is 8148 - 16 = 8132. A null or empty string counts as 0 bytes.
	 */
	public int getDataLength() {
		int idLen = 0;
		int itemIdLen = 0;
		int relativeLen = 0;
		int nameLen = 0;

		if (Strings.isNullOrEmpty(this.getId())) {
			idLen = 0;
		} else {
			idLen = idBytes.length;
		}

		if (Strings.isNullOrEmpty(this.getItemid())) {
			itemIdLen = 0;
		} else {
			itemIdLen = itemIdBytes.length;
		}

		if (Strings.isNullOrEmpty(this.getRelativePath())) {
			relativeLen = 0;
		} else {
			relativeLen = relativePathBytes.length;
		}

		if (Strings.isNullOrEmpty(this.getName())) {
			nameLen = 0;
		} else {
			nameLen = nameBytes.length;
		}
		
		// room left for file data in one packet after the variable-length fields
		return 8148 - idLen - itemIdLen - relativeLen - nameLen;
	}
}
