package com.valvonex.device;

/**
 * Network HotSync settings of a handheld: whether LAN sync is on and the host it syncs with.
 * The strings may be null when the device has none set.
 */
public class NetSyncInfo
{
	private boolean _lanSync;
	private String _hostName;
	private String _hostAddress;
	private String _hostSubnetMask;

	/**
	 * Values are stored as given, and the getters return them unchanged, so a missing host string
	 * reaches the caller as null.
	 */
	public NetSyncInfo(boolean lanSync, String hostName, String hostAddress, String hostSubnetMask)
	{
		_lanSync = lanSync;
		_hostName = hostName;
		_hostAddress = hostAddress;
		_hostSubnetMask = hostSubnetMask;
	}

	public boolean getLANSync()
	{
		return _lanSync;
	}

	public String getHostName()
	{
		return _hostName;
	}

	public String getHostAddress()
	{
		return _hostAddress;
	}

	public String getHostSubnetMask()
	{
		return _hostSubnetMask;
	}
}
