/**
 * Thread that applies a user's new time zone through the given server in the background, ignoring
 * any exception thrown.
 */
public class OTPTimeZoneChanger extends Thread {

  String  m_newZone;
  OTPUser m_name;
  
  OTPServer m_server;
  
  public OTPTimeZoneChanger(OTPServer server, OTPUser name, String newZone) {
	
	m_name = name;
	m_newZone = newZone;
	m_server = server;
  } 

  public void run() {

	  try {
	  	m_server.ApplyTimeZoneChange(m_name, m_newZone);
	  } catch (Exception e) {} // Ignore
  }
}
