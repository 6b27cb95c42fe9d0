/**
 * Counts the nested locks one client holds on one object: the count starts at 1, Lock adds one,
 * and Unlock reports true once it falls to zero or below.
 */
public class OTPLock {

	private String m_clientID;
	private String m_clientIP;
	private String m_objectID;
	private int	   m_lockCount;

	OTPLock(String clientid, String objectid, String clientip) {
		m_clientID = clientid;
		m_clientIP = clientip;
		m_objectID = objectid;
		m_lockCount = 1;
	}


	public String GetClientID() { return m_clientID; };
	public String GetClientIP() { return m_clientIP; };
	public String GetObjectID() { return m_objectID; };

	public synchronized void Lock() { m_lockCount++; };
	public synchronized boolean Unlock() { 
		m_lockCount--;
		return m_lockCount <= 0;
	}

}
