/*
 * Holds the connection record for one client user: IP, user id, first and last contact times, last
 * identity and a connected flag. Contact refreshes the last-contact time and also sets the user
 * back to connected.
 */
import java.util.Date;

public class OTPConnectedUser {
	/**
	 * The constructor sets the first-contact time and then calls Contact, so the first and last
	 * contact times start out nearly equal and the user begins connected.
	 */
	OTPConnectedUser(String clientip,String userID){
		fClientIP = clientip;
		m_userID = userID;
		m_bConnected = true;
		fFirstContact = new Date();
		Contact();
	}
	public String GetClientIP(){ return(fClientIP);}
	public String GetUserID(){ return(m_userID); }
	public Date GetLastContact(){return(fLastContact);}
	public Date GetFirstContact(){return(fFirstContact);}
	public void Contact(){ 
		fLastContact = new Date();
		m_bConnected = true;
	}
	public String GetLastIdentity(){ return(fLastIdentity);}
	public void SetLastIdentity(String lastidentity){ fLastIdentity = lastidentity;}
	public void Disconnect(){ m_bConnected = false;}
	public void Connect() { m_bConnected = true;}
	public boolean Connected(){ return(m_bConnected);}
	private String fClientIP;
	/**
	 * Reads "Unknown" until SetLastIdentity is called.
	 */
	private String fLastIdentity = new String("Unknown");
	private Date fFirstContact;
	private Date fLastContact;
	private boolean m_bConnected;
	private String m_userID;
}
