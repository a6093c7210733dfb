/*
 * Describes the local device as a set of @Expose fields for Gson. Instances come from
 * fromLocalDevice, which copies each value off a LocalDevice, and the getters hand those values
 * back unchanged.
 */
package com.lenovo.connect2.message.impl;

import com.google.gson.annotations.Expose;
import com.lenovo.connect2.core.LocalDevice;
import com.lenovo.connect2.message.Message;

public class BroadcastMessage extends Message {
	@Expose
	private String name;
	@Expose
	private int state;
	@Expose
	private int os;
	@Expose
	private String osver;
	@Expose
	private int type;
	@Expose
	private String ip;
	@Expose
	private boolean back;
	@Expose
	private String appver;

	/**
	 * Protected, so code outside the package and its subclasses builds instances through
	 * fromLocalDevice.
	 */
	protected BroadcastMessage(String id) {
		super(id);
	}
	
	public static BroadcastMessage fromLocalDevice(LocalDevice localDevice) {
		BroadcastMessage sMsg = new BroadcastMessage(localDevice.getId());
		
		sMsg.name = localDevice.getName();
		sMsg.state = localDevice.getState();
		sMsg.os = localDevice.getOS();
		sMsg.osver = localDevice.getOSVersion();
		sMsg.type = localDevice.getType();
		sMsg.ip = localDevice.getIPAddress();
		// Every message built here gets true; the flag is not read from LocalDevice.
		sMsg.back = true;
		sMsg.appver = localDevice.getAppVersion();
		
		return sMsg;
	}

	public String getName(){
		return name;
	}
	
	public int getState() {
		return state;
	}

	public int getOS() {
		return os;
	}

	public String getOSVersion(){
		return osver;
	}
	
	public int getDeviceType(){
		return type;
	}
	
	public String getIPAddress(){
		return ip;
	}
		
	public boolean isBack(){
		return back;
	}

	public String getAppVersion(){
		return appver;
	}
}
