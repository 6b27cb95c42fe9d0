public class OTPRebuildHandler extends Thread 
{
	OTPServer fServer;
	public OTPRebuildHandler(OTPServer serv)
	{
		fServer = serv;
	}
	/**
	 * Client sockets are reopened in finally only if they were open at the start, so a failed
	 * rebuild does not leave them shut. Rebuild errors are swallowed.
	 */
	public void run()
	{
		// Make sure that we don't accept client/server connections
		// while the database is being rebuilt
		boolean bOpenSockets = OTPServer.GetServer().AcceptClients();
		
		try
		{
			if (bOpenSockets)
			{
				OTPUtils.Log("Deactivating client sockets for rebuild.");
				fServer.DeactivateSockets();
			}
			
			fServer.RebuildDB();
		}
		catch (Exception ex)
		{
			
		}
		finally
		{
			if (bOpenSockets)
			{
				fServer.ActivateSockets();
				OTPUtils.Log("Client sockets reactivated.");
			}
		}
	}
}
