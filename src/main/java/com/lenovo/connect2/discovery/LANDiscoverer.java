package com.lenovo.connect2.discovery;

import com.google.common.base.Charsets;
import com.lenovo.connect2.core.Device;
import com.lenovo.connect2.core.LocalDevice;
import com.lenovo.connect2.core.RemoteDevice;
import com.lenovo.connect2.event.DeviceFoundEvent;
import com.lenovo.connect2.message.impl.BroadcastMessage;
import com.lenovo.connect2.net.NetworkManager;
import com.lenovo.connect2.util.GsonManager;
import com.lenovo.connect2.util.LocalLog;
import com.tmtron.greenannotations.EventBusGreenRobot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.greenrobot.eventbus.EventBus;

/**
 * Singleton scope keeps this to one instance per process, because the constructor binds the fixed
 * UDP port and a second bind of the same port throws SocketException.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LANDiscoverer {
    /**
     * The same port is used for sending and listening, so every device also receives its own
     * broadcasts and has to filter them by id.
     */
    public final static int PORT = 55256;
    private static final String TAG = "LANDiscoverer";
    private static InetAddress BroadcastAddress;
    private DatagramSocket client;


    @EventBusGreenRobot
    EventBus eventBus;

    @Bean
    NetworkManager networkManager;
    @Bean
    LocalDevice localDevice;


    static {
        try {
            // The limited broadcast address by default, so messages reach only the local network
            // segment; the system property connect2.broadcastAddress replaces it (runs and tests
            // use 127.0.0.1).
            BroadcastAddress = InetAddress.getByName(System.getProperty("connect2.broadcastAddress", "255.255.255.255"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private Thread listenerThread;

    public LANDiscoverer() {
        try {
            client = new DatagramSocket(PORT);
            // Sending to the broadcast address requires SO_BROADCAST to be set on the socket.
            client.setBroadcast(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // The listener starts as soon as the bean is constructed, and ends at once when the port
        // could not be bound. close() interrupts it and closes the socket, which makes the blocking
        // receive throw; the interrupt flag that is still set then ends the loop.
        listenerThread = new Thread(new Runnable() {
            // One 1024-byte packet is reused for every receive. Longer datagrams are truncated,
            // and their JSON then fails to parse.
            private DatagramPacket response = new DatagramPacket(new byte[1024], 1024);

            @Override
            public void run() {
                while (client != null && !Thread.interrupted()) {
                    try {
                        client.receive(response);

                        LocalLog.i(TAG, "listenerThread response ip :"
                                + response.getSocketAddress().toString());
                        // Decode only the received bytes, from offset to length, not the whole
                        // buffer.
                        String json = new String(response.getData(), response.getOffset(),
                                response.getLength(), Charsets.UTF_8);
                        BroadcastMessage remote = GsonManager.fromJson(json,
                                BroadcastMessage.class);

                        // ignore our own broadcasts and Android devices
                        if (remote != null && !remote.getId().equals(localDevice.getId())
                                && remote.getDeviceType() != Device.TYPE_ANDROID) {
                            RemoteDevice device = new RemoteDevice();
                            device.setId(remote.getId());
                            device.setName(remote.getName());
                            device.setState(Device.STATE_ONLINE);
                            device.setOS(remote.getOS());
                            device.setOSVersion(remote.getOSVersion());
                            device.setType(remote.getDeviceType());
                            // The peer address comes from the datagram source, not from the
                            // message body.
                            device.setIPAddress(response.getAddress().getHostAddress());

                            eventBus.post(new DeviceFoundEvent(device));
                        }
                    } catch (Exception e) {
                        // A parse failure, a null id or a closed socket is only logged, and the
                        // loop keeps going until interrupted.
                        e.printStackTrace();
                    }
                }
            }
        });

        listenerThread.start();
    }

    /**
     * Does nothing unless Wi-Fi is connected and the port is bound, so calling it off Wi-Fi is
     * harmless.
     */
    public void broadcast(final LocalDevice device) {
        if (client != null && networkManager.isWifiConnected()) {
            BroadcastMessage message = BroadcastMessage.fromLocalDevice(device);
            String json = GsonManager.getGson().toJson(message);
            byte[] broadcast = json.getBytes(Charsets.UTF_8);

            try {
                DatagramPacket sendPacket = new DatagramPacket(broadcast, broadcast.length,
                        BroadcastAddress, PORT);

                client.send(sendPacket);

                LocalLog.i(TAG, "broadcast sent..");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        if (listenerThread.isAlive()) {
            listenerThread.interrupt();
        }
        if (client != null) {
            client.close();
        }
    }
}
