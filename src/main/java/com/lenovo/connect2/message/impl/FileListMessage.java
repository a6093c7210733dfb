/*
 * Splits a list of items into messages whose Gson JSON fits one packet. build grows a window over
 * the list one item at a time and re-serializes the candidate message at each step. When the JSON
 * passes the limit, it closes the window. Every message records the full item count. The private
 * constructor copies each window into an array, which the separator pass and the getters then work
 * on.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.core.Item;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.util.GsonManager;

import java.util.LinkedList;
import java.util.List;

public class FileListMessage extends Message {
	@Expose
	private Item[] itemList;
	@Expose
	private int totalcount;
	@Expose
	private boolean isForAutoSync;

	/**
	 * total may be 0 with any list; otherwise the list must be non-null and no longer than total.
	 * A null list becomes an empty array.
	 */
	private FileListMessage(String id, int total, List<Item> list,boolean isForAutoSync) {
		super(id);

		Preconditions
				.checkArgument(total == 0 || (list != null && total >= list.size()));

		this.itemList = list != null ? list.toArray(new Item[list.size()])
				: new Item[0];
		this.totalcount = total;
		this.isForAutoSync = isForAutoSync;
	}
	
	public void TransferWindowsSeparatorToJavaSeparator(){
		for(Item item : this.itemList){
			item.TranferWindowsSeparatorToJavaSeparator();
		}
	}
	
	public boolean isForAutoSync(){
		return isForAutoSync;
	}

	public Item[] getItemList() {
		return itemList;
	}

	public void setItemList(Item[] itemList) {
		this.itemList = itemList;
	}

	public int getTotalCount() {
		return totalcount;
	}

	public void setTotalCount(int totalCount) {
		this.totalcount = totalCount;
	}

	public static List<FileListMessage> build(String id, List<Item> list,boolean isForAutoSync) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		// Length is measured in UTF-16LE, so id "abc" gives 6 bytes and a limit of 8000 - 6 - 4 =
		// 7990.
		int idLen = id.getBytes(Charsets.UTF_16LE).length;

		// packet content space minus the id and the 4-byte count field
		int oneMsgMaxLength = 8000 - idLen - 4;

		final int totalCounts = (list == null) ? 0 : list.size();

		FileListMessage msg = null;

		List<FileListMessage> result = new LinkedList<FileListMessage>();

		int beginIndex = 0;
		int endIndex = 1;

		// A null or empty list still yields one message, with no items and a count of 0.
		if (list == null || list.size() == 0) {
			msg = new FileListMessage(id, totalCounts, null, isForAutoSync);
			result.add(msg);
		}

		else {
			while (endIndex <= totalCounts) {
				msg = new FileListMessage(id, totalCounts, list.subList(
						beginIndex, endIndex), isForAutoSync);

				String json = GsonManager.getGson().toJson(msg);

				if (json.getBytes(Charsets.UTF_16LE).length > oneMsgMaxLength) {
					// Emits the window minus the item that overflowed it. The next window starts
					// at that item, so with items 0..4 overflowing at item 3, the first batch is
					// 0..2. An item that overflows a window of its own goes alone.
					int end = endIndex - 1 > beginIndex ? endIndex - 1 : endIndex;
					FileListMessage curMsg = new FileListMessage(id,
							totalCounts, list.subList(beginIndex,
									end), isForAutoSync);

					result.add(curMsg);

					// Clearing msg keeps the overflowing window from also being added after the
					// loop.
					msg = null;
					beginIndex = end;
					endIndex = end + 1;

				} else {
					endIndex++;
				}
			}

			// Adds the final window, which fit the limit, unless the loop ended right after an
			// emit.
			if (msg != null) {
				result.add(msg);
			}
		}

		return result;
	}
}
