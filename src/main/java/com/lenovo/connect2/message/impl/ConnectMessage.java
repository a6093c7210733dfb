/*
 * Bundles a device's name, state, OS, model, type, address, app version, a run token and two
 * storage sizes as @Expose fields. The constructor checks four of the strings and stores
 * everything else as given. The getters return the fields unchanged, except the two sizes, which
 * turn null into 0.
 */
package com.lenovo.connect2.message.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.annotations.Expose;
import com.lenovo.connect2.message.Message;

public class ConnectMessage extends Message {
	@Expose
	private String name;
	@Expose
	private int state;
	@Expose
	private int os;
	@Expose
	private String osver;
	@Expose
	private String model;
	@Expose
	private int devicetype;
	@Expose
	private String ip;
	@Expose
	private String random;
	@Expose
	private String appver;
	@Expose
	private String runToken;
	/**
	 * Boxed Long so that a size can be absent; the getters below read null as 0.
	 */
	@Expose
	private Long availableSize;
	@Expose
	private Long totalSize;
	
	public ConnectMessage(String id, String name, int state, int os,
			String osversion, String model, int devicetype, String ip,
			String random, String appver, String runToken, Long availableSize, Long totalSize) {
		
		super(id);
		
		// name, OS version, ip and app version must be non-empty, else IllegalArgumentException;
		// model, random and runToken may be null or empty.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(osversion));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(ip));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(appver));
		
		this.name = name;
		this.state = state;
		this.os = os;
		this.osver = osversion;
		this.model = model;
		this.devicetype = devicetype;
		this.ip = ip;
		this.random = random;
		this.appver = appver;
		
		this.runToken = runToken;
		this.availableSize = availableSize;
		this.totalSize = totalSize;
	}
	
	public String getName(){
		return name;
	}
	
	public int getState(){
		return state;
	}
	
	public int getOS(){
		return os;
	}
	
	public String getOSversion(){
		return osver;
	}
	
	public String getModel(){
		return model;
	}
	
	public int getDeviceType(){
		return devicetype;
	}
	
	public String getIPAddress(){
		return ip;
	}
	
	public String getRandom(){
		return random;
	}
	
	public String getAppVersion(){
		return appver;
	}
	
	public String getRunToken(){
		return runToken;
	}
	/**
	 * Returns the stored Long as a primitive long, 0 where none was given.
	 */
	public long getAvailableSize(){
		return availableSize != null ? availableSize : 0;
	}
	
	/**
	 * A null totalSize gives 0, and 1024L gives 1024.
	 */
	public long getTotalSize(){
		return totalSize != null ? totalSize : 0;
	}
}
