/*
 * Home screen that pairs with and connects to a remote device and mirrors the shared CoreContext
 * state. A scanned QR code, or a discovered device matching the stored pairing, leads to
 * connectRemote on a background thread. It tries a TCP channel over the current Wi-Fi, then over
 * the remote device's hotspot, and ends in ctx.connect or the failed state. State changes arrive
 * as sticky EventBus events that redraw the layout, schedule the return to idle after errors and
 * reconnect dropped hotspot links. While paired and not connected, a serial background loop
 * broadcasts until a device answers or the activity pauses.
 */
package com.lenovo.connect2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.lenovo.connect2.Connect2Application;
import com.lenovo.connect2.R;
import com.lenovo.connect2.channel.ChannelManager;
import com.lenovo.connect2.channel.TcpChannel;
import com.lenovo.connect2.core.Config_;
import com.lenovo.connect2.core.CoreContext;
import com.lenovo.connect2.core.LocalDevice;
import com.lenovo.connect2.core.RemoteDevice;
import com.lenovo.connect2.discovery.LANDiscoverer;
import com.lenovo.connect2.event.CoreContextStateEvent;
import com.lenovo.connect2.event.DeviceFoundEvent;
import com.lenovo.connect2.event.TransferCompleteEvent;
import com.lenovo.connect2.event.WiFiConnectedEvent;
import com.lenovo.connect2.net.NetworkManager;
import com.lenovo.connect2.qr.v1.QRInfo;
import com.lenovo.connect2.util.LocalLog;
import com.lenovo.connect2.util.PeekingNotificationManager;
import com.tmtron.greenannotations.EventBusGreenRobot;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

@EActivity(R.layout.main)
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    /**
     * Request code for BackTipsActivity; a RESULT_OK reply finishes this activity.
     */
    public static final int REQUEST_BACKTIPS = 2;
    /**
     * The alpha byte 00 makes the normal color fully transparent, so the tips panel shows no
     * background; the other two colors are opaque.
     */
    public static final int COLOR_NORMAL = 0x00C00000;
    public static final int COLOR_SUCCEED = 0xFF00EE76;
    public static final int COLOR_ERROR = 0xFFC20000;

    @Pref
    Config_ config;

    @EventBusGreenRobot
    EventBus eventBus;

    @StringRes
    String HomeTitle, Connecting, ConnectFailed, BeingRejected, ConnectedWith, OpenFolderDetail, DownloadLink, ApplicationName, CompletedTitleFormat, CompletedContentFormat, CompletedContentPluralFormat;

    @ViewById
    View tipspanel, settings, scanbutton, unpair, connectedpanel;

    @ViewById
    ImageView menubuttonaarow, homeimageview, updateaarow;

    @ViewById
    DrawerLayout rootdrawerlayout;

    @ViewById
    TextView connectedwith, tips, homedetail, downloadlink;

    @Bean
    ChannelManager channelManager;

    @Bean
    LANDiscoverer landDiscoverer;

    @Bean
    NetworkManager networkManager;

    @Bean
    com.lenovo.connect2.security.SecurityManager securityManager;

    @Bean
    PeekingNotificationManager peekingNotificationManager;

    @Bean
    LocalDevice localDevice;

    @App
    Connect2Application connect2Application;

    /**
     * Set by reconnect around its connectRemote call and read by autoConnect, which skips its own
     * attempt while the flag is set; volatile because both run on background threads.
     */
    private volatile boolean isReconnecting;

    /**
     * True for two seconds after a first back press when tips are off; a second press within that
     * window exits.
     */
    private boolean isBacking;

    @SystemService
    WifiManager wifiManager;

    @AfterViews
    void setHomeDetail() {
        homedetail.setText(String.format(HomeTitle, ApplicationName));
    }

    @Click
    void scanbutton() {
        ScanActivity_.intent(this).startForResult(ScanActivity.REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan is handled; backing out of ScanActivity gives RESULT_CANCELED and
        // nothing happens.
        if (requestCode == ScanActivity.REQUEST_SCAN && resultCode == RESULT_OK) {
            try {
                // Any parse or device setup failure is caught below and only printed, leaving the
                // state unchanged.
                QRInfo info = QRInfo.parse(data.getStringExtra(ScanActivity.EXTRA_RESULT));

                RemoteDevice remoteDevice = new RemoteDevice();
                remoteDevice.setName(info.getName());
                remoteDevice.setIPAddress(info.getIpAddresses());
                remoteDevice.setHotspotName(info.getHotspotName());
                connect2Application.getCoreContext().setRemoteDevice(remoteDevice);
                connectRemote(info.getSeed1(), info.getSeed2(), info.getRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == MainActivity.REQUEST_BACKTIPS && resultCode == RESULT_OK) {
            super.onBackPressed();
        }
    }

    @Background
    void connectRemote(String seed1, String seed2, String random) {
        try {
            // state 1: connecting
            connect2Application.getCoreContext().setState(CoreContext.STATE_CONNECTING);
            // Clearing the channel first makes the null checks below mean that this attempt found
            // no channel.
            connect2Application.getCoreContext().setChannel(null);

            byte[] hotspotKey = null;
            // With no seed1, as in autoConnect, there is no hotspot key, the password stays null
            // and the hotspot fallback is skipped.
            if (seed1 != null)
                hotspotKey = com.lenovo.connect2.security.SecurityManager.generateKey(seed1, new byte[16], 500, 256);
            byte[] aesKey = com.lenovo.connect2.security.SecurityManager.generateKey(seed2, new byte[16], 1000, 256);
            String password = null;
            if (hotspotKey != null) {
                // Hex-encodes the key in upper case and drops its first character; for example,
                // bytes AB 01 give "AB01" and the password "B01".
                password = BaseEncoding.base16().encode(hotspotKey).substring(1);
            }

            CoreContext ctx = connect2Application.getCoreContext();
            // The LAN attempt runs only while Wi-Fi is connected; otherwise the hotspot path is
            // the only way to get a channel.
            if (networkManager.isWifiConnected()) {
                connect(ctx, aesKey);
            }

            // Fall back to the remote device's hotspot when the LAN connection failed
            if (connect2Application.getCoreContext().getChannel() == null && connect2Application.getCoreContext().getRemoteDevice() != null) {
                String hotspotName = connect2Application.getCoreContext().getRemoteDevice().getHotspotName();
                if (!Strings.isNullOrEmpty(hotspotName)) {
                    // Skipped when the device is already associated with the hotspot SSID, so in
                    // that case no second connect is tried.
                    if (networkManager.getAssociatedApSSID() == null || !networkManager.getAssociatedApSSID().equals(hotspotName)) {
                        if (password != null) {
                            // connect is retried only when switchToAp reports success; otherwise
                            // the channel stays null and the attempt fails.
                            boolean ret = networkManager.switchToAp(hotspotName, password, 15);
                            if (ret) {
                                LocalLog.d(TAG, "switch to softap name:  " + hotspotName);
                                connect(ctx, aesKey);
                            }
                            if (ctx.getChannel() != null) {
                                // Marks the device as reached through its hotspot, which is what
                                // lets reconnect act after the link is lost.
                                ctx.getRemoteDevice().setHotspot(true);
                            }
                        }
                    }
                }
            }

            if (ctx.getChannel() != null) {
                // Seeds are saved only after a channel exists; a null seed, as from autoConnect,
                // keeps the stored value, and reconnect reads both back.
                if (seed1 != null) {
                    config.seed1().put(seed1);
                }
                if (seed2 != null) {
                    config.seed2().put(seed2);
                }
                // random is the QR value on a scanned connect and null on automatic or repeat
                // connects.
                ctx.connect(random);
            } else {
                // state 5: connect failed
                connect2Application.getCoreContext().setState(CoreContext.STATE_FAILED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in key derivation, network switching or connecting ends in the failed
            // state, which restoreIdle later clears.
            connect2Application.getCoreContext().setState(CoreContext.STATE_FAILED);
        }
    }
    /**
     * Creates a TCP channel to the remote address with the AES key; failures are printed and leave
     * the channel unset, which connectRemote reads as no connection.
     */
    void connect(CoreContext ctx, byte[] aesKey) {
        try {
            TcpChannel channel = channelManager.createChannel(ctx, ctx.getRemoteDevice().getIPAddress(), aesKey);
            if (channel != null) {
                ctx.setChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Click
    void menubutton() {
        rootdrawerlayout.openDrawer(Gravity.START);
    }
    @Click
    void openfolder() {
        new AlertDialog.Builder(this)
                .setMessage(String.format(OpenFolderDetail, "Download/connect2"))
                .show();
    }

    @Click
    void settings() {
        SettingsActivity_.intent(this).start();
    }

    @Click
    void about() {
        AboutActivity_.intent(this).start();
    }

    @Click
    void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DownloadLink));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (config.isShowBackTips().get()) {
            BackTipsActivity_.intent(this).startForResult(MainActivity.REQUEST_BACKTIPS);
        } else {
            if (isBacking) {
                super.onBackPressed();
            } else {
                isBacking = true;
                // Runs on a background thread and clears isBacking after two seconds, so only a
                // second press within that window reaches super.onBackPressed.
                backTimeout();
            }
        }
    }

    @Background
    void backTimeout() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isBacking = false;
    }

    @Background
    void restoreIdle() {
        try {
            // The error text stays visible for five seconds; the state is reset only if it is
            // still failed or rejected, so a newer attempt started meanwhile is not overwritten.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // back to idle (0) after a failed (5) or rejected (3) connection
        if (connect2Application.getCoreContext() != null && (connect2Application.getCoreContext().getState() == CoreContext.STATE_FAILED || connect2Application.getCoreContext().getState() == CoreContext.STATE_REJECTED)) {
            connect2Application.getCoreContext().setState(CoreContext.STATE_IDLE);
        }
    }

    @Subscribe(sticky = true)
    @UiThread
    public void onEvent(CoreContextStateEvent event) {
        switch (event.getState()) {
            case CoreContext.STATE_CONNECTING:
                tipspanel.setBackgroundColor(COLOR_SUCCEED);
                tips.setText(Connecting);
                break;
            case CoreContext.STATE_FAILED:
                tipspanel.setBackgroundColor(COLOR_ERROR);
                tips.setText(String.format(ConnectFailed, connect2Application.getCoreContext().getRemoteDevice().getName()));
                restoreIdle();
                break;
            case CoreContext.STATE_REJECTED:
                tipspanel.setBackgroundColor(COLOR_ERROR);
                tips.setText(String.format(BeingRejected, connect2Application.getCoreContext().getRemoteDevice().getName()));
                restoreIdle();
                break;
            // The connected layout hides settings and scan, shows the connected panel with the
            // device name, and always shows unpair.
            case CoreContext.STATE_CONNECTED:
                tipspanel.setBackgroundColor(COLOR_NORMAL);
                tips.setText(null);
                homeimageview.setImageResource(R.drawable.homeconnected);
                settings.setVisibility(View.GONE);
                scanbutton.setVisibility(View.GONE);
                connectedpanel.setVisibility(View.VISIBLE);
                connectedwith.setText(String.format(ConnectedWith, connect2Application.getCoreContext().getRemoteDevice().getName()));
                unpair.setVisibility(View.VISIBLE);
                break;
            default:
                tipspanel.setBackgroundColor(COLOR_NORMAL);
                tips.setText(null);
                homeimageview.setImageResource(R.drawable.homebackground);
                settings.setVisibility(View.VISIBLE);
                scanbutton.setVisibility(View.VISIBLE);
                connectedpanel.setVisibility(View.GONE);
                connectedwith.setText(null);
                // Outside the connected state, unpair is shown only while a pairing is stored.
                unpair.setVisibility(config.isPaired().get()?View.VISIBLE:View.GONE);
                break;
        }
        // A dropped link while a transfer is still incomplete starts a reconnect; reconnect itself
        // acts only for hotspot links.
        if (event.getState() == CoreContext.STATE_LOSING_CONNECTION && !connect2Application.getCoreContext().getIsCompleted()) {
            reconnect();
        }
    }

    @Click
    void unpair() {
        unpair.setVisibility(View.GONE);
        rootdrawerlayout.closeDrawer(Gravity.START);
        sendUnpair();
    }

    @Background
    void sendUnpair() {
        connect2Application.getCoreContext().unpair();
    }

    @Background
    void reconnect() {
        // Only hotspot links are reconnected, using the stored seeds so the hotspot password can
        // be rebuilt, with no random value.
        if (connect2Application.getCoreContext() != null && connect2Application.getCoreContext().getRemoteDevice() != null && connect2Application.getCoreContext().getRemoteDevice().isHotspot()) {
            isReconnecting = true;
            connectRemote(config.seed1().get(), config.seed2().get(), null);
            isReconnecting = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairing can change while another screen is on top, so the unpair entry and broadcasting
        // are re-evaluated on each resume.
        unpair.setVisibility(config.isPaired().get()?View.VISIBLE:View.GONE);
        sendBroadcast();
    }

    private void sendBroadcast() {
        if (config.isPaired().get() && connect2Application.getCoreContext().getState() != CoreContext.STATE_CONNECTING && connect2Application.getCoreContext().getState() != CoreContext.STATE_CONNECTED) {
            // The flag is set before queuing the loop so its first check passes; if an earlier
            // loop is still running, this one waits behind it on the serial queue.
            continueSearching = true;
            broadcastAtFixedInterval();
        }
    }

    @Background(serial = "broadcast")
    void broadcastAtFixedInterval() {
        // Broadcasts every 3 seconds until a device is found, the activity pauses, pairing ends or
        // the state becomes connected. The serial runs one loop at a time: a later one starts only
        // after the running one ends.
        while (continueSearching && config.isPaired().get() && connect2Application.getCoreContext().getState() != CoreContext.STATE_CONNECTED) {
            landDiscoverer.broadcast(localDevice);

            try {
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    /**
     * Cleared by onPause and when any device is found. volatile because the broadcast loop reads
     * it on a background thread.
     */
    private volatile boolean continueSearching = false;

    @Subscribe
    public synchronized void onEvent(DeviceFoundEvent deviceFoundEvent) {
        RemoteDevice remoteDevice = deviceFoundEvent.getDevice();
        if (remoteDevice != null) {
            LocalLog.i(TAG, " PC RemoteDevice found! name = " + remoteDevice.getName() + " ip = " + remoteDevice.getIPAddress());
            // Any non-null found device ends the broadcast loop, even one that is not the paired
            // device.
            continueSearching = false;
            if (connect2Application.getCoreContext().getState() != CoreContext.STATE_CONNECTING && connect2Application.getCoreContext().getState() != CoreContext.STATE_CONNECTED && config.isPaired().get() && remoteDevice.getId().equals(config.pairedDeviceId().get())) {
                connect2Application.getCoreContext().setState(CoreContext.STATE_CONNECTING);
                autoConnect(remoteDevice);
            }
        }
    }

    @Background
    void autoConnect(RemoteDevice remoteDevice) {
        try {
            if (!isReconnecting) {
                connect2Application.getCoreContext().setRemoteDevice(remoteDevice);
                // Passes no seed1 and no random, so only a LAN channel is tried and no hotspot
                // switch happens.
                connectRemote(null, config.seed2().get(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the broadcast loop at its next check; onResume may start a new one.
        continueSearching = false;
    }

    @Subscribe
    @UiThread
    public void onEvent(TransferCompleteEvent completeEvent) {
        String title = String.format(CompletedTitleFormat, connect2Application.getCoreContext().getRemoteDevice().getName());
        // A count above one picks the plural format: 1 gives the singular text, and 3 gives the
        // plural text with 3 inserted.
        String content = String.format(
                completeEvent.getCount() > 1 ? CompletedContentPluralFormat : CompletedContentFormat,
                completeEvent.getCount());
        peekingNotificationManager.notify(this, title, content);
    }

    @Subscribe
    public void onEvent(WiFiConnectedEvent wiFiConnectedEvent) {
        // Runs on the posting thread, with no @UiThread, and restarts broadcasting after Wi-Fi
        // comes back if the device is paired and not connecting or connected.
        sendBroadcast();
    }
}
