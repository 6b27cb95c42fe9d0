package com.valvonex.device;

import java.util.Date;

/**
 * The HotSync user record of a handheld, as read and written by ReadUserInfo/WriteUserInfo.
 * lastSyncHost is the id of the PC the handheld last synchronized with.
 */
public class UserInfo
{
	private int _userID;
	private int _viewerID;
	private int _lastSyncHost;
	private Date _successfulSyncDate;
	private Date _lastSyncDate;
	private String _username;
	/**
	 * The array passed to setPassword is kept, not copied, so later changes by the caller show
	 * here.
	 */
	private byte[] _password;

	/**
	 * Every field stays 0 or null until its setter is called.
	 */
	public UserInfo()
	{
	}

	public int getUserID()
	{
		return _userID;
	}

	public void setUserID(int id)
	{
		_userID = id;
	}

	public int getViewerID()
	{
		return _viewerID;
	}

	public void setViewerID(int id)
	{
		_viewerID = id;
	}

	public int getLastSyncHost()
	{
		return _lastSyncHost;
	}

	public void setLastSyncHost(int host)
	{
		_lastSyncHost = host;
	}

	public void setSuccessfulSyncDate(Date date)
	{
		_successfulSyncDate = date;
	}

	public Date getLastSyncDate()
	{
		return _lastSyncDate;
	}

	public void setLastSyncDate(Date date)
	{
		_lastSyncDate = date;
	}

	public String getUsername()
	{
		return _username;
	}

	public void setUsername(String name)
	{
		_username = name;
	}

	public void setPassword(byte[] password)
	{
		_password = password;
	}
}
