/*
 * Converts between Message objects and wire packets in both directions. Outgoing messages become
 * UTF-8 JSON in a GeneralPacket tagged by getMessageType, except file-data and thumbnail messages,
 * which are packed into a binary DataPacket with little-endian integers and length-prefixed
 * strings. Incoming packets are dispatched on their type byte in fromPacket: JSON bodies go
 * through Gson via fromBytes, and the two binary bodies are parsed field by field in the order the
 * encoders wrote them, with readBytes bounding every length. Decoding failures in the binary paths
 * give null rather than an exception.
 */
package com.lenovo.connect2.message;

import android.support.annotation.Nullable;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lenovo.connect2.message.impl.AcceptMessage;
import com.lenovo.connect2.message.impl.AutoSyncMessage;
import com.lenovo.connect2.message.impl.BroadcastMessage;
import com.lenovo.connect2.message.impl.BrowseCountMessage;
import com.lenovo.connect2.message.impl.BrowseCountResultMessage;
import com.lenovo.connect2.message.impl.BrowseItemMessage;
import com.lenovo.connect2.message.impl.BrowseItemResultMessage;
import com.lenovo.connect2.message.impl.CancelMessage;
import com.lenovo.connect2.message.impl.CancelTransferMessage;
import com.lenovo.connect2.message.impl.ConnectMessage;
import com.lenovo.connect2.message.impl.DisconnectMessage;
import com.lenovo.connect2.message.impl.FileDataMessage;
import com.lenovo.connect2.message.impl.FileListMessage;
import com.lenovo.connect2.message.impl.FolderDataMessage;
import com.lenovo.connect2.message.impl.PhoneInfoMessage;
import com.lenovo.connect2.message.impl.PullMessage;
import com.lenovo.connect2.message.impl.RejectMessage;
import com.lenovo.connect2.message.impl.RemoveMessage;
import com.lenovo.connect2.message.impl.ResumeListMessage;
import com.lenovo.connect2.message.impl.ResumeMessage;
import com.lenovo.connect2.message.impl.ThumbnailMessage;
import com.lenovo.connect2.message.impl.TransferCompleteMessage;
import com.lenovo.connect2.message.impl.TransferErrorMessage;
import com.lenovo.connect2.message.impl.UnpairMessage;
import com.lenovo.connect2.protocol.Packet;
import com.lenovo.connect2.protocol.v1.DataPacket;
import com.lenovo.connect2.protocol.v1.GeneralPacket;
import com.lenovo.connect2.util.GsonManager;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class MessageConvert {

	private static final String TAG = "MessageConvert";

	/**
	 * Overload resolution picks this method whenever the argument's static type is Message, even
	 * for file-data or thumbnail messages, so the instanceof checks are what route those two to
	 * their binary encoders instead of JSON.
	 */
	public static Packet toPacket(Message msg) {
		Packet packet;
		if( msg instanceof FileDataMessage)
		{
			packet = toPacket((FileDataMessage)msg);
		}
		else if(msg instanceof ThumbnailMessage) {
		    packet = toPacket((ThumbnailMessage)msg);
        }
		else packet = new GeneralPacket(getMessageType(msg), GsonManager.getGson().toJson(msg).getBytes(Charsets.UTF_8));
		return packet;
	}
	/**
	 * Chosen at compile time when the static type is BroadcastMessage; it sets the broadcast type
	 * directly instead of looking it up through getMessageType.
	 */
	public static Packet toPacket(BroadcastMessage msg) {
		Preconditions.checkNotNull(msg);
		return new GeneralPacket(Packet.MESSAGE_TYPE_BROADCAST, GsonManager.getGson().toJson(msg).getBytes(Charsets.UTF_8));
	}
	public static Packet toPacket(FileDataMessage msg) {
		Preconditions.checkNotNull(msg);
		// Each length stays 0 when its string is null or empty; otherwise it is the byte length of
		// the encoded form, which the receiver uses to slice that field.
		int idlen = 0, itemidlen = 0, relativePathLen = 0, namelen = 0;
		if (!Strings.isNullOrEmpty(msg.getId())) {
			idlen = msg.getIdBytes().length;
		}
		if (!Strings.isNullOrEmpty(msg.getItemid())) {
			itemidlen = msg.getItemidBytes().length;
		}
		if (!Strings.isNullOrEmpty(msg.getRelativePath())) {
			relativePathLen = msg.getRelativePathBytes().length;
		}
		if (!Strings.isNullOrEmpty(msg.getName())) {
			namelen = msg.getNameBytes().length;
		}
        // retry until the buffer can be allocated
        while (true) {
            try {
                // Layout: four length-prefixed strings (id, item id, relative path, name), then
                // offset (8 bytes), buffer length (4), file length (8), then the data.
                // Integer.reverseBytes before the big-endian putInt gives little-endian on the
                // wire, so a length of 4 is written as 04 00 00 00. With a 4-byte id, 4-byte item
                // id, empty path and 6-byte name, data begins at 16 + 14 + 20 = 50.
                byte[] buffer;
                // The body is always Packet.BODY_LENGTH long because array() returns the whole
                // backing array, leaving zeros after the data; the receiver uses the buffer-length
                // field, not the body size, to know how much data is real. Fields that do not fit
                // throw BufferOverflowException, which this loop does not catch.
                buffer = ByteBuffer.allocate(Packet.BODY_LENGTH).
                        putInt(Integer.reverseBytes(idlen))
                        .put(msg.getIdBytes())
                        .putInt(Integer.reverseBytes(itemidlen))
                        .put(msg.getItemidBytes())
                        .putInt(Integer.reverseBytes(relativePathLen))
                        .put(msg.getRelativePathBytes())
                        .putInt(Integer.reverseBytes(namelen))
                        .put(msg.getNameBytes())
                        .putLong(Long.reverseBytes(msg.getOffset()))
                        .putInt(Integer.reverseBytes(msg.getBufferLength()))
                        .putLong(Long.reverseBytes(msg.getFileLength()))
                        .put(msg.getData()).array();
                return new DataPacket(buffer, Packet.MESSAGE_TYPE_FILE_DATA);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the loop requests a collection, waits 100 ms and rebuilds
                // the whole buffer; there is no retry limit, so the method returns only once
                // allocation succeeds.
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // An interrupt during the wait is printed and the retry continues.
                    ie.printStackTrace();
                }
            }
        }
	}

    public static Packet toPacket(ThumbnailMessage msg) {
        Preconditions.checkNotNull(msg);
        int idlen = 0, mediaidlen = 0;
        if (!Strings.isNullOrEmpty(msg.getId())) {
            // Thumbnail strings use UTF-16LE, two bytes per basic character, so an id "ab" gives
            // idlen 4.
            idlen = msg.getId().getBytes(Charsets.UTF_16LE).length;
        }
        if (!Strings.isNullOrEmpty(msg.getMediaId())) {
            mediaidlen = msg.getMediaId().getBytes(Charsets.UTF_16LE).length;
        }
        // retry until the buffer can be allocated
        while (true) {
            try {
                // Layout: id length, id, media id length, media id, the response (read back by the
                // decoder as one byte), buffer length, thumbnail bytes, each int little-endian.
                // Capacity comes from getDataLength, so that value must cover every field or put
                // throws BufferOverflowException, which escapes the retry loop.
                byte[] bytes = ByteBuffer.allocate(msg.getDataLength()).putInt(Integer.reverseBytes(idlen))//lsb
                            .put(msg.getId().getBytes(Charsets.UTF_16LE))
                            .putInt(Integer.reverseBytes(mediaidlen))//lsb
                            .put(msg.getMediaId().getBytes(Charsets.UTF_16LE))
                            .put(msg.getResponse()).putInt(Integer.reverseBytes(msg.getBufferLength()))//lsb
                            .put(msg.getThumbnail()).array();
                return new DataPacket(bytes, Packet.MESSAGE_TYPE_THUMBNAIL);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

	@Nullable
	public static String getItemIdFromBodyBytes(Packet packet) {
		Preconditions.checkNotNull(packet.getBody());
		try{
			ByteBuffer bb = ByteBuffer.wrap(packet.getBody());
			int idLen = Integer.reverseBytes(bb.getInt());
			readBytes(bb, idLen);
			int itemidlen = Integer.reverseBytes(bb.getInt());//lsb
			byte[] itemid = readBytes(bb, itemidlen);
			return new String(itemid, Charsets.UTF_16LE);
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirrors the file-data encoder field for field, decoding every string as UTF-16LE; a change
	 * to the order or widths on one side must be made on the other.
	 */
	private static FileDataMessage fileDataFromBodyBytes(byte[] bytes) {
		Preconditions.checkNotNull(bytes);
		ByteBuffer bb;
		try{
			bb = ByteBuffer.wrap(bytes);
			int idLen = Integer.reverseBytes(bb.getInt());//lsb
			byte[] id = readBytes(bb, idLen);
			int itemidlen = Integer.reverseBytes(bb.getInt());//lsb
			byte[] itemid = readBytes(bb, itemidlen);
			int relativePathLen = Integer.reverseBytes(bb.getInt());//lsb
			byte[] relativePath = readBytes(bb, relativePathLen);
			int namelen = Integer.reverseBytes(bb.getInt());//lsb
			byte[] name = readBytes(bb, namelen);
			long offset = Long.reverseBytes(bb.getLong());
			int buflen = Integer.reverseBytes(bb.getInt());//lsb
			long filelen = Long.reverseBytes(bb.getLong());
			// The data slice is sized by the buffer-length field, not by what remains, so any zero
			// padding after it is ignored.
			byte[] data = readBytes(bb, buflen);
			// The constructor takes name before relativePath, the reverse of their order on the
			// wire.
			FileDataMessage fd = new FileDataMessage(new String(id, Charsets.UTF_16LE), new String(itemid, Charsets.UTF_16LE)
					, new String(name,Charsets.UTF_16LE), new String(relativePath, Charsets.UTF_16LE));
			fd.setData(data);
			fd.setBufferLength(buflen);
			fd.setOffset(offset);
			fd.setFileLength(filelen);
			return fd;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}

    @Nullable
    private static ThumbnailMessage thumbnailFromBodyBytes(byte[] bytes) {
        Preconditions.checkNotNull(bytes);
        ByteBuffer bb;
        try {
            bb = ByteBuffer.wrap(bytes);
            int idLen = Integer.reverseBytes(bb.getInt());//lsb
            byte[] id = readBytes(bb, idLen);
            int mediaidLen = Integer.reverseBytes(bb.getInt());//lsb
            byte[] mediaid = readBytes(bb, mediaidLen);
            // A single response byte sits between the media id and the thumbnail length.
            byte resp = bb.get();
            int datalen = Integer.reverseBytes(bb.getInt());//lsb
            byte[] data = readBytes(bb, datalen);
            return new ThumbnailMessage(new String(id,Charsets.UTF_16LE), new String(mediaid,Charsets.UTF_16LE), resp, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Rejects negative lengths and lengths beyond what remains, for example 12 requested with 10
	 * left, before allocating, so a corrupt prefix never sizes an array larger than the body. The
	 * three callers catch the exception and return null.
	 */
	private static byte[] readBytes(ByteBuffer bb, int len) {
		if (len < 0 || len > bb.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] out = new byte[len];
		bb.get(out);
		return out;
	}

	/**
	 * Decodes a UTF-8 JSON body into the given class. A null body fails with NullPointerException
	 * and an empty one with IllegalArgumentException, and fromPacket does not catch either. The
	 * result type is not tied to clazz, so the caller must assign it to a compatible type.
	 */
	public static <T> T fromBytes(byte[] bodyBytes, Class<? extends Message> clazz) {
		Preconditions.checkNotNull(bodyBytes);
		Preconditions.checkArgument(bodyBytes.length != 0);
		String json = new String(bodyBytes, Charsets.UTF_8);
		return GsonManager.fromJson(json, clazz);
	}

	@Nullable
	public static Message fromPacket(Packet packet) {
		Preconditions.checkNotNull(packet);
		Message message = null;
		switch (packet.getMessageType()) {
		case Packet.MESSAGE_TYPE_CONNECT: {
			message = fromBytes(packet.getBody(), ConnectMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_CANCEL: {
			message = fromBytes(packet.getBody(), CancelMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_DISCONNECT: {
			message = fromBytes(packet.getBody(), DisconnectMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_ACCEPT: {
			message = fromBytes(packet.getBody(), AcceptMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_REJECT: {
			message = fromBytes(packet.getBody(), RejectMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_FILE_LIST: {
			message = fromBytes(packet.getBody(), FileListMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_FILE_DATA: {
			message = fileDataFromBodyBytes(packet.getBody());
			break;
		}
		case Packet.MESSAGE_TYPE_FOLDER_DATA: {
			message = fromBytes(packet.getBody(), FolderDataMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_CANCEL_TRANSFER: {
			message = fromBytes(packet.getBody(), CancelTransferMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_TRANSFER_ERROR: {
			message = fromBytes(packet.getBody(), TransferErrorMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_TRANSFER_COMPLETE: {
			message = fromBytes(packet.getBody(), TransferCompleteMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_BROWSE_COUNT: {
			message = fromBytes(packet.getBody(), BrowseCountMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_BROWSE_ITEMS: {
			message = fromBytes(packet.getBody(), BrowseItemMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_PULL: {
			message = fromBytes(packet.getBody(), PullMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_THUMBNAIL: {
			message = thumbnailFromBodyBytes(packet.getBody());
			break;
		}
		case Packet.MESSAGE_TYPE_AUTO_SYNC: {
			message = fromBytes(packet.getBody(), AutoSyncMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_BROADCAST: {
			message = fromBytes(packet.getBody(), BroadcastMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_UNPAIR: {
			message = fromBytes(packet.getBody(), UnpairMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_PHONE_INFO: {
			message = fromBytes(packet.getBody(), PhoneInfoMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_REMOVE: {
			message = fromBytes(packet.getBody(), RemoveMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_RESUME: {
			message = fromBytes(packet.getBody(), ResumeMessage.class);
			break;
		}
		case Packet.MESSAGE_TYPE_RESUME_LIST: {
			message = fromBytes(packet.getBody(), ResumeListMessage.class);
			break;
		}
		default:
			break;
		}
		return message;
	}

	/**
	 * The first matching instanceof branch wins, so if one listed class extends another, the
	 * earlier branch decides the type byte.
	 */
	public static byte getMessageType(Message msg) {
		Preconditions.checkNotNull(msg);
		// Messages matching no branch keep this value, which toPacket still sends.
		byte res = Packet.MESSAGE_TYPE_IGNORE;
		if (msg instanceof ConnectMessage) {
			res = Packet.MESSAGE_TYPE_CONNECT;
		} else if (msg instanceof CancelMessage) {
			res = Packet.MESSAGE_TYPE_CANCEL;
		} else if (msg instanceof DisconnectMessage) {
			res = Packet.MESSAGE_TYPE_DISCONNECT;
		} else if (msg instanceof AcceptMessage) {
			res = Packet.MESSAGE_TYPE_ACCEPT;
		} else if (msg instanceof RejectMessage) {
			res = Packet.MESSAGE_TYPE_REJECT;
		} else if (msg instanceof FileListMessage) {
			res = Packet.MESSAGE_TYPE_FILE_LIST;
		} else if (msg instanceof FileDataMessage) {
			res = Packet.MESSAGE_TYPE_FILE_DATA;
		} else if (msg instanceof FolderDataMessage) {
			res = Packet.MESSAGE_TYPE_FOLDER_DATA;
		} else if (msg instanceof CancelTransferMessage) {
			res = Packet.MESSAGE_TYPE_CANCEL_TRANSFER;
		} else if (msg instanceof TransferErrorMessage) {
			res = Packet.MESSAGE_TYPE_TRANSFER_ERROR;
		} else if (msg instanceof TransferCompleteMessage) {
			res = Packet.MESSAGE_TYPE_TRANSFER_COMPLETE;
		} else if(msg instanceof BrowseCountMessage){
			res = Packet.MESSAGE_TYPE_BROWSE_COUNT;
		} else if(msg instanceof BrowseCountResultMessage){
			res = Packet.MESSAGE_TYPE_BROWSE_COUNT_RESULT;
		} else if(msg instanceof BrowseItemMessage){
			res = Packet.MESSAGE_TYPE_BROWSE_ITEMS;
		} else if(msg instanceof BrowseItemResultMessage){
			res = Packet.MESSAGE_TYPE_BROWSE_ITEMS_RESULT;
		} else if(msg instanceof PullMessage) {
			res = Packet.MESSAGE_TYPE_PULL;
		} else if(msg instanceof ThumbnailMessage) {
			res = Packet.MESSAGE_TYPE_THUMBNAIL;
		} else if(msg instanceof AutoSyncMessage) {
			res = Packet.MESSAGE_TYPE_AUTO_SYNC;
		} else if(msg instanceof BroadcastMessage) {
		    res = Packet.MESSAGE_TYPE_BROADCAST;
        } else if(msg instanceof UnpairMessage) {
            res = Packet.MESSAGE_TYPE_UNPAIR;
        } else if(msg instanceof PhoneInfoMessage) {
            res = Packet.MESSAGE_TYPE_PHONE_INFO;
        } else if(msg instanceof RemoveMessage) {
		    res = Packet.MESSAGE_TYPE_REMOVE;
        } else if(msg instanceof ResumeMessage) {
			res = Packet.MESSAGE_TYPE_RESUME;
        } else if(msg instanceof ResumeListMessage) {
			res = Packet.MESSAGE_TYPE_RESUME_LIST;
        }
		return res;
	}
}
