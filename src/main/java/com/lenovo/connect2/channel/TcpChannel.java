/*
 * Runs one connected, encrypted socket as a two-way packet channel. start moves the channel from
 * IDLE to RUNNING and launches three threads. The receiving thread reads fixed-length encrypted
 * blocks, decrypts them into packets and queues them in incomingBuffer. The handling thread turns
 * those packets into messages for the MessageHandler, and the sending thread encrypts and writes
 * packets from outgoingBuffer, which send, sendSync and a heartbeat timer fill. Each received
 * packet resets a stopwatch, and a heartbeat tick that finds 30 s without input faults the
 * channel, which closes it and notifies the FaultedHandler.
 */
package com.lenovo.connect2.channel;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.lenovo.connect2.core.FaultedHandler;
import com.lenovo.connect2.core.ItemTransferStateHandler;
import com.lenovo.connect2.core.MessageHandler;
import com.lenovo.connect2.message.Message;
import com.lenovo.connect2.message.MessageConvert;
import com.lenovo.connect2.protocol.Packet;
import com.lenovo.connect2.protocol.PacketConvert;
import com.lenovo.connect2.protocol.PacketException;
import com.lenovo.connect2.protocol.v1.HeartbeatPacket;
import com.lenovo.connect2.security.AesSic;
import com.lenovo.connect2.security.CryptoException;
import com.lenovo.connect2.util.LocalLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class TcpChannel {

    /**
     * Milliseconds between heartbeat ticks; each tick also checks the receive timeout.
     */
    private static final int HEARTBEAT_INTERVAL = 10000;
    /**
     * Milliseconds without any received packet before the channel faults, i.e. three heartbeat
     * intervals.
     */
    private static final int TIMEOUT = 30000;
    private static final String TAG = "TcpChannel";

    private Socket socket;
    private MessageHandler messageHandler;
    private FaultedHandler faultedHandler;
    private Thread handlingThread;
    private Thread sendingThread;
    /** Receiving thread */
    private Thread receivingThread;
    /** Packet buffers */
    private PacketBuffer incomingBuffer;
    private PacketBuffer outgoingBuffer;
    /**
     * Every worker loop and the heartbeat chain keep running only while this is RUNNING, so
     * changing it in close() is what ends them.
     */
    private State state;
    private AesSic cipher;
    /**
     * Serialises the background tasks started by sendSync so their packets are queued one at a
     * time; send() does not take it.
     */
    private final ReentrantLock lock;
    private ItemTransferStateHandler itemTransferStateHandler;

    /**
     * Created in start() and reset by the receiving thread on every packet, so its elapsed time is
     * the time since the last input.
     */
    private Stopwatch timeoutWatch;

    /**
     * The socket must already be connected, or an IllegalArgumentException is thrown. The three
     * threads are only created here and are started by start().
     */
    public TcpChannel(Socket socket, AesSic cipher) {
        Preconditions.checkNotNull(socket);
        Preconditions.checkArgument(socket.isConnected());

        this.socket = socket;
        this.state = State.IDLE;
        this.cipher = Preconditions.checkNotNull(cipher);
        this.incomingBuffer = new PacketBuffer();
        this.outgoingBuffer = new PacketBuffer();
        this.lock = new ReentrantLock(true);

        this.sendingThread = new Thread(new SendingRunnable());
        this.receivingThread = new Thread(new ReceivingRunnable());
        this.handlingThread = new Thread(new HandlingRunnable());
    }

    /**
     * Starts to send heartbeat and check stopwatch.  On the other hand,
     * creates sending, receiving and handling thread to receiving/sending
     * and handling incoming and outgoing packets.
     */
    public void start() {
        // Only the first call, made while IDLE, does anything; a closed channel never returns to
        // IDLE, so a new TcpChannel is needed after close().
        if (this.state != State.IDLE) {
            return;
        }

        this.state = State.RUNNING;
        synchronized (TcpChannel.this) {
            this.handlingThread.start();
            this.sendingThread.start();
            this.receivingThread.start();
        }
        this.timeoutWatch = Stopwatch.createStarted();
        // Schedules the first heartbeat tick HEARTBEAT_INTERVAL ms from now; each tick schedules
        // the next.
        this.sendHeartbeat();
    }

    public void setMessageHandler(MessageHandler handler) {
        messageHandler = handler;
    }

    public void setOnFaultedHandler(FaultedHandler handler) {
        this.faultedHandler = handler;
    }

    public void setItemTransferStateHandler(ItemTransferStateHandler itemTransferStateHandler) {
        this.itemTransferStateHandler = itemTransferStateHandler;
    }

    /**
     * Returns at once: conversion and queuing run on a background task that retries every 100 ms
     * while the outgoing queue is full.
     */
    public void sendSync(final Message message) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                lock.lock();
                try {
                    Packet packet = MessageConvert.toPacket(message);
                    while (!outgoingBuffer.put(packet)) {
                        ThreadSleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    lock.unlock();
                }
                return null;
            }
        });
    }

    /**
     * Blocks the caller, retrying every 100 ms, until the outgoing queue has room for the packet.
     */
    public void send(Message message) {
        Packet packet = null;
        try {
            packet = MessageConvert.toPacket(message);
            while (!this.outgoingBuffer.put(packet)) {
                this.ThreadSleep(100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized and idempotent: a second call returns immediately once the state is CLOSING or
     * CLOSED.
     */
    public synchronized void close() {
        if (this.state == State.CLOSING || this.state == State.CLOSED) {
            return;
        }

        this.state = State.CLOSING;
        LocalLog.d(TAG, "Closing...");

        try {
            this.incomingBuffer.clear();
            this.outgoingBuffer.clear();

            // Closing the socket makes any blocked socket read or write in the worker threads
            // fail, which ends those loops even when they are not polling the state.
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.sendingThread.isAlive()) {
                this.sendingThread.interrupt();
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            if (this.receivingThread.isAlive()) {
                this.receivingThread.interrupt();
            }
        } catch (Exception e) {
            // do nothing
        }

        try {
            if (this.handlingThread.isAlive()) {
                this.handlingThread.interrupt();
            }
        } catch (Exception e) {
            // do nothing
        }

        // The threads are dropped here; since the state ends as CLOSED, start() never uses these
        // fields again.
        this.sendingThread = null;
        this.receivingThread = null;
        this.handlingThread = null;

        this.state = State.CLOSED;
        LocalLog.d(TAG, "Closed");
    }

    /**
     * Task.delay runs the continuation after HEARTBEAT_INTERVAL, and the continuation calls this
     * method again while RUNNING, so the calls form a periodic timer. Once the state changes, the
     * next tick does nothing and the chain ends.
     */
    private void sendHeartbeat() {
        Task.delay(HEARTBEAT_INTERVAL).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                try {
                    if (state == State.RUNNING) {
                        // On timeout, close the channel and call onFaulted()
                        // to notify upper layer
                        if (timeoutWatch.elapsed(TimeUnit.MILLISECONDS) >= TIMEOUT) {
                            timeoutWatch.stop();
                            LocalLog.i(TAG, "Heartbeat TIME OUT");
                            onFaulted();
                        }

                        while (!outgoingBuffer.put(new HeartbeatPacket())) {
                            ThreadSleep(100);
                        }
                        LocalLog.i(TAG, "Heartbeat sent");

                        sendHeartbeat();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Runs on whichever thread hit the failure. It also notifies the handler when close() had
     * already been called, and clears the handler afterwards so a later onFaulted skips it.
     */
    private void onFaulted() {
        LocalLog.i(TAG, "onFaulted");
        this.close();
        if (this.faultedHandler != null) {
            this.faultedHandler.handleFaulted();
            this.faultedHandler = null;
        }
    }

    /**
     * Swallows InterruptedException and so clears the interrupt set by close(); the polling loops
     * therefore stop only by rechecking the state.
     */
    private void ThreadSleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // ignore interruption
        }
    }

    /**
     * handlingThread
     *  */
    private class HandlingRunnable implements Runnable {
        @Override
        public void run() {

            while (state == State.RUNNING) {
                try {
                    Packet packet = null;
                    // take() returns null rather than blocking, so this loop polls every 100 ms
                    // until a packet comes or the channel closes.
                    while ((packet = incomingBuffer.take()) == null) {
                        if (state != State.RUNNING) {
                            return;
                        }
                        ThreadSleep(100);
                    }
                    // Packets that convert to null, and all packets taken before a handler is set,
                    // are dropped without notice.
                    Message message = MessageConvert.fromPacket(packet);
                    if (null != message && messageHandler != null) {
                        messageHandler.handle(message);
                        LocalLog.d(TAG, "handle message type = " + Byte.toString(packet.getMessageType()));
                    }
                } catch (InterruptedException e) {
                    LocalLog.e(TAG, "HandlingRunnable error: ", e);
                    break;
                }
            }
        }
    }

    /** sendingThread
     *  */
    private class SendingRunnable implements Runnable {

        @Override
        public void run() {
            try {
                // The two buffers are allocated once and reused for every packet, since every
                // packet serialises to exactly PACKET_LENGTH bytes.
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                byte[] dataBuffer = new byte[Packet.PACKET_LENGTH];
                byte[] encryptedDataBuffer = new byte[Packet.PACKET_LENGTH];
                while (state == State.RUNNING && socket.isConnected()) {
                    Packet packet = null;
                    // Polls every 100 ms; packet is still null here only when the state left
                    // RUNNING, which the check below turns into a clean exit.
                    while (state == State.RUNNING && (packet = outgoingBuffer.take()) == null) {
                        ThreadSleep(100);
                    }
                    if (packet == null) {
                        break;
                    }
                    // if it is a data packet, check whether it is cancelled before transfer
                    if (packet.getPacketType() == Packet.PACKET_TYPE_DATA && packet.getMessageType() == Packet.MESSAGE_TYPE_FILE_DATA) {
                        if (itemTransferStateHandler != null) {
                            // The handler returns false for items whose transfer should not
                            // continue; its decision is checked for each file data packet.
                            String itemId = MessageConvert.getItemIdFromBodyBytes(packet);
                            if (!itemTransferStateHandler.handle(itemId)) {
                                // A skipped packet is dropped without being written. Only file data
                                // packets are ever filtered.
                                continue;
                            }
                        }

                    }

                    PacketConvert.ToBytes(packet, dataBuffer);
                    // The block is written only when the cipher output is exactly as long as the
                    // plaintext; otherwise the packet is skipped.
                    if (cipher.encrypt(dataBuffer, encryptedDataBuffer) == dataBuffer.length) {
                        out.write(encryptedDataBuffer);
                    }
                    System.gc();
                }
                LocalLog.d(TAG, "sending thread ended...");
            } catch (Exception e) {
                LocalLog.e(TAG, "SendingRunnable error: ", e);
                onFaulted();
            }
        }
    }

    /** receivingThread
     *  */
    private class ReceivingRunnable implements Runnable {

        /**
         * Loops because a single read may return fewer bytes than asked. It returns length once
         * the block is full, or -1 if the stream ends first, even when part of the block had
         * already arrived.
         */
        private int read(DataInputStream in, byte[] buffer, int length) throws IOException {
            int index = 0;
            while (index < length) {
                int readBytes = in.read(buffer, index, length - index);
                if (readBytes > 0) {
                    index += readBytes;
                } else {
                    return readBytes;
                }
            }
            return index;
        }

        private Packet readPacket(DataInputStream in, byte[] readbuffer, byte[] decryptedDataBuffer) throws PacketException, IOException, CryptoException {
            // Exactly one PACKET_LENGTH block is read per packet, which keeps the stream aligned
            // so each ciphertext block decrypts to one packet.
            int numRead = read(in, readbuffer, Packet.PACKET_LENGTH);
            if (numRead > 0 && cipher.decrypt(readbuffer, decryptedDataBuffer) == readbuffer.length) {
                return PacketConvert.ToV1Packet(decryptedDataBuffer);
            }
            return null;
        }

        @Override
        public void run() {
            try {
                InputStream inputStream = socket.getInputStream();
                DataInputStream in = new DataInputStream(inputStream);
                byte[] dataBuffer = new byte[Packet.PACKET_LENGTH];
                byte[] decryptedDataBuffer = new byte[Packet.PACKET_LENGTH];
                while (state == State.RUNNING) {
                    Packet packet = readPacket(in, dataBuffer, decryptedDataBuffer);
                    if (packet == null) {
                        // the peer closed the connection, or a block did not decrypt whole
                        throw new IOException("no packet read");
                    }
                    // reset stopwatch
                    timeoutWatch.reset().start();
                    // While the incoming queue is full this waits in 100 ms steps and reads
                    // nothing more from the socket until the handling thread drains it.
                    while(packet == null || !incomingBuffer.put(packet)) {
                        ThreadSleep(100);
                    }
                }
            } catch (Exception e) {
                // End of stream, a decrypt mismatch, a packet parse error or a closed socket all
                // reach here and fault the channel.
                LocalLog.e(TAG, "ReceivingRunnable error: ", e);
                onFaulted();
            }
        }
    }

    /**
     * start() moves the channel from IDLE to RUNNING, and close() moves it through CLOSING to
     * CLOSED.
     */
    enum State {
        IDLE,
        RUNNING,
        CLOSING,
        CLOSED,
        FAULTED
    }
}
