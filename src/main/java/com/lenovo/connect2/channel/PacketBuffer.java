/*
 * Holds packets between producer and consumer threads in two bounded, fair queues. Commands and
 * heartbeats go into a 16-slot general queue, and data packets go into a 750-slot data queue. put
 * never waits: it returns false when the matching queue is full, so callers must retry. take
 * drains the general queue first, so control traffic overtakes queued data, and it returns null
 * instead of waiting when both queues are empty. One fair lock serialises put, take and clear.
 */
package com.lenovo.connect2.channel;

import com.google.common.base.Preconditions;
import com.lenovo.connect2.protocol.Packet;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class PacketBuffer {

    private ArrayBlockingQueue<Packet> generalQueue;
    private ArrayBlockingQueue<Packet> dataQueue;

    private static final int generalQueueSize = 16;
    private static final int dataQueueSize = 750;

    private final ReentrantLock lock;

    public PacketBuffer() {
        generalQueue = new ArrayBlockingQueue<Packet>(generalQueueSize, true);
        dataQueue = new ArrayBlockingQueue<Packet>(dataQueueSize, true);
        lock = new ReentrantLock(true);
    }

    /**
     * Attempts to insert the specific packet into corresponding queue.
     */
    public boolean put(Packet packet) throws InterruptedException {
        Preconditions.checkNotNull(packet);
        lock.lock();
        try {
            switch (packet.getPacketType()) {
                case Packet.PACKET_TYPE_DATA:
                    // offer, not put, so a full queue gives false immediately instead of blocking
                    // while the lock is held.
                    return dataQueue.offer(packet);
                case Packet.PACKET_TYPE_COMMAND:
                    return generalQueue.offer(packet);
                case Packet.PACKET_TYPE_HEARTBEAT:
                    return generalQueue.offer(packet);
            }
        } finally {
            lock.unlock();
        }
        // Reached for any packet type other than data, command or heartbeat; such packets are not
        // stored.
        return false;
    }

    public Packet take() throws InterruptedException {
        lock.lock();
        try {
            // The emptiness check and the take happen under the same lock that guards every put
            // and clear, so the queue cannot empty in between and take() does not block.
            if (!generalQueue.isEmpty()) {
                return generalQueue.take();
            } else if (!dataQueue.isEmpty()) {
                return dataQueue.take();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        // null means both queues were empty; callers poll instead of blocking.
        return null;
    }

    public void clear() throws InterruptedException {
        lock.lock();
        try {
            generalQueue.clear();
            dataQueue.clear();
        } finally {
            lock.unlock();
        }
    }
}
