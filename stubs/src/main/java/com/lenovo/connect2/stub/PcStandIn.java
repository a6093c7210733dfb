package com.lenovo.connect2.stub;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.lenovo.connect2.channel.PacketBuffer;
import com.lenovo.connect2.core.Device;
import com.lenovo.connect2.core.DirectoryItem;
import com.lenovo.connect2.core.FileItem;
import com.lenovo.connect2.core.Item;
import com.lenovo.connect2.core.LocalDevice;
import com.lenovo.connect2.discovery.LANDiscoverer;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.message.MessageConvert;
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
import com.lenovo.connect2.message.impl.UnpairMessage;
import com.lenovo.connect2.protocol.Packet;
import com.lenovo.connect2.protocol.PacketConvert;
import com.lenovo.connect2.protocol.v1.HeartbeatPacket;
import com.lenovo.connect2.qr.v1.QRInfo;
import com.lenovo.connect2.security.AesSic;
import com.lenovo.connect2.security.SecurityManager;
import com.lenovo.connect2.util.GsonManager;
import com.lenovo.connect2.util.Path;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not part of the app: a small working stand-in for the PC program that the phone pairs
 * with, written from the phone's side of the protocol, on loopback only (127.0.0.1). The project's
 * own classes do the wire work (QRInfo keys, SecurityManager, AesSic, PacketConvert, PacketBuffer,
 * MessageConvert and the message classes); only the socket framing of 8192-byte blocks is its own,
 * as TcpChannel's needs a running Android for its log.
 * <p>
 * Tests drive it by calls (start, qrText, sendFiles, take, ...); main takes typed commands (help).
 */
public class PcStandIn {
    public static final int PORT = 51690;
    private static final String LOOPBACK = "127.0.0.1";
    private static final String SEPARATOR = "\\";
    /** Items need a context; the stand-in's only hold it. */
    private static final Context CONTEXT = new ContextWrapper(null) {
        @Override
        public Context getApplicationContext() {
            return this;
        }
    };

    private final String id = UUID.randomUUID().toString();
    private final String runToken = UUID.randomUUID().toString();
    private final String name;
    private final String hotspotName;
    private final String random;
    private final String seed1;
    private final String seed2;
    private final File folder;
    private final AesSic cipher;
    private final PacketBuffer outgoing = new PacketBuffer();
    private final List<Message> inbox = new LinkedList<Message>();
    /** What this PC sent, by item id, so that a resume list can carry it on. */
    private final Map<String, File> sent = new ConcurrentHashMap<String, File>();
    /** Items that the phone listed (file lists, browse results), by item id. */
    private final Map<String, Item> phoneItems = new ConcurrentHashMap<String, Item>();
    /** Bytes received of each unfinished item. */
    private final Map<String, Long> receivedBytes = new ConcurrentHashMap<String, Long>();
    private final List<Item> autoSyncList = new CopyOnWriteArrayList<Item>();
    private volatile boolean reject;
    private volatile boolean heartbeats = true;
    private volatile int heartbeatsReceived;
    private volatile boolean running;
    private volatile Socket socket;
    private ServerSocket server;
    private ScheduledExecutorService timer;

    /**
     * name is shown on the phone, hotspotName may be null, folder receives the phone's files.
     */
    public PcStandIn(String name, String hotspotName, File folder) throws Exception {
        this.name = name;
        this.hotspotName = hotspotName;
        this.folder = folder;
        SecureRandom secureRandom = new SecureRandom();
        this.random = Long.toHexString(secureRandom.nextLong());
        this.seed1 = randomSeed(secureRandom);
        this.seed2 = randomSeed(secureRandom);
        // as MainActivity.connectRemote derives the channel key
        this.cipher = new AesSic(SecurityManager.generateKey(seed2, new byte[16], 1000, 256));
    }

    private static String randomSeed(SecureRandom secureRandom) {
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        return new String(bytes, Charsets.ISO_8859_1);
    }

    public String getId() {
        return id;
    }

    public String getRunToken() {
        return runToken;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * The text of the QR code, in the form that QRInfo.parse reads.
     */
    public String qrText() {
        StringBuilder text = new StringBuilder("v" + QRInfo.ENTRY_DELIMITER + "1");
        entry(text, QRInfo.KEY_RANDOM, random);
        entry(text, QRInfo.KEY_NAME, name);
        if (!Strings.isNullOrEmpty(hotspotName)) {
            entry(text, QRInfo.KEY_HOTSPOT_NAME, hotspotName);
        }
        entry(text, QRInfo.KEY_IP_ADDRESSES, LOOPBACK);
        entry(text, QRInfo.KEY_SEED1, Base64.getEncoder().encodeToString(seed1.getBytes(Charsets.ISO_8859_1)));
        entry(text, QRInfo.KEY_SEED2, Base64.getEncoder().encodeToString(seed2.getBytes(Charsets.ISO_8859_1)));
        char[] chars = text.toString().toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ 0x2B);
        }
        return String.valueOf(chars);
    }

    private static void entry(StringBuilder text, String key, String value) {
        text.append(QRInfo.ENTRY_SEPARATOR).append(key).append(QRInfo.ENTRY_DELIMITER).append(value);
    }

    /**
     * Listens on 127.0.0.1:51690 and starts the writing thread and the heartbeat timer.
     */
    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(LOOPBACK), PORT));
        running = true;
        thread("accepting", new Runnable() {
            @Override
            public void run() {
                accept();
            }
        });
        thread("writing", new Runnable() {
            @Override
            public void run() {
                write();
            }
        });
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (heartbeats && socket != null) {
                    put(new HeartbeatPacket());
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        running = false;
        if (timer != null) {
            timer.shutdownNow();
        }
        close(server);
        close(socket);
        socket = null;
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Answer the phone's Connect with Reject rather than Accept. */
    public void setReject(boolean reject) {
        this.reject = reject;
    }

    /** Start or stop sending heartbeats (every 10 s). */
    public void setHeartbeats(boolean heartbeats) {
        this.heartbeats = heartbeats;
    }

    /** How many heartbeats the phone has sent. */
    public int heartbeatsReceived() {
        return heartbeatsReceived;
    }

    /** Drops the connection to the phone, as a lost network would; keeps listening. */
    public void drop() {
        close(socket);
    }

    /**
     * Waits up to timeoutMillis for a received message of the given type, takes it from the inbox
     * and returns it, or null.
     */
    public <T extends Message> T take(Class<T> type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (inbox) {
            while (true) {
                for (Iterator<Message> it = inbox.iterator(); it.hasNext(); ) {
                    Message message = it.next();
                    if (type.isInstance(message)) {
                        it.remove();
                        return type.cast(message);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                inbox.wait(left);
            }
        }
    }

    /** Queues any message for the phone. */
    public void send(Message message) {
        if (!(message instanceof FileDataMessage)) {
            System.out.println("-> " + describe(message));
        }
        put(MessageConvert.toPacket(message));
    }

    /**
     * Sends a file list and the file data of local files; returns their item ids.
     */
    public List<String> sendFiles(File... files) throws IOException {
        List<Item> items = new ArrayList<Item>();
        for (File file : files) {
            FileItem item = new FileItem(CONTEXT, file.getAbsolutePath());
            item.setLength(file.length());
            items.add(item);
            sent.put(item.getId(), file);
        }
        sendList(items, false);
        List<String> ids = new ArrayList<String>();
        for (Item item : items) {
            sendData(item.getId(), sent.get(item.getId()), 0, false);
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * Sends a local folder: the file list, the folder data of it and of each sub-folder, and the
     * file data with relative paths; returns its item id.
     */
    public String sendFolder(File dir) throws IOException {
        DirectoryItem item = new DirectoryItem(CONTEXT, dir.getAbsolutePath());
        long length = 0;
        for (File file : walk(dir)) {
            length += file.isFile() ? file.length() : 0;
        }
        item.setLength(length);
        sent.put(item.getId(), dir);
        sendList(Collections.<Item>singletonList(item), false);
        send(new FolderDataMessage(id, item.getId(), dir.getName(), "", true));
        sendData(item.getId(), dir, 0, true);
        return item.getId();
    }

    public void browseCount(byte browseType, String path) {
        send(new BrowseCountMessage(id, browseType, path));
    }

    public void browseItems(byte browseType, String path, int offset, int length) {
        send(new BrowseItemMessage(id, browseType, path, offset, length));
    }

    /**
     * Pulls browsed items: media store ids for types 1 to 3, paths for type 4; thumbnails for
     * types 2 and 3.
     */
    public void pull(byte type, boolean thumbnails, String... ids) {
        send(new PullMessage(id, type, Arrays.asList(ids), thumbnails));
    }

    /** Asks for the kinds of media (AutoSyncMessage.KIND_*) to sync. */
    public void autoSync(int kinds) {
        autoSyncList.clear();
        send(new AutoSyncMessage(id, kinds, AutoSyncMessage.ACTION_COPY));
    }

    /**
     * Answers the phone's auto sync list with the items of these media store ids, or all of them.
     */
    public void pickAutoSync(String... mediastoreIds) {
        List<Item> picks = new ArrayList<Item>();
        for (Item item : autoSyncList) {
            if (mediastoreIds.length == 0 || Arrays.asList(mediastoreIds).contains(item.getMediastoreid())) {
                picks.add(item);
            }
        }
        sendList(picks, true);
    }

    public void phoneInfo() {
        send(new PhoneInfoMessage(id, 0, 0));
    }

    public void remove(String path) {
        send(new RemoveMessage(id, path));
    }

    public void cancelTransfer(String itemId) {
        send(new CancelTransferMessage(id, itemId));
    }

    public void resume() {
        send(new ResumeMessage(id));
    }

    /**
     * Sends a file list and only the first count bytes of the file's data, a transfer cut short
     * that a resume carries on; returns the item id.
     */
    public String sendPart(File file, long count) throws IOException {
        FileItem item = new FileItem(CONTEXT, file.getAbsolutePath());
        item.setLength(file.length());
        sent.put(item.getId(), file);
        sendList(Collections.<Item>singletonList(item), false);
        sendFile(item.getId(), file, "", 0, count);
        return item.getId();
    }

    public void unpair() {
        send(new UnpairMessage(id));
    }

    public void disconnect() {
        send(new DisconnectMessage(id));
    }

    public void cancel() {
        send(new CancelMessage(id));
    }

    /**
     * Sends this PC's broadcast (device type 1) by UDP to address:55256, from 127.0.0.1.
     */
    public void broadcast(String address) throws IOException {
        LocalDevice self = new LocalDevice() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public int getOS() {
                return Device.OS_WINDOWS;
            }

            @Override
            public String getOSVersion() {
                return "10";
            }

            @Override
            public int getType() {
                return Device.TYPE_DESKTOP;
            }

            @Override
            public String getIPAddress() {
                return LOOPBACK;
            }

            @Override
            public String getAppVersion() {
                return "1.0";
            }
        };
        byte[] bytes = GsonManager.getGson().toJson(BroadcastMessage.fromLocalDevice(self)).getBytes(Charsets.UTF_8);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0));
        try {
            udp.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(address), LANDiscoverer.PORT));
        } finally {
            udp.close();
        }
        System.out.println("-> broadcast to " + address + ":" + LANDiscoverer.PORT);
    }

    private void sendList(List<Item> items, boolean isForAutoSync) {
        for (FileListMessage message : FileListMessage.build(id, items, isForAutoSync)) {
            send(message);
        }
    }

    /**
     * Sends the data of a file, or of each file in a folder, from byte skip on (a resume); a folder
     * also sends the folder data of its sub-folders when withFolders.
     */
    private void sendData(String itemId, File root, long skip, boolean withFolders) throws IOException {
        if (root.isFile()) {
            sendFile(itemId, root, "", skip);
            return;
        }
        for (File file : walk(root)) {
            String parent = root.toPath().relativize(file.getParentFile().toPath()).toString().replace(File.separator, SEPARATOR);
            if (file.isDirectory()) {
                if (withFolders) {
                    send(new FolderDataMessage(id, itemId, file.getName(), parent, false));
                }
            } else if (skip >= file.length() && file.length() > 0) {
                skip -= file.length();
            } else {
                sendFile(itemId, file, parent, skip);
                skip = 0;
            }
        }
    }

    private void sendFile(String itemId, File file, String relativePath, long offset) throws IOException {
        sendFile(itemId, file, relativePath, offset, file.length());
    }

    /** Sends the file's data from offset up to end. */
    private void sendFile(String itemId, File file, String relativePath, long offset, long end) throws IOException {
        long length = file.length();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            do {
                FileDataMessage message = new FileDataMessage(id, itemId, file.getName(), relativePath);
                byte[] buffer = new byte[message.getDataLength()];
                int read = Math.max(0, in.read(buffer, 0, (int) Math.min(buffer.length, end - offset)));
                message.setOffset(offset);
                message.setData(buffer);
                message.setBufferLength(read);
                message.setFileLength(length);
                send(message);
                offset += read;
            } while (offset < end);
        } finally {
            in.close();
        }
        System.out.println("-> file data of " + file + " sent");
    }

    /** Sub-folders and files below dir, sorted, parents before children. */
    private static List<File> walk(File dir) {
        List<File> result = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                result.add(child);
                if (child.isDirectory()) {
                    result.addAll(walk(child));
                }
            }
        }
        return result;
    }

    private void put(Packet packet) {
        try {
            while (running && !outgoing.put(packet)) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (running) {
            try {
                final Socket accepted = server.accept();
                close(socket);
                outgoing.clear();
                socket = accepted;
                System.out.println("phone connected from " + accepted.getRemoteSocketAddress());
                thread("reading", new Runnable() {
                    @Override
                    public void run() {
                        read(accepted);
                    }
                });
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void write() {
        byte[] encrypted = new byte[Packet.PACKET_LENGTH];
        while (running) {
            Socket current = socket;
            try {
                Packet packet = outgoing.take();
                if (packet == null) {
                    Thread.sleep(10);
                } else if (current != null) {
                    cipher.encrypt(PacketConvert.ToBytes(packet), encrypted);
                    current.getOutputStream().write(encrypted);
                }
            } catch (Exception e) {
                if (running) {
                    System.out.println("sending failed: " + e);
                }
                close(current);
            }
        }
    }

    private void read(Socket from) {
        try {
            DataInputStream in = new DataInputStream(from.getInputStream());
            byte[] block = new byte[Packet.PACKET_LENGTH];
            byte[] plain = new byte[Packet.PACKET_LENGTH];
            while (true) {
                in.readFully(block);
                cipher.decrypt(block, plain);
                receive(PacketConvert.ToV1Packet(plain));
            }
        } catch (Exception e) {
            System.out.println("phone connection closed: " + e);
        } finally {
            close(from);
            if (socket == from) {
                socket = null;
            }
        }
    }

    private void receive(Packet packet) throws IOException {
        if (packet.getPacketType() == Packet.PACKET_TYPE_HEARTBEAT) {
            heartbeatsReceived++;
            return;
        }
        Message message;
        // MessageConvert.fromPacket does not decode the browse results
        if (packet.getMessageType() == Packet.MESSAGE_TYPE_BROWSE_COUNT_RESULT) {
            message = MessageConvert.fromBytes(packet.getBody(), BrowseCountResultMessage.class);
        } else if (packet.getMessageType() == Packet.MESSAGE_TYPE_BROWSE_ITEMS_RESULT) {
            message = MessageConvert.fromBytes(packet.getBody(), BrowseItemResultMessage.class);
        } else {
            message = MessageConvert.fromPacket(packet);
        }
        if (message == null) {
            System.out.println("<- undecoded " + packet);
            return;
        }
        System.out.println("<- " + describe(message));
        if (message instanceof ConnectMessage) {
            send(reject ? new RejectMessage(id) : new AcceptMessage(id, runToken));
        } else if (message instanceof FileListMessage) {
            FileListMessage list = (FileListMessage) message;
            remember(Arrays.asList(list.getItemList()));
            if (list.isForAutoSync()) {
                autoSyncList.addAll(Arrays.asList(list.getItemList()));
            }
        } else if (message instanceof BrowseItemResultMessage) {
            BrowseItemResultMessage result = (BrowseItemResultMessage) message;
            remember(result.getFiles());
            if (result.getDirs() != null) {
                remember(result.getDirs());
            }
        } else if (message instanceof FileDataMessage) {
            receiveFileData((FileDataMessage) message);
        } else if (message instanceof FolderDataMessage) {
            FolderDataMessage data = (FolderDataMessage) message;
            Item root = phoneItems.get(data.getFolderId());
            String dir = Path.combine(folder.getPath(), root != null && !data.getIsRoot() ? root.getName() : null);
            dir = Path.combine(Path.combine(dir, data.getRelativePath()), data.getName());
            new File(dir).mkdirs();
            Long received = receivedBytes.get(data.getFolderId());
            if (root != null && (received == null ? 0 : received) >= root.getLength()) {
                complete(data.getFolderId());
            }
        } else if (message instanceof ThumbnailMessage) {
            ThumbnailMessage thumbnail = (ThumbnailMessage) message;
            folder.mkdirs();
            Files.write(new File(folder, "thumbnail-" + thumbnail.getMediaId()).toPath(), thumbnail.getThumbnail());
        } else if (message instanceof ResumeListMessage) {
            final Item[] items = ((ResumeListMessage) message).getItemList();
            thread("resuming", new Runnable() {
                @Override
                public void run() {
                    for (Item item : items) {
                        File file = sent.get(item.getId());
                        try {
                            if (file != null) {
                                sendData(item.getId(), file, item.getTransferredInBytes(), false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else if (message instanceof ResumeMessage) {
            List<Item> unfinished = new ArrayList<Item>();
            for (Map.Entry<String, Long> entry : receivedBytes.entrySet()) {
                Item item = phoneItems.get(entry.getKey());
                if (item != null) {
                    item.setTransferredInBytes(entry.getValue());
                    unfinished.add(item);
                }
            }
            if (!unfinished.isEmpty()) {
                for (ResumeListMessage list : ResumeListMessage.build(id, unfinished, false)) {
                    send(list);
                }
            }
        }
        synchronized (inbox) {
            inbox.add(message);
            inbox.notifyAll();
        }
    }

    private void remember(List<? extends Item> items) {
        for (Item item : items) {
            phoneItems.put(item.getId(), item);
        }
    }

    /**
     * Writes a chunk under the folder (a folder item's files under its name) and answers a
     * finished file, or a folder whose bytes have all arrived, with transfer complete.
     */
    private void receiveFileData(FileDataMessage data) throws IOException {
        Item item = phoneItems.get(data.getItemid());
        boolean isFolder = item != null && item.getType() == Item.TYPE_DIRECTORY;
        String dir = Path.combine(Path.combine(folder.getPath(), isFolder ? item.getName() : null), data.getRelativePath());
        File file = new File(Path.combine(dir, data.getName()));
        file.getParentFile().mkdirs();
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        try {
            out.seek(data.getOffset());
            out.write(data.getData(), 0, data.getBufferLength());
        } finally {
            out.close();
        }
        Long before = receivedBytes.get(data.getItemid());
        long received = (before == null ? 0 : before) + data.getBufferLength();
        receivedBytes.put(data.getItemid(), received);
        boolean fileDone = data.getOffset() + data.getBufferLength() >= data.getFileLength();
        if (fileDone) {
            System.out.println("received " + file);
        }
        if (isFolder ? received >= item.getLength() : fileDone) {
            complete(data.getItemid());
        }
    }

    private void complete(String itemId) {
        receivedBytes.remove(itemId);
        send(new TransferCompleteMessage(id, itemId));
    }

    private static String describe(Message message) {
        String type = message.getClass().getSimpleName();
        if (message instanceof FileDataMessage) {
            FileDataMessage data = (FileDataMessage) message;
            return type + " item " + data.getItemid() + " " + Path.combine(data.getRelativePath(), data.getName())
                    + " offset " + data.getOffset() + " length " + data.getBufferLength() + " of " + data.getFileLength();
        }
        if (message instanceof ThumbnailMessage) {
            ThumbnailMessage thumbnail = (ThumbnailMessage) message;
            return type + " media " + thumbnail.getMediaId() + " response " + thumbnail.getResponse()
                    + " length " + thumbnail.getBufferLength();
        }
        return type + " " + GsonManager.getGson().toJson(message);
    }

    private static void thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "PcStandIn " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private static final String HELP = "commands: files PATH..., folder PATH, count TYPE [PATH], items TYPE PATH OFFSET LENGTH,"
            + " pull TYPE ID..., thumbnails TYPE ID..., autosync KINDS, pick [MEDIASTOREID...], info, remove PATH,"
            + " canceltransfer ITEMID, resume, unpair, disconnect, cancel, reject on|off, heartbeats on|off,"
            + " broadcast ADDRESS, qr, quit (TYPE: 1 audio, 2 images, 3 videos, 4 files; KINDS: 1 photo | 2 audio | 4 video)";

    /**
     * Arguments: [name [hotspot name [folder]]]. Prints the QR text (also written to qr.txt in the
     * folder) and takes typed commands.
     */
    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn(args.length > 0 ? args[0] : "PC stand-in", args.length > 1 && !args[1].isEmpty() ? args[1] : null,
                new File(args.length > 2 ? args[2] : "target/pc-stand-in"));
        pc.start();
        pc.folder.mkdirs();
        Files.write(new File(pc.folder, "qr.txt").toPath(), pc.qrText().getBytes(Charsets.UTF_8));
        System.out.println("PC stand-in " + pc.name + " (id " + pc.id + ") listening on " + LOOPBACK + ":" + PORT
                + ", receiving into " + pc.folder);
        System.out.println("QR text (also in qr.txt there):");
        System.out.println(pc.qrText());
        System.out.println(HELP);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, Charsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String[] rest = Arrays.copyOfRange(words, 1, words.length);
            try {
                switch (words[0]) {
                    case "files": {
                        File[] files = new File[rest.length];
                        for (int i = 0; i < rest.length; i++) {
                            files[i] = new File(rest[i]);
                        }
                        System.out.println("item ids " + pc.sendFiles(files));
                        break;
                    }
                    case "folder":
                        System.out.println("item id " + pc.sendFolder(new File(rest[0])));
                        break;
                    case "count":
                        pc.browseCount(Byte.parseByte(rest[0]), rest.length > 1 ? rest[1] : SEPARATOR);
                        break;
                    case "items":
                        pc.browseItems(Byte.parseByte(rest[0]), rest[1], Integer.parseInt(rest[2]), Integer.parseInt(rest[3]));
                        break;
                    case "pull":
                    case "thumbnails":
                        pc.pull(Byte.parseByte(rest[0]), words[0].equals("thumbnails"), Arrays.copyOfRange(rest, 1, rest.length));
                        break;
                    case "autosync":
                        pc.autoSync(Integer.parseInt(rest[0]));
                        break;
                    case "pick":
                        pc.pickAutoSync(rest);
                        break;
                    case "info":
                        pc.phoneInfo();
                        break;
                    case "remove":
                        pc.remove(line.trim().substring("remove".length()).trim());
                        break;
                    case "canceltransfer":
                        pc.cancelTransfer(rest[0]);
                        break;
                    case "resume":
                        pc.resume();
                        break;
                    case "unpair":
                        pc.unpair();
                        break;
                    case "disconnect":
                        pc.disconnect();
                        break;
                    case "cancel":
                        pc.cancel();
                        break;
                    case "reject":
                        pc.setReject(rest[0].equals("on"));
                        break;
                    case "heartbeats":
                        pc.setHeartbeats(rest[0].equals("on"));
                        break;
                    case "broadcast":
                        pc.broadcast(rest.length > 0 ? rest[0] : LOOPBACK);
                        break;
                    case "qr":
                        System.out.println(pc.qrText());
                        break;
                    case "quit":
                        pc.stop();
                        return;
                    case "":
                        break;
                    default:
                        System.out.println(HELP);
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        pc.stop();
    }
}
