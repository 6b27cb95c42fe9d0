import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Web client sessions, keyed by the plain (decoded) session id string. A session that has expired
 * is dropped when it is asked for, and by DropInactiveSessions, which the server's idle task runs.
 */
public class ClientSessionManager {

	/**
	 * Maps GetIDString() of each session to the session; every access goes through a synchronized
	 * method of this manager.
	 */
	private Hashtable m_sessions = new Hashtable();

	/**
	 * Opens a session for a user who has passed the login check. The users counted are the
	 * distinct names of the live web sessions and of the connected desktop and web clients; a user
	 * not among them is refused once they reach OTPServer.GetMaxUsers(). The browser is then noted
	 * as a connected client under the user's name.
	 */
	public synchronized ClientSession CreateNewSession(String username, InetAddress address, String timezone,
		String uid, boolean bPDA) throws TooManyClientsException
	{
		OTPServer server = OTPServer.GetServer();
		// Expired sessions are dropped first so their users no longer take a place in the count.
		DropInactiveSessions();
		// Used as a set of names: the values are ignored, so a user with several sessions or
		// clients counts once.
		Hashtable users = new Hashtable();
		for (Enumeration e = m_sessions.elements(); e.hasMoreElements();)
			users.put(((ClientSession)e.nextElement()).GetUsername(), "");
		// The server's monitor guards its connected-user list, so holding it keeps the list from
		// changing while it is walked. The lock order is manager, then server.
		synchronized (server)
		{
			for (Enumeration e = server.GetConnectedUsers().elements(); e.hasMoreElements();)
			{
				OTPConnectedUser client = (OTPConnectedUser)e.nextElement();
				if (client.Connected())
					users.put(client.GetLastIdentity(), "");
			}
		}
		// A user already counted always gets in. With a limit of 5 and five names counted, a sixth
		// name is refused; when GetMaxUsers() is 0 every new name is refused.
		if (!users.containsKey(username) && users.size() >= server.GetMaxUsers())
			throw new TooManyClientsException("Server user count exceeded");

		ClientSession session = new ClientSession(username, address.getHostAddress(), timezone, uid,
			server.ContactsActive(), bPDA);
		m_sessions.put(session.GetIDString(), session);
		// The browser is recorded under the uid and IP pair that RemoveSession matches later.
		server.NoticeConnection(session.GetIPAddress(), uid).SetLastIdentity(username);
		return session;
	}

	/**
	 * Returns the session, or null when the id is unknown or the session has expired.
	 */
	public synchronized ClientSession GetSession(String id)
	{
		if (id == null)
			return null;
		ClientSession session = (ClientSession)m_sessions.get(id);
		if (session != null && session.IsExpired())
		{
			m_sessions.remove(id);
			session = null;
		}
		return session;
	}

	/**
	 * Ends a session (log out); its browser stops counting as a connected client unless another
	 * live session uses it.
	 */
	public synchronized void RemoveSession(String id)
	{
		ClientSession session = (ClientSession)m_sessions.remove(id);
		if (session == null)
			return;
		// Another live session from the same uid and IP keeps the browser's connected entry.
		for (Enumeration e = m_sessions.elements(); e.hasMoreElements();)
		{
			ClientSession other = (ClientSession)e.nextElement();
			if (other.GetUID().equals(session.GetUID()) && other.GetIPAddress().equals(session.GetIPAddress()))
				return;
		}
		OTPServer server = OTPServer.GetServer();
		synchronized (server)
		{
			for (Enumeration e = server.GetConnectedUsers().elements(); e.hasMoreElements();)
			{
				OTPConnectedUser client = (OTPConnectedUser)e.nextElement();
				if (client.GetUserID().equals(session.GetUID()) && client.GetClientIP().equals(session.GetIPAddress()))
					client.Disconnect();
			}
		}
	}

	/**
	 * Drops every expired session.
	 */
	public synchronized void DropInactiveSessions()
	{
		// Removing through the values iterator removes from the table and keeps the iteration
		// valid.
		for (Iterator it = m_sessions.values().iterator(); it.hasNext();)
		{
			if (((ClientSession)it.next()).IsExpired())
				it.remove();
		}
	}
}
