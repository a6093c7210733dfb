/*
 * Packs a list of items into one or more messages, each small enough in Gson JSON for one packet.
 * build widens a window over the list one item at a time and serializes the candidate at each
 * step. It cuts the window once the JSON goes over the limit. Every message carries the full item
 * count. The private constructor turns each window into the array used by the getters and the
 * separator pass.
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

public class ResumeListMessage extends Message {
	@Expose
	private Item[] itemList;
	@Expose
	private int totalcount;
	@Expose
	private boolean isForAutoSync;

	/**
	 * A total of 0 accepts any list; any other total needs a non-null list no longer than it. Null
	 * is stored as an empty array.
	 */
	private ResumeListMessage(String id, int total, List<Item> list,
			boolean isForAutoSync) {
		super(id);

		Preconditions
				.checkArgument(total == 0 || (list != null && total >= list.size()));

		this.itemList = list != null ? list.toArray(new Item[list.size()])
				: new Item[0];
		this.totalcount = total;
		this.isForAutoSync = isForAutoSync;
	}

	/**
	 * Delegates to each item in turn; an empty array leaves nothing to convert.
	 */
	public void TransferWindowsSeparatorToJavaSeparator() {
		for (Item item : this.itemList) {
			item.TranferWindowsSeparatorToJavaSeparator();
		}
	}

	public boolean isForAutoSync() {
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

	public static List<ResumeListMessage> build(String id, List<Item> list,
			boolean isForAutoSync) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(id));

		// Counting in UTF-16LE, id "r1" gives 4 bytes, so the limit becomes 8000 - 4 - 4 = 7992.
		int idLen = id.getBytes(Charsets.UTF_16LE).length;

		// packet content space minus the id and the 4-byte count field
		int oneMsgMaxLength = 8000 - idLen - 4;

		final int totalCounts = (list == null) ? 0 : list.size();

		ResumeListMessage msg = null;

		List<ResumeListMessage> result = new LinkedList<ResumeListMessage>();

		int beginIndex = 0;
		int endIndex = 1;

		// With no items, the result is a single empty message whose count is 0.
		if (list == null || list.size() == 0) {
			msg = new ResumeListMessage(id, totalCounts, null, isForAutoSync);
			result.add(msg);
		}

		else {
			while (endIndex <= totalCounts) {
				msg = new ResumeListMessage(id, totalCounts, list.subList(
						beginIndex, endIndex), isForAutoSync);

				String json = GsonManager.getGson().toJson(msg);

				if (json.getBytes(Charsets.UTF_16LE).length > oneMsgMaxLength) {
					// Emits the window without the overflowing item, and the next window starts at
					// that item. An item that overflows a window of its own goes alone.
					int end = endIndex - 1 > beginIndex ? endIndex - 1 : endIndex;
					ResumeListMessage curMsg = new ResumeListMessage(id,
							totalCounts, list.subList(beginIndex,
									end), isForAutoSync);

					result.add(curMsg);

					// Dropping msg stops this overflowing window from being added again after the
					// loop.
					msg = null;
					beginIndex = end;
					endIndex = end + 1;

				} else {
					endIndex++;
				}
			}

			// The last window that fit is added here, unless it was already emitted as an
			// overflow.
			if (msg != null) {
				result.add(msg);
			}
		}

		return result;
	}
}
