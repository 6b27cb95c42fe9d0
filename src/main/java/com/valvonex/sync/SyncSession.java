/*
 * Defines what a sync session offers: progress messages for connecting, identifying the user and
 * synchronizing a database, a cancellation check, message logging, close, and get/set pairs for
 * two directory contexts and a storage manager.
 */
package com.valvonex.sync;

import com.valvonex.device.UserInfo;
import com.valvonex.extstorage.StorageManager;
import com.valvonex.service.ServiceMessage;
import com.valvonex.storage.Database;

import javax.naming.directory.DirContext;

public interface SyncSession
{
	public void sayConnecting();

	public void sayIdentifyingUser();

	public void sayUserIdentified(UserInfo user_info);

	public void saySynchronizing(String database_name);

	public void saySynchronizing(Database db);

	public void close();

	public boolean isCancelled();

	public DirContext getConduitCtx();

	/**
	 * The underscore-prefixed setters pair with the getters; the interface sets no rule on when
	 * they may be called.
	 */
	public void _setConduitCtx(DirContext ctx);

	public DirContext getUserCtx();

	public void _setUserCtx(DirContext ctx);

	public StorageManager getStorageManager();

	public void _setStorageManager(StorageManager storage_manager);

	public void logMessage(ServiceMessage msg);
}
