/*
 * Device implementation for the phone itself, held as a singleton bean. Id, name and app version
 * come from stored config. OS, type and state are fixed values. Model and OS version come from
 * Build, the address from the network manager's Wi-Fi address, and the storage figures from
 * PhoneInfoHelper. Injected fields are filled by LocalDevice_ before use.
 */
package com.lenovo.connect2.core;

import android.os.Build;

import com.lenovo.connect2.net.NetworkManager;
import com.lenovo.connect2.util.PhoneInfoHelper;
import com.lenovo.connect2.util.RunTokenTool;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The local device
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocalDevice implements Device
{
    @Bean
    NetworkManager networkManager;

    @Bean
    RunTokenTool runTokenTool;

    @Pref
    Config_ config;

    @Override
    public String getId()
    {
        // Reads an empty string until an id has been stored in config.
        return config.id().get();
    }

    @Override
    public String getName()
    {
        return config.name().get();
    }

    @Override
    public int getState()
    {
        // Always reports online, and setState ignores its input, so the local state cannot change.
        return Device.STATE_ONLINE;
    }

    @Override
    public void setState(int state)
    {
        //pass
    }

    @Override
    public int getOS()
    {
        return Device.OS_ANDROID;
    }

    @Override
    public String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getModel()
    {
        return Build.MODEL;
    }

    @Override
    public int getType()
    {
        return Device.TYPE_ANDROID;
    }

    @Override
    public String getIPAddress()
    {
        // Returns null when the network manager reports no Wi-Fi address.
        return networkManager.getWifiAddress() != null ? networkManager.getWifiAddress().getHostAddress() : null;
    }

    @Override
    public String getAppVersion()
    {
        return config.version().get();
    }

    @Override
    public String getRunToken(){
        return runTokenTool.GetRunToken();
    }

    public long getAvailableSize(){
        // External storage is used when available, otherwise internal. getTotalSize makes the same
        // choice, so the two figures describe one volume.
        return PhoneInfoHelper.externalMemoryAvailable() ? PhoneInfoHelper.getAvailableExternalMemorySize() : PhoneInfoHelper.getAvailableInternalMemorySize();
    }

    public long getTotalSize(){
        return PhoneInfoHelper.externalMemoryAvailable() ? PhoneInfoHelper.getTotalExternalMemorySize() : PhoneInfoHelper.getTotalInternalMemorySize();
    }
}
