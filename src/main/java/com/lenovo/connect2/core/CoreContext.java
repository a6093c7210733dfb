/*
 * Runs one pairing session with a remote device: incoming messages from the TCP channel are
 * dispatched to handlers, and outgoing transfers are driven by a background loop. Items to send go
 * into sendingQueue, where the loop started in the constructor takes the first pending one and
 * streams it as file or folder data messages. Items the peer announces go into receivingQueue and
 * are written to disk as their data arrives. Both paths share the connection state: setState
 * publishes it and, once the link is lost, marks unfinished outgoing items as socket errors.
 * Browse, auto-sync and pull requests fill lookup maps that later pulls and resume lists read to
 * find the items to send.
 */
package com.lenovo.connect2.core;

import android.content.Context;
import android.os.PowerManager;

import bolts.Task;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Uninterruptibles;
import com.lenovo.connect2.channel.TcpChannel;
import com.lenovo.connect2.event.CoreContextStateEvent;
import com.lenovo.connect2.event.TransferCompleteEvent;
import com.lenovo.connect2.media.AudioItem;
import com.lenovo.connect2.media.ImageItem;
import com.lenovo.connect2.media.MediaItem;
import com.lenovo.connect2.media.MediaStoreManager;
import com.lenovo.connect2.media.VideoItem;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.message.impl.AcceptMessage;
import com.lenovo.connect2.message.impl.AutoSyncMessage;
import com.lenovo.connect2.message.impl.BrowseCountMessage;
import com.lenovo.connect2.message.impl.BrowseCountResultMessage;
import com.lenovo.connect2.message.impl.BrowseItemMessage;
import com.lenovo.connect2.message.impl.BrowseItemResultMessage;
import com.lenovo.connect2.message.impl.BrowseMessage;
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
import com.lenovo.connect2.net.NetworkManager;
import com.lenovo.connect2.util.FileNameHelper;
import com.lenovo.connect2.util.FileOperationHelper;
import com.lenovo.connect2.util.LocalLog;
import com.lenovo.connect2.util.Path;
import com.lenovo.connect2.util.PhoneInfoHelper;
import com.tmtron.greenannotations.EventBusGreenRobot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;

/**
 * The three handler interfaces let a channel hand incoming messages to this object and ask about
 * outgoing items by id; both item lookups go through sendingQueue only.
 */
@EBean
public class CoreContext implements MessageHandler, ItemTransferStateHandler, ItemTransferBytesHandler {

    /**
     * Connection states numbered consecutively from 0 (idle) to 7 (disconnected); every change
     * made here goes through setState so that it is posted as an event.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = STATE_IDLE + 1;
    public static final int STATE_CONNECTED = STATE_CONNECTING + 1;
    public static final int STATE_REJECTED = STATE_CONNECTED + 1;
    public static final int STATE_CANCELED = STATE_REJECTED + 1;
    public static final int STATE_FAILED = STATE_CANCELED + 1;
    public static final int STATE_LOSING_CONNECTION = STATE_FAILED + 1;
    public static final int STATE_DISCONNECTED = STATE_LOSING_CONNECTION + 1;

    private static final String TAG = "CoreContext";

    /**
     * Read by the background send loop and by sendFile's chunk loop, which keeps sending only
     * while this is STATE_CONNECTED.
     */
    private int state;
    /**
     * Auto-sync candidates keyed by media store id; filled by handleAutoSyncList and read by
     * handleAutoSync and handleResumeList to find the item the peer asked for.
     */
    private Map<String, FileItem> autoSyncMap;
    /**
     * Files inside folders, keyed by item id + relative path + name: on the sending side for
     * subfolder files, on the receiving side so later chunks of a file reuse the same FileItem.
     */
    private Map<String, FileItem> childrenMap;
    /**
     * Browsed items, keyed by media store id for audio, image and video, and by browse path plus
     * name for plain files; handlePull reads it to turn requested ids into items to send.
     */
    private Map<String, Item> browseItemMap;
    /**
     * Start time stamped on every item of the current batch; set when sessionFileList is empty and
     * reset to -1 by clearAllList.
     */
    private long currentSessionTime;
    @Bean
    NetworkManager networkManager;
    @SystemService
    PowerManager powerManager;
    @EventBusGreenRobot
    EventBus eventBus;
    @Bean
    LocalDevice localDevice;
    @Bean
    MediaStoreManager mediaStoreManager;
    @Bean
    com.lenovo.connect2.security.SecurityManager securityManager;
    @Pref
    Config_ config;
    private TcpChannel channel;
    private RemoteDevice remoteDevice;
    private Context context;
    /**
     * Items of the current batch; an empty list marks the start of a new session in handleFileList
     * and handleResumeList.
     */
    private List<Item> sessionFileList;

    /**
     * Items announced by the peer and being received; kept after completion so later lookups and
     * the completion check still see them.
     */
    private BlockingQueue<Item> receivingQueue;
    /**
     * Items queued to send; entries stay in the queue after they finish, and the send loop only
     * takes ones in STATE_PENDING.
     */
    private BlockingQueue<Item> sendingQueue;

    /**
     * Device of the session that ended, saved on a channel fault or in clear; handleAccept
     * compares it with the accepting device to decide between resuming and dropping the queues.
     */
    private RemoteDevice preRemoteDevice;
    /**
     * Iterators of a LinkedBlockingQueue are weakly consistent, so callers may walk the queue
     * while the send loop and the handlers change it.
     */
    public Iterator<Item> getSendingQueue(){
        return sendingQueue.iterator();
    }

    public Iterator<Item> getReceivingQueue(){
        return receivingQueue.iterator();
    }

    /**
     * Keeps only the application context, so this object does not hold an activity alive, and
     * starts the send loop that runs for the object's whole lifetime.
     */
    public CoreContext(Context context_) {
        context = Preconditions.checkNotNull(context_).getApplicationContext();
        state = STATE_IDLE;
        sendingQueue = new LinkedBlockingQueue<Item>();
        receivingQueue = new LinkedBlockingQueue<Item>();
        sessionFileList = new LinkedList<Item>();
        childrenMap = new HashMap<String, FileItem>();
        // pulls read it on a background task while browses fill it
        browseItemMap = Collections.synchronizedMap(new HashMap<String, Item>());
        autoSyncMap = new HashMap<String, FileItem>();

        // Endless polling loop on a bolts background thread: when no item is pending it sleeps 100
        // ms and looks again.
        Task.callInBackground(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                while (true) {
                    // Takes the first item in queue order whose state is STATE_PENDING; items in
                    // any other state are skipped.
                    Item item = CoreContext.this.getSendingItem();
                    if (item == null) {
                        Thread.sleep(100);
                        continue;
                    }
                    try {
                        // Only file and directory items are sent; an item of any other type is
                        // left as it is.
                        switch (item.getType()) {
                            case Item.TYPE_FILE:
                                CoreContext.this.sendFile((FileItem) item, item.getTransferredInBytes());
                                break;
                            case Item.TYPE_DIRECTORY:
                                CoreContext.this.sendDirectory((DirectoryItem) item, true);
                                break;
                        }
                    } catch (IOException ex) {
                        // failed, so that the loop goes on to the next item
                        item.setState(Item.STATE_IOERROR);
                        if (CoreContext.this.channel != null) {
                            CoreContext.this.channel.send(new TransferErrorMessage(CoreContext.this.localDevice.getId(), item.getId()));
                        }
                    }
                }
            }
        });
    }

    /**
     * The device on the other end; replaced with an empty RemoteDevice by clear after an unpair.
     */
    public RemoteDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void setRemoteDevice(RemoteDevice remoteDevice_) {
        remoteDevice = remoteDevice_;
    }

    public TcpChannel getChannel(){
        return channel;
    }

    /**
     * Passing null detaches this object's handlers from the current channel and closes it; a
     * non-null channel gets this object as message and transfer-state handler, a fault handler,
     * and is started.
     */
    public void setChannel(final TcpChannel channel_) {
        if (channel_ == null) {
            if (channel != null) {
                channel.setMessageHandler(null);
                channel.setOnFaultedHandler(null);
                channel.setItemTransferStateHandler(null);
                channel.close();
            }
        }
        channel = channel_;
        if (channel != null) {
            channel.setMessageHandler(this);
            channel.setItemTransferStateHandler(this);
            // Order matters on a fault: the state change first makes send loops stop and marks
            // pending or transferring items as socket errors, then the channel is dropped, and the
            // device is saved so that a reconnect by the same device can resume.
            channel.setOnFaultedHandler(new FaultedHandler() {
                @Override
                public void handleFaulted() {
                    CoreContext.this.setState(STATE_LOSING_CONNECTION);
                    CoreContext.this.setChannel(null);
                    CoreContext.this.preRemoteDevice = CoreContext.this.remoteDevice;
                }
            });
            channel.start();
        }
    }

    public int getState(){
        return state;
    }
    /**
     * Once the link is failed, losing or disconnected, every outgoing item still pending or
     * transferring becomes STATE_SOCKETERROR, which also makes the send loop stop picking it up;
     * in any other state nothing changes.
     */
    private void UpdateSendItemState(){
        if (state == STATE_FAILED || state == STATE_LOSING_CONNECTION|| state == STATE_DISCONNECTED) {
            Iterator<Item> it = this.sendingQueue.iterator();
            while (it.hasNext()) {
                Item item = it.next();
                if((item.getState() != Item.STATE_TRANSFERRING ) && (item.getState() != Item.STATE_PENDING)){
                    continue;
                }
                item.setState(Item.STATE_SOCKETERROR);
            }
        }
    }
    /**
     * False as soon as any item in either queue is pending, transferring or stuck on a socket
     * error; two empty queues give true.
     */
    public boolean getIsCompleted(){
        boolean isCompleted = true;
        Iterator<Item> it = this.sendingQueue.iterator();
        while(it.hasNext()){
            Item item = it.next();
            if((item.getState() == Item.STATE_SOCKETERROR) || (item.getState() == Item.STATE_TRANSFERRING) || (item.getState() == Item.STATE_PENDING)){
                isCompleted= false;
                break;
            }
        }
        it = this.receivingQueue.iterator();
        while(it.hasNext()){
            Item item = it.next();
            if((item.getState() == Item.STATE_SOCKETERROR) || (item.getState() == Item.STATE_TRANSFERRING)|| (item.getState() == Item.STATE_PENDING)){
                isCompleted= false;
                break;
            }
        }
        return isCompleted;
    }
    /**
     * The event is posted sticky, so a subscriber that registers later still receives the latest
     * state.
     */
    public void setState(int state_) {
        state = state_;
        eventBus.postSticky(new CoreContextStateEvent(state_));
        UpdateSendItemState();
    }

    /**
     * Does nothing when already connected or when there is no channel; random is passed through to
     * the peer unchanged inside the connect message.
     */
    public void connect(String random) {
        if (state != STATE_CONNECTED && channel != null) {
            ConnectMessage message = new ConnectMessage(localDevice.getId(), localDevice.getName(), localDevice.getState(),
                    localDevice.getOS(), localDevice.getOSVersion(), localDevice.getModel(),
                    localDevice.getType(), localDevice.getIPAddress(),
                    random, localDevice.getAppVersion(), localDevice.getRunToken(),
                    localDevice.getAvailableSize(), localDevice.getTotalSize());
            channel.send(message);
        }
    }

    /**
     * Only a connected session tells the peer; the local pairing data is cleared in either case,
     * and a failure while clearing is printed and swallowed.
     */
    public void unpair() {
        if (state == STATE_CONNECTED && channel != null) {
            UnpairMessage message = new UnpairMessage(localDevice.getId());
            channel.send(message);
            setState(STATE_DISCONNECTED);
            // The sending thread takes from its buffer every 100 ms: give it time to write the
            // message before handleUnpair closes the channel and clears the buffer.
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }
        try {
            handleUnpair();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IllegalArgumentException for a null or empty list; the peer is sent the file list
     * before the items are queued, so it knows each item id before any data for it arrives.
     */
    public void send(List<Item> items) {
        Preconditions.checkArgument(items != null && items.size() > 0);
        List<FileListMessage> messages = FileListMessage.build(localDevice.getId(), items, false);
        for (FileListMessage message : messages) {
            if (channel != null) {
                channel.send(message);
            }
        }
        addSendingItems(items);
    }

    /**
     * Streams a file from byte transferredBytes on, one FileDataMessage per chunk of the message's
     * data length. If getDataLength returned 4096, a 10000-byte file sent from 0 goes as offsets
     * 0, 4096 and 8192, the last carrying 1808 bytes.
     */
    private void sendFile(FileItem item, long transferredBytes) throws IOException {

        // Opening at the given offset lets a resumed transfer continue where the peer's
        // acknowledged byte count left off.
        item.openRead(transferredBytes);
        long totalTransferredBytes = transferredBytes;
        if (item.getLength() != 0) {
            do {
                // Stops at the end of the file, or as soon as the item's state is no longer
                // transferring, for instance after a cancel message has set it to STATE_CANCELED.
                if (totalTransferredBytes >= item.getLength() || item.getState() != Item.STATE_TRANSFERRING) {
                    return;
                }
                FileDataMessage message = new FileDataMessage(localDevice.getId(), item.getId(), item.getName(), item.getRelativePath());
                byte[] buffer = new byte[message.getDataLength()];
                int bytesRead = item.read(buffer, 0, buffer.length);
                // An end of stream or empty read ends the file without sending anything more.
                if (bytesRead <= 0) {
                    return;
                }
                message.setOffset(totalTransferredBytes);
                message.setData(buffer);
                // The buffer is always full size, so the receiver needs the real count for the
                // last, partly filled chunk.
                message.setBufferLength(bytesRead);
                message.setFileLength(item.getLength());
                if (channel != null) {
                    channel.send(message);
                }
                totalTransferredBytes += bytesRead;
            } while (state == STATE_CONNECTED);
            // the connection dropped while the file was still being sent
            item.setState(Item.STATE_SOCKETERROR);
        } else if (item.getState() == Item.STATE_TRANSFERRING && channel != null) {
            // A zero-length file still gets one message with no data, so that the receiver creates
            // it.
            FileDataMessage zeroByteFileMessage = new FileDataMessage(localDevice.getId(), item.getId(), item.getName(), item.getRelativePath());
            byte[] buffer = new byte[zeroByteFileMessage.getDataLength()];
            zeroByteFileMessage.setOffset(0);
            zeroByteFileMessage.setData(buffer);
            zeroByteFileMessage.setBufferLength(0);
            zeroByteFileMessage.setFileLength(0);
            if (channel != null) {
                channel.send(zeroByteFileMessage);
            }
        }

    }

    // for send folder on socket
    private void sendDirectory(DirectoryItem item, boolean firstSend) throws IOException {
        // A lost connection fails the folder at once instead of sending part of it.
        if (state != STATE_CONNECTED) {
            item.setState(Item.STATE_SOCKETERROR);
            return;
        }
        List<Item> children = item.getChildren();
        // Only the top-level call marks the folder as transferring; recursive calls go through the
        // one-argument overload.
        if (firstSend) {
            item.setState(Item.STATE_TRANSFERRING);
        }
        // An empty folder is sent as a single folder message so that the receiver creates it too.
        if (children.size() == 0 && channel != null) {
            FolderDataMessage zeroByteFolderMessage = new FolderDataMessage(localDevice.getId(), item.getId(), item.getName(), item.getRelativePath(), firstSend);
            if (channel != null) {
                channel.send(zeroByteFolderMessage);
            }
            return;
        }
        // The folder's transferred count is spread over the children in order to skip what the
        // peer already has. With 150 bytes done and children of 100 and 80 bytes, the first child
        // is skipped (100 <= 150) and the second resumes at 150 - 100 = 50.
        long totalTransferredBytes = 0;
        for (Item child : children) {
            if ((child.getLength() + totalTransferredBytes) <= item.getTransferredInBytes()) {
                totalTransferredBytes = totalTransferredBytes + child.getLength();
                continue;
            }
            // Offset inside this child where sending resumes; it is 0 when the child starts
            // exactly at the folder's transferred count.
            long toSendBytes = item.getTransferredInBytes() - totalTransferredBytes;
            child.setState(Item.STATE_PENDING);
            switch (child.getType()) {
                case Item.TYPE_FILE:
                    sendFile((FileItem) child, toSendBytes);
                    break;
                case Item.TYPE_DIRECTORY:
                    // A subfolder gets its resume offset through its own transferred count, which
                    // the recursive call then spreads over its children.
                    child.setTransferredInBytes(toSendBytes);
                    sendDirectory((DirectoryItem) child);
                    break;
            }
            // Checked after each child so that a drop stops the folder and marks it failed.
            if (state != STATE_CONNECTED) {
                item.setState(Item.STATE_SOCKETERROR);
                return;
            }
        }
    }

    // for sub folders; their files are registered in childrenMap
    private void sendDirectory(DirectoryItem item) throws IOException {
        if (state != STATE_CONNECTED) {
            item.setState(Item.STATE_SOCKETERROR);
            return;
        }
        List<Item> children = item.getChildren();
        if (children.size() == 0 && channel != null) {
            FolderDataMessage zeroByteFolderMessage = new FolderDataMessage(localDevice.getId(), item.getId(), item.getName(), item.getRelativePath(), false);
            if (channel != null) {
                channel.send(zeroByteFolderMessage);
            }
            return;
        }

        long totalTransferredBytes = 0;
        for (Item child : children) {

            if ((child.getLength() + totalTransferredBytes) <= item.getTransferredInBytes()) {
                totalTransferredBytes = totalTransferredBytes + child.getLength();
                continue;
            }
            long toSendBytes = item.getTransferredInBytes() - totalTransferredBytes;
            child.setState(Item.STATE_PENDING);
            switch (child.getType()) {
                case Item.TYPE_FILE:
                    // The key has the same shape as the one handleFileData builds on the receiving
                    // side: id + relative path + name.
                    String localfile = child.getId() + child.getRelativePath() + child.getName();
                    childrenMap.put(localfile, (FileItem) child);
                    sendFile((FileItem) child, toSendBytes);
                    break;
                case Item.TYPE_DIRECTORY:
                    child.setTransferredInBytes(toSendBytes);
                    sendDirectory((DirectoryItem) child);
                    break;
            }
            if (state != STATE_CONNECTED) {
                item.setState(Item.STATE_SOCKETERROR);
                return;
            }
        }
    }

    /**
     * Resets each item to pending and not received before queueing it; the send loop then picks
     * the items up in this order.
     */
    private void addSendingItems(List<Item> items) {
        for (Item item : items) {
            item.setState(Item.STATE_PENDING);
            item.setReceived(false);
            sendingQueue.add(item);
        }
    }

    /**
     * Returns null when nothing is pending, which makes the send loop sleep.
     */
    private Item getSendingItem() {
        Item item = null;
        for (Item i : this.sendingQueue) {
            if (i.getState() == Item.STATE_PENDING) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * Matches by id and returns the first match in queue order, or null; finished items stay in
     * the queue, so an old item with the same id can be found.
     */
    private Item getSendingItem(String itemId) {
        Item item = null;
        for (Item i : this.sendingQueue) {
            if (i.getId().equals(itemId)) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * Pending, transferring and failed items in both queues become canceled; completed and already
     * canceled items are left as they are.
     */
    private void cancelAllOngoingTransferItems() {
        for (Item i : this.receivingQueue) {
            if (i.getState() == Item.STATE_PENDING
                    || i.getState() == Item.STATE_TRANSFERRING
                    || i.getState() == Item.STATE_IOERROR
                    || i.getState() == Item.STATE_SOCKETERROR) {
                i.setState(Item.STATE_CANCELED);
            }
        }
        for (Item i : this.sendingQueue) {
            if (i.getState() == Item.STATE_PENDING
                    || i.getState() == Item.STATE_TRANSFERRING
                    || i.getState() == Item.STATE_IOERROR
                    || i.getState() == Item.STATE_SOCKETERROR) {
                i.setState(Item.STATE_CANCELED);
            }
        }
    }

    /**
     * Asked by the channel whether it should keep sending for this id; unknown ids and items in
     * any other state give false.
     */
    @Override
    public boolean handle(String itemId) {
        Item sendingItem = getSendingItem(itemId);
        return sendingItem != null && sendingItem.getState() == Item.STATE_TRANSFERRING;
    }

    /**
     * Records the byte count reported for an outgoing item, which later resumes start from;
     * ignored unless the item is currently transferring.
     */
    @Override
    public void handle(String itemId, long transferredBytes) {
        Item sendingItem = getSendingItem(itemId);
        if (sendingItem != null && sendingItem.getState() == Item.STATE_TRANSFERRING) {
            sendingItem.setTransferredInBytes(transferredBytes);
        }
    }

    /**
     * Single dispatch point for every incoming message; path-carrying messages get their
     * separators converted before the handler uses them, and message types not listed here are
     * ignored.
     */
    @Override
    public void handle(Message message) {

        if (message instanceof ConnectMessage) {
            handleConnect((ConnectMessage) message);
        } else if (message instanceof AcceptMessage) {
            handleAccept((AcceptMessage) message);
        } else if (message instanceof RejectMessage) {
            this.setState(STATE_REJECTED);
        } else if (message instanceof CancelMessage) {
            this.setState(STATE_CANCELED);
        } else if (message instanceof DisconnectMessage) {
            this.setState(STATE_DISCONNECTED);
        } else if (message instanceof FileListMessage) {
            FileListMessage msg = (FileListMessage) message;
            msg.TransferWindowsSeparatorToJavaSeparator();
            handleFileList(msg);
        } else if (message instanceof FileDataMessage) {
            FileDataMessage msg = (FileDataMessage) message;
            msg.TranferWindowsSeparatorToJavaSeparator();
            handleFileData(msg);
        } else if (message instanceof FolderDataMessage) {
            FolderDataMessage msg = (FolderDataMessage) message;
            msg.TransferWindowsSeparatorToJavaSeparator();
            handleFolderData(msg);
        } else if (message instanceof ResumeListMessage) {
            ResumeListMessage msg = (ResumeListMessage) message;
            msg.TransferWindowsSeparatorToJavaSeparator();
            handleResumeList(msg);
        } else if (message instanceof ResumeMessage) {
            ResumeMessage msg = (ResumeMessage) message;
            handleResume(msg);
        } else if (message instanceof CancelTransferMessage) {
            handleCancelTransfer((CancelTransferMessage) message);
        } else if (message instanceof TransferCompleteMessage) {
            handleTransferComplete((TransferCompleteMessage) message);
        } else if (message instanceof TransferErrorMessage) {
            handleTransferError((TransferErrorMessage) message);
        } else if (message instanceof BrowseCountMessage) {
            handleBrowseCount((BrowseCountMessage) message);
        } else if (message instanceof BrowseItemMessage) {
            handleBrowseItem((BrowseItemMessage) message);
        } else if (message instanceof PullMessage) {
            handlePull((PullMessage) message);
        } else if (message instanceof PhoneInfoMessage) {
            handlePhoneInfo((PhoneInfoMessage) message);
        } else if (message instanceof UnpairMessage) {
            // clear, called from handleUnpair, already detaches and closes the channel, so the
            // null check here normally finds no channel left.
            handleUnpair();
            if (channel != null) {
                channel.close();
            }
        } else if (message instanceof AutoSyncMessage) {
            handleAutoSyncList((AutoSyncMessage) message);
        } else if (message instanceof RemoveMessage) {
            handleRemove((RemoveMessage) message);
        }
    }


    /**
     * The peer accepted our connect request. If the accepting device has the same id and run token
     * as the previous session's, it is asked to resume; a different device drops every queue. With
     * no previous device the queues are kept.
     */
    private void handleAccept(AcceptMessage message) {
        setState(STATE_CONNECTED);
        if (preRemoteDevice != null) {
            if (message.getId().equals(preRemoteDevice.getId()) && message.getRunToken().equals(preRemoteDevice.getRunToken())) {
                ResumeMessage m = new ResumeMessage(this.localDevice.getId());
                if (channel != null) {
                    channel.send(m);
                }
            } else {
                clearAllList();
            }
        }
        // remoteDevice has to be non-null here; it is set up before connecting or replaced with an
        // empty device by clear.
        remoteDevice.setId(message.getId());
        remoteDevice.pair(config);
        remoteDevice.setRunToken(message.getRunToken());
    }

    /**
     * The peer asked to connect: its details become the current remote device, the state turns
     * connected and the reply carries our id and run token.
     */
    private void handleConnect(ConnectMessage message) {
        RemoteDevice remoteDevice_ = new RemoteDevice();
        remoteDevice_.setId(message.getId());
        remoteDevice_.setName(message.getName());
        remoteDevice_.setState(message.getState());
        remoteDevice_.setOS(message.getOS());
        remoteDevice_.setOSVersion(message.getOSversion());
        remoteDevice_.setModel(message.getModel());
        remoteDevice_.setType(message.getDeviceType());
        remoteDevice_.setIPAddress(message.getIPAddress());
        remoteDevice_.setRunToken(message.getRunToken());
        this.setRemoteDevice(remoteDevice_);

        setState(STATE_CONNECTED);

        AcceptMessage response = new AcceptMessage(localDevice.getId(), localDevice.getRunToken());
        if (channel != null) {
            channel.send(response);
        }

    }

    private void handleResume(ResumeMessage message) {
        ResumeSend();
    }

    /**
     * Tells the peer which received items are still unfinished so that it sends them again.
     * Socket-error items are reset to pending first, so the list holds every pending or
     * transferring item; nothing is sent when the list is empty or the session is not connected.
     */
    private void ResumeSend() {
        if (state != STATE_CONNECTED) {
            return;
        }
        List<Item> sendlist = new LinkedList<Item>();
        for (Item i : receivingQueue) {
            if (i.getState() == Item.STATE_SOCKETERROR) {
                i.setState(Item.STATE_PENDING);
            }
            if ((i.getState() != Item.STATE_SOCKETERROR) && (i.getState() != Item.STATE_PENDING) && (i.getState() != Item.STATE_TRANSFERRING)) {
                continue;
            }
            sendlist.add(i);
        }
        if (sendlist.size() > 0) {
            List<ResumeListMessage> messages = ResumeListMessage.build(localDevice.getId(), sendlist, false);
            for (ResumeListMessage msg : messages) {
                if (channel != null) {
                    channel.send(msg);
                }
            }
        }

    }

    /**
     * The peer lists items it wants resent together with the byte counts it already holds. Items
     * still in sendingQueue take that count and become pending again, so sendFile resumes from
     * there; ids not found there are looked up by media store id among the auto-sync items.
     */
    private void handleResumeList(ResumeListMessage message) {
        Item[] items = message.getItemList();
        if (items == null) {
            return;
        }
        // An empty session list means this list starts a new batch, which gets a fresh session
        // time.
        if (this.sessionFileList.size() == 0) {
            this.currentSessionTime = System.currentTimeMillis();
        }
        List<Item> temp = new ArrayList<Item>(items.length);
        for (Item item_ : items) {
            Item item = getSendingItem(item_.getId());
            if (item != null) {
                item.setSession(currentSessionTime);
                item.setTransferredInBytes(item_.getTransferredInBytes());
                item.setState(Item.STATE_PENDING);
                this.sessionFileList.add(item);
            } else {
                // Auto-sync items are queued again as they are, without the reported byte count.
                FileItem fileItem = autoSyncMap.get(item_.getMediastoreid());
                if (fileItem != null) {
                    sendingQueue.add(fileItem);
                    this.sessionFileList.add(fileItem);
                }
            }
        }
        if (temp.size() == message.getTotalCount()) {
            this.sessionFileList.clear();
        }
    }

    /**
     * The peer announces items it will send. Auto-sync lists are handled separately; all others
     * become new receiving items under the default folder, each starting pending with the
     * announced length and the peer's full path.
     */
    private void handleFileList(FileListMessage message) {
        Item[] items_ = message.getItemList();
        if (items_ == null) {
            return;
        }
        if (message.isForAutoSync()) {
            handleAutoSync(items_);
            return;
        }
        if (this.sessionFileList.size() == 0) {
            this.currentSessionTime = System.currentTimeMillis();
        }
        List<Item> items = new ArrayList<Item>(items_.length);
        for (Item item_ : items_) {
            // Only the name is joined to the default folder, so every announced item lands
            // directly in it whatever its path on the sender.
            String localfullpath = Path.combine(config.defaultDirectory().get(), item_.getName());
            // a name such as ".." would leave the default folder
            if (!MediaStoreManager.isInsideDirectory(new File(config.defaultDirectory().get()), new File(localfullpath))) {
                continue;
            }
            Item item = null;
            switch (item_.getType()) {
                case Item.TYPE_FILE:
                    // Any type other than file or directory yields no item and is dropped.
                    item = new FileItem(context, item_.getId(), localfullpath);
                    break;
                case Item.TYPE_DIRECTORY:
                    item = new DirectoryItem(context, item_.getId(), localfullpath);
                    break;
            }
            if (item != null) {
                item.setSession(currentSessionTime);
                item.setState(Item.STATE_PENDING);
                item.setLength(item_.getLength());
                item.setRemoteFullPath(item_.getFullName());
                items.add(item);
            }
        }
        // Marked received before it goes into the queue; put on this unbounded queue does not
        // block, and an interrupt only skips that one item.
        for (Item i : items) {
            try {
                i.setReceived(true);
                receivingQueue.put(i);
            } catch (InterruptedException e) {
            }
        }
        if (items.size() <= message.getTotalCount()) {
            for (Item i : items) {
                this.sessionFileList.add(i);
            }
        }
    }

    /**
     * Writes one incoming chunk. A top-level file is written directly; a chunk for a file inside a
     * received folder goes to a child FileItem created on the first chunk and reused afterwards
     * through childrenMap.
     */
    private void handleFileData(FileDataMessage message) {
        Item item_ = null;
        for (Item i : this.receivingQueue) {
            if (i.getId().equals(message.getItemid())) {
                item_ = i;
                break;
            }
        }

        // Chunks for unknown ids or for items already finished, canceled or failed are ignored.
        if (item_ != null && (item_.getState() == Item.STATE_PENDING || item_.getState() == Item.STATE_TRANSFERRING)) {
            if (item_.getType() == Item.TYPE_FILE) {
                FileItem fileItem = (FileItem) item_;

                try {
                    // Opening at the chunk's offset lets resumed transfers append where the
                    // earlier data stopped.
                    fileItem.openWrite(message.getOffset());
                    // a file of the same name and length completes in openWrite and is kept
                    if (fileItem.getState() != Item.STATE_COMPLETED) {
                        fileItem.write(message.getData(), 0, message.getData().length);
                    }
                } catch (Exception e) {
                    handleTransferError(item_);
                }
            } else {
                // Builds the child's path from the folder's local full name, the relative path and
                // the file name; a result outside the folder fails the whole folder.
                String localfullpath = FileNameHelper.rebuildChildrenFullName(message.getName(), item_.getFullName(), message.getRelativePath());
                if (!MediaStoreManager.isInsideDirectory(new File(item_.getFullName()), new File(localfullpath))) {
                    handleTransferError(item_);
                    return;
                }
                // Same key shape as on the sending side, so every chunk of one child file maps to
                // the same entry.
                String localfile = item_.getId() + message.getRelativePath() + message.getName();
                FileItem file;
                if (!this.childrenMap.containsKey(localfile)) {
                    file = new FileItem(context, localfile, localfullpath);
                    file.setRoot((DirectoryItem) item_);
                    file.setRelativePath(message.getRelativePath());
                    file.setState(Item.STATE_PENDING);
                    file.setLength(message.getFileLength());
                    file.setReceived(item_.isReceived);
                    this.childrenMap.put(localfile, file);
                } else {
                    file = this.childrenMap.get(localfile);
                }

                try {
                    file.openWrite(message.getOffset());
                    if (file.getState() != Item.STATE_COMPLETED) {
                        file.write(message.getData(), 0, message.getData().length);
                    }
                } catch (Exception e) {
                    handleTransferError(item_);
                }
            }
            // After the write the state of the item itself decides whether the peer gets a
            // completion or an error reply.
            if (item_.getState() == Item.STATE_COMPLETED) {
                this.handleTransferComplete(item_);
            }
            if (item_.getState() == Item.STATE_IOERROR || item_.getState() == Item.STATE_SOCKETERROR) {
                this.handleTransferError(item_);
            }
        }
    }

    /**
     * A root message sets the folder's local path under the default folder; any other message
     * creates a subfolder inside it, provided the path stays inside the folder.
     */
    private void handleFolderData(FolderDataMessage message) {
        Item item_ = null;
        for (Item i : this.receivingQueue) {
            if (i.getId().equals(message.getFolderId())) {
                item_ = i;
                break;
            }
        }
        if (item_ != null) {
            String itemPath = Path.combine(config.defaultDirectory().get(), item_.getName());
            if (!message.getIsRoot()) {
                itemPath = Path.combine(itemPath, message.getRelativePath());
                itemPath = Path.combine(itemPath, message.getName());
                if (!MediaStoreManager.isInsideDirectory(new File(item_.getFullName()), new File(itemPath))) {
                    handleTransferError(item_);
                    return;
                }
            }

            // Creates any missing parent folders as well.
            FileNameHelper.CreateHierarchicalDir(itemPath);
            if (message.getIsRoot()) {
                item_.setFullName(itemPath);
            }
            item_.setTransferredInBytes(item_.getTransferredInBytes());
            if (item_.getState() == Item.STATE_COMPLETED) {
                this.handleTransferComplete(item_);
            }
            if (item_.getState() == Item.STATE_IOERROR) {
                this.handleTransferError(item_);
            }
        }
    }

    /**
     * The receiving queue is searched first; only when the id is not there is the outgoing item
     * canceled, which makes sendFile stop at its next chunk.
     */
    private void handleCancelTransfer(CancelTransferMessage message) {
        Item item_ = null;
        for (Item i : this.receivingQueue) {
            if (i.getId().equals(message.getItemId())) {
                item_ = i;
                break;
            }
        }
        if (item_ != null) {
            item_.setState(Item.STATE_CANCELED);
        } else {

            item_ = this.getSendingItem(message.getItemId());
            if (item_ != null) {
                item_.setState(Item.STATE_CANCELED);
            }
        }

    }

    /**
     * The peer confirmed an item, either one we sent or one of ours it lists; receiving items are
     * searched before outgoing ones.
     */
    private void handleTransferComplete(TransferCompleteMessage message) {
        Item item_ = null;
        for (Item i : this.receivingQueue) {
            if (i.getId().equals(message.getItemId())) {
                item_ = i;
                break;
            }
        }
        if (item_ != null) {
            item_.setState(Item.STATE_COMPLETED);
        } else {

            item_ = this.getSendingItem(message.getItemId());
            if (item_ != null) {
                item_.setState(Item.STATE_COMPLETED);
            }
        }
    }

    /**
     * Same lookup order as completion: a receiving item with the id wins over an outgoing one.
     */
    private void handleTransferError(TransferErrorMessage message) {
        Item item_ = null;
        for (Item i : this.receivingQueue) {
            if (i.getId().equals(message.getItemId())) {
                item_ = i;
                break;
            }
        }
        if (item_ != null) {
            item_.setState(Item.STATE_IOERROR);
        } else {

            item_ = this.getSendingItem(message.getItemId());
            if (item_ != null) {
                item_.setState(Item.STATE_IOERROR);
            }
        }
    }

    /**
     * Replies with how many items of the requested kind exist. Plain files are counted only if the
     * default folder exists or can be created; an unknown browse type counts as 0.
     */
    private void handleBrowseCount(BrowseCountMessage message) {
        byte browseType = message.getBrowseType();
        List files = null;
        switch (browseType) {
            case BrowseMessage.TYPE_AUDIO:
                files = mediaStoreManager.getAllAudios();
                break;
            case BrowseMessage.TYPE_IMAGE:
                files = mediaStoreManager.getAllImages();
                break;
            case BrowseMessage.TYPE_VIDEO:
                files = mediaStoreManager.getAllVideos();
                break;
            case BrowseMessage.TYPE_FILES:
                if (Path.createDirectory(config.defaultDirectory().get())) {
                    String path = message.getPath();
                    files = mediaStoreManager.getAllItemsByPath(path);
                }
                break;
        }
        // A null list, from an unknown type or a failed folder, is reported as a count of 0.
        BrowseCountResultMessage resultMessage = new BrowseCountResultMessage(localDevice.getId(), files != null ? files.size() : 0, browseType, message.getPath());
        if (channel != null) {
            channel.send(resultMessage);
        }
    }

    /**
     * Replies with one page of items, indices offset up to offset + length - 1, clipped to the
     * list size, and remembers each sent item in browseItemMap for later pulls. With offset 20,
     * length 10 and 25 images, items 20 to 24 are sent.
     */
    private void handleBrowseItem(BrowseItemMessage message) {
        byte browseType = message.getBrowseType();
        int offset = message.getOffset();
        int length = message.getLength();
        String path = message.getPath();
        List<FileItem> files = new LinkedList<FileItem>();
        List<DirectoryItem> folders = null;
        switch (browseType) {
            case BrowseMessage.TYPE_AUDIO:
                List<? extends MediaItem> audios = mediaStoreManager.getAllAudios();
                if (audios != null) {
                    for (int i = offset; i < audios.size() && i < (offset + length); i++) {
                        MediaItem mediaItem = audios.get(i);
                        FileItem fileItem = new FileItem(context, mediaItem.getFullpath());
                        fileItem.setMediastoreid(mediaItem.getId());
                        fileItem.setLength(mediaItem.getSize());
                        files.add(fileItem);
                        // Any earlier entry for the key is replaced, so a pull always gets the
                        // FileItem from the latest browse.
                        if (browseItemMap.containsKey(fileItem.getMediastoreid())) {
                            browseItemMap.remove(fileItem.getMediastoreid());
                        }
                        browseItemMap.put(fileItem.getMediastoreid(), fileItem);
                    }
                }
                break;
            case BrowseMessage.TYPE_IMAGE:
                List<? extends MediaItem> images = mediaStoreManager.getAllImages();
                if (images != null) {
                    for (int i = offset; i < images.size() && i < (offset + length); i++) {
                        MediaItem mediaItem = images.get(i);
                        FileItem fileItem = new FileItem(context, mediaItem.getFullpath());
                        fileItem.setMediastoreid(mediaItem.getId());
                        fileItem.setLength(mediaItem.getSize());
                        files.add(fileItem);
                        if (browseItemMap.containsKey(fileItem.getMediastoreid())) {
                            browseItemMap.remove(fileItem.getMediastoreid());
                        }
                        browseItemMap.put(fileItem.getMediastoreid(), fileItem);
                    }
                }
                break;
            case BrowseMessage.TYPE_VIDEO:
                List<? extends MediaItem> videos = mediaStoreManager.getAllVideos();
                if (videos != null) {
                    for (int i = offset; i < videos.size() && i < (offset + length); i++) {
                        MediaItem mediaItem = videos.get(i);
                        FileItem fileItem = new FileItem(context, mediaItem.getFullpath());
                        fileItem.setMediastoreid(mediaItem.getId());
                        fileItem.setLength(mediaItem.getSize());
                        files.add(fileItem);
                        if (browseItemMap.containsKey(fileItem.getMediastoreid())) {
                            browseItemMap.remove(fileItem.getMediastoreid());
                        }
                        browseItemMap.put(fileItem.getMediastoreid(), fileItem);
                    }
                }
                break;
            case BrowseMessage.TYPE_FILES:
                if (Path.createDirectory(config.defaultDirectory().get())) {
                    List<Item> allItems = mediaStoreManager.getAllItemsByPath(path);
                    // folders stays null for media browses and is a list, possibly empty, for
                    // plain file browses.
                    if (folders == null) {
                        folders = new LinkedList<DirectoryItem>();
                    }
                    if (allItems != null) {
                        for (int i = offset; i < allItems.size() && i < (offset + length); i++) {
                            Item item = allItems.get(i);
                            if (item.getType() == Item.TYPE_DIRECTORY) {
                                folders.add((DirectoryItem) item);
                            } else {
                                files.add((FileItem) item);
                            }
                            // Key is the browse path with Java separators plus the item name, or
                            // just the name at the top level, matching what handlePull looks up.
                            String browseItemKey;
                            if (Strings.isNullOrEmpty(path)) {
                                browseItemKey = item.getName();
                            } else {
                                browseItemKey = Path.combine(FileNameHelper.TransferWindowsSeparatorToJavaSeparator(path), item.getName());
                            }
                            if (browseItemMap.containsKey(browseItemKey)) {
                                browseItemMap.remove(browseItemKey);
                            }
                            browseItemMap.put(browseItemKey, allItems.get(i));
                        }
                    }
                }
                break;
        }
        BrowseItemResultMessage resultMessage = new BrowseItemResultMessage(localDevice.getId(), browseType, path, offset, files, folders);
        if (channel != null) {
            channel.send(resultMessage);
        }
    }

    /**
     * Reports total and free space of external storage when it is available, otherwise of internal
     * storage.
     */
    private void handlePhoneInfo(PhoneInfoMessage message) {
        if (PhoneInfoHelper.externalMemoryAvailable()) {
            PhoneInfoMessage resultMessage = new PhoneInfoMessage(localDevice.getId(), PhoneInfoHelper.getTotalExternalMemorySize(), PhoneInfoHelper.getAvailableExternalMemorySize());
            if (channel != null) {
                channel.send(resultMessage);
            }
        } else {
            PhoneInfoMessage resultMessage = new PhoneInfoMessage(localDevice.getId(), PhoneInfoHelper.getTotalInternalMemorySize(), PhoneInfoHelper.getAvailableInternalMemorySize());
            if (channel != null) {
                channel.send(resultMessage);
            }
        }
    }

    /**
     * Thumbnails are answered right away, one message per id, and only for images and videos; full
     * items are looked up on a background task and queued for the send loop.
     */
    private void handlePull(final PullMessage message) {

        final byte type = message.getType();
        boolean isThumbnail = message.isThumbnail();
        final List<String> ids = message.getIds();
        if (isThumbnail) {
            if (type == BrowseMessage.TYPE_IMAGE || type == BrowseMessage.TYPE_VIDEO) {
                for (String id : ids) {
                    // Ids are parsed as numbers here, so an id that is not a number throws
                    // NumberFormatException.
                    byte[] imageData = mediaStoreManager.getThumbnailById(Long.valueOf(id), type);
                    ThumbnailMessage resultMessage = new ThumbnailMessage(localDevice.getId(), id, ThumbnailMessage.RESPONSE_OK, imageData);
                    if (channel != null) {
                        channel.send(resultMessage);
                    }
                }
            }
        } else {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    List<Item> sendItems = new LinkedList<Item>();
                    // media items are keyed by media store id, browsed files by path
                    if (type == BrowseMessage.TYPE_IMAGE || type == BrowseMessage.TYPE_AUDIO || type == BrowseMessage.TYPE_VIDEO) {
                        for (String id : ids) {
                            Item item = browseItemMap.get(id);
                            if (item != null) {
                                sendItems.add(item);
                            }
                        }
                    } else {
                        for (String id : ids) {
                            String path = FileNameHelper.TransferWindowsSeparatorToJavaSeparator(id);
                            Item item = browseItemMap.get(path);
                            if (item != null) {
                                sendItems.add(item);
                            }
                        }
                    }
                    // Ids not found in browseItemMap are skipped; an empty result queues nothing.
                    if (sendItems.size() > 0) {
                        addSendingItems(sendItems);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Confirms one received item to the peer, then posts a TransferCompleteEvent with the queue
     * size once every received item is completed, failed or canceled; with no channel nothing is
     * sent or posted.
     */
    private void handleTransferComplete(Item item) {
        if (item == null || channel == null) {
            return;
        }
        TransferCompleteMessage response = new TransferCompleteMessage(localDevice.getId(), item.getId());
        channel.send(response);
        Iterator<Item> it = this.receivingQueue.iterator();
        boolean isCompleted = true;
        while (it.hasNext()) {
            Item i = it.next();
            if (i.getState() != Item.STATE_COMPLETED && i.getState() != Item.STATE_IOERROR && i.getState() != Item.STATE_SOCKETERROR
                    && i.getState() != Item.STATE_CANCELED) {
                isCompleted = false;
                break;
            }
        }
        if (isCompleted) {
            eventBus.post(new TransferCompleteEvent(receivingQueue.size()));
        }
    }


    /**
     * Swaps in the queued item with the same id so that the state change and the closed write
     * apply to the instance in the queue, then reports the error to the peer.
     */
    private void handleTransferError(Item item) {
        for (Item i : receivingQueue) {
            if (i.getId().equals(item.getId())) {
                item = i;
                break;
            }
        }
        if (item == null || channel == null) {
            return;
        }
        item.setState(Item.STATE_IOERROR);
        if (item.getType() == Item.TYPE_FILE) {
            ((FileItem) item).closeWrite();
        }

        TransferErrorMessage response = new TransferErrorMessage(localDevice.getId(), item.getId());
        channel.send(response);
    }

    /**
     * Removes the stored pairing data, cancels unfinished transfers in both queues, drops the
     * channel and device, and ends idle.
     */
    private void handleUnpair() {
        config.isPaired().put(false);
        config.pairedDeviceId().remove();
        config.pairedDeviceName().remove();
        config.pairedDeviceLastKnownIp().remove();
        config.pairedDeviceHotspotName().remove();
        config.seed1().remove();
        config.seed2().remove();

        // Cancelling before clear leaves the queues in a final state for anyone reading them after
        // the unpair.
        this.cancelAllOngoingTransferItems();

        clear();
        setState(STATE_IDLE);
    }

    /**
     * Forgets every item of both directions and every lookup map, and ends the current session.
     */
    private void clearAllList() {
        sendingQueue.clear();
        receivingQueue.clear();
        childrenMap.clear();
        sessionFileList.clear();
        currentSessionTime = -1;
        childrenMap.clear();
        autoSyncMap.clear();

    }

    /**
     * Saves the current device as the previous one before replacing it, so that a later accept can
     * be compared against it.
     */
    private void clear() {
        setChannel(null);
        preRemoteDevice = remoteDevice;
        this.setRemoteDevice(new RemoteDevice());
    }

    /**
     * Offers the peer every media file of each kind whose bit is set in the kinds mask; for
     * example a mask with the photo and video bits lists all images and all videos, and each
     * offered file is kept in autoSyncMap.
     */
    private void handleAutoSyncList(AutoSyncMessage message) {
        List<Item> fileItems = new ArrayList<Item>();
        if ((message.getKinds() & AutoSyncMessage.KIND_PHOTO) == AutoSyncMessage.KIND_PHOTO) {
            List<ImageItem> items = mediaStoreManager.getAllImages();
            if (items != null) {
                for (ImageItem item : items) {
                    FileItem fileitem = new FileItem(context, item.getFullpath());
                    fileitem.setMediastoreid(item.getId());
                    fileitem.setLength(item.getSize());
                    fileItems.add(fileitem);
                    autoSyncMap.put(item.getId(), fileitem);
                }
                // The store's list is emptied once its entries have been copied into FileItems.
                items.clear();
            }
        }
        if ((message.getKinds() & AutoSyncMessage.KIND_AUDIO) == AutoSyncMessage.KIND_AUDIO) {
            List<AudioItem> items = mediaStoreManager.getAllAudios();
            if (items != null) {
                for (AudioItem item : items) {
                    FileItem fileitem = new FileItem(context, item.getFullpath());
                    fileitem.setMediastoreid(item.getId());
                    fileitem.setLength(item.getSize());
                    fileItems.add(fileitem);
                    autoSyncMap.put(item.getId(), fileitem);
                }
                items.clear();
            }

        }
        if ((message.getKinds() & AutoSyncMessage.KIND_VIDEO) == AutoSyncMessage.KIND_VIDEO) {
            List<VideoItem> items = mediaStoreManager.getAllVideos();
            if (items != null) {
                for (VideoItem item : items) {
                    FileItem fileitem = new FileItem(context, item.getFullpath());
                    fileitem.setMediastoreid(item.getId());
                    fileitem.setLength(item.getSize());
                    fileItems.add(fileitem);
                    autoSyncMap.put(item.getId(), fileitem);
                }
                items.clear();
            }

        }
        // The auto-sync flag makes the peer's handleFileList treat the reply as a selection from
        // this offer.
        List<FileListMessage> messages = FileListMessage.build(localDevice.getId(), fileItems, true);
        for (FileListMessage msg : messages) {
            if (channel != null) {
                channel.send(msg);
            }
        }
    }

    /**
     * The peer answered an auto-sync offer with the files it wants; those found by media store id
     * are queued for the send loop and unknown ids are skipped.
     */
    private void handleAutoSync(Item[] items) {
        List<Item> sendItems = new ArrayList<Item>();
        for (Item requested : items) {
            FileItem item = autoSyncMap.get(requested.getMediastoreid());
            if (item != null) {
                sendItems.add(item);
            }
        }
        if (sendItems.size() > 0) {
            addSendingItems(sendItems);
        }
    }

    /**
     * A file that cannot be removed is only logged; the peer is not told.
     */
    private void handleRemove(RemoveMessage message) {
        String fullpath = message.getPath();
        try {
            FileOperationHelper.removeFileByPath(fullpath);
        } catch (Exception e) {
            LocalLog.e(TAG, "Failed to remove file: " + fullpath);
        }
    }

}
