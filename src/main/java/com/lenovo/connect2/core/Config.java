package com.lenovo.connect2.core;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The application settings
 */
@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface Config {

    /**
     * Current identification of local device
     *
     * @return
     */
    String id();

    /**
     * The User-friendly name of local device
     *
     * @return
     */
    String name();

    /**
     * Application version string reported by LocalDevice.getAppVersion; empty until a value is
     * stored.
     */
    String version();

    /**
     * The port by which remote devices are discovered
     *
     * @return
     */
    @DefaultInt(55638)
    int discoveryAt();

    /**
     * Ever paired before
     *
     * @return
     */
    @DefaultBoolean(false)
    boolean isPaired();

    /**
     * Show tips that how to return Connect2 when click home key
     *
     * @return
     */
    @DefaultBoolean(true)
    boolean isShowBackTips();

    /**
     * Identification of paired device with local device
     *
     * @return
     */
    String pairedDeviceId();

    /**
     * The name of the paired device
     *
     * @return
     */
    String pairedDeviceName();

    /**
     * Last address stored for the paired device; reads as an empty string when never written.
     */
    String pairedDeviceLastKnownIp();

    /**
     * The hotspot name of paired device which is called softap at mobile platform and hosted network at windows
     * platform
     *
     * @return
     */
    String pairedDeviceHotspotName();

    /**
     * Whether enable anonymous metrics
     *
     * @return
     */
    boolean metricsEnabled();

    /**
     * Default download directory
     *
     * @return
     */
    String defaultDirectory();

    /**
     * Stored as a plain string; reads as empty when never written.
     */
    String seed1();

    String seed2();
}
