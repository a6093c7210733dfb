/*
 * Opens an encrypted TCP channel to a peer. createChannel splits a '#'-separated address list and
 * tries each address at the fixed remote port with a 2 s connect timeout, making up to two passes
 * over the list. Each attempt uses a fresh local socket bound to the Wi-Fi address at a random
 * port taken from the allowed range. The first address that connects is stored on the context's
 * remote device, and the socket is wrapped with an AES cipher built from the given key into a
 * TcpChannel. If no address connects, a SocketException is thrown.
 */
package com.lenovo.connect2.channel;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.lenovo.connect2.core.CoreContext;
import com.lenovo.connect2.net.NetworkManager;
import com.lenovo.connect2.security.AesSic;
import com.lenovo.connect2.security.CryptoException;
import com.lenovo.connect2.util.LocalLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ChannelManager {

    private static final int MOBILE_CHANNEL_PORT = 51690;
    private static final int CONNECT_TIMEOUT = 2000; // 2s
    private static final int MAX_PORT_RETRY = 10;
    private static final int MAX_CONNECT_RETRY = 2;
    private static final int MIN_ALLOWED_PORT = 50001;
    private static final int MAX_ALLOWED_PORT = 51000;
    private static final String TAG = "ChannelManager";

    @Bean
    NetworkManager networkManager;

    /**
     * The address string may hold several addresses joined by '#'; they are tried in order within
     * each pass. If splitting leaves no addresses, as with "#", socket stays null and the final
     * check throws.
     */
    public TcpChannel createChannel(CoreContext coreContext, String ipAddress, byte[] aesKey) throws SocketException, CryptoException {
        Preconditions.checkNotNull(!Strings.isNullOrEmpty(ipAddress));
        Preconditions.checkNotNull(aesKey);
        String[] ipAddresses = ipAddress.split("#");

        Socket socket = null;
        for (int connectRetry = 0; connectRetry < MAX_CONNECT_RETRY; connectRetry++) {
            for (String ip : ipAddresses) {
                InetAddress wifiAddr = networkManager.getWifiAddress();
                // A new socket is bound for every address because a socket that failed to connect
                // is closed in the catch below and cannot be connected again.
                socket = bindSocketWithinPortRange(wifiAddr);
                try {
                    socket.connect(new InetSocketAddress(ip, MOBILE_CHANNEL_PORT), CONNECT_TIMEOUT);
                    coreContext.getRemoteDevice().setIPAddress(ip);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    // close this socket and allocate a new one since this one could not connect
                    try {
                        socket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }

            // The break above only leaves the address loop, so this check is what stops the second
            // retry pass once a connection exists.
            if (socket != null && socket.isConnected()) {
                // connected successfully, break here
                break;
            }

            if (socket != null && !socket.isConnected()) {
                // close this socket
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Reached after both passes fail, or when the list was empty; callers get a
        // SocketException with no message.
        if (socket == null || !(socket.isConnected())) {
            throw new SocketException();
        }

        LocalLog.d(TAG, "ip: " + socket.getInetAddress().getHostAddress() + " Connected.");

        AesSic aesSic = new AesSic(aesKey);
        return new TcpChannel(socket, aesSic);
    }

    /**
     * Tries up to ten random local ports on the given address and returns the first socket that
     * binds; if all ten binds fail it throws SocketException.
     */
    private Socket bindSocketWithinPortRange(InetAddress localAddr) throws SocketException {
        for (int portRetry = 0; portRetry < MAX_PORT_RETRY; portRetry++) {
            int portRange = MAX_ALLOWED_PORT - MIN_ALLOWED_PORT;
            SecureRandom random = new SecureRandom();
            // The port is scaled from a float in [0, 1); for example a draw of 0.5 gives (int)
            // 499.5 + 50001 = 50500.
            float randFloatNumber = random.nextFloat() * portRange;
            int port = (int) randFloatNumber + MIN_ALLOWED_PORT;

            try {
                Socket socket = new Socket();
                socket.bind(new InetSocketAddress(localAddr, port));
                return socket;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        throw new SocketException();
    }
}
