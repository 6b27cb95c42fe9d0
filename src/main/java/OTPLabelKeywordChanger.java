/*
 * Runs one label or keyword replacement on the server in a separate thread; the constructor used
 * decides which replacement run performs, and any exception from the server call is dropped.
 */
import java.util.Vector;

public class OTPLabelKeywordChanger extends Thread {
  
  Vector m_oldIDs;
  OTPLabel m_newLabel;
  OTPKeyword m_newKeyword;
  OTPServer m_server;
  
  /**
   * True when built with a label and false when built with a keyword; run uses it to choose the
   * server call.
   */
  boolean m_bLabel;
  
  public OTPLabelKeywordChanger(OTPServer server, Vector oldIDs, 
    OTPLabel newLabel) {
    
    m_oldIDs = oldIDs;
    m_newLabel = newLabel;
    m_bLabel = true;
    m_server=server;
  }
  
  public OTPLabelKeywordChanger(OTPServer server, Vector oldIDs, 
    OTPKeyword newKeyword) {
    
    m_oldIDs = oldIDs;
    m_newKeyword = newKeyword;
    m_bLabel = false;
    m_server=server;
  }
  
  public void run() {
    try {
      if (m_bLabel) {
        m_server.ReplaceEventLabel(m_oldIDs, m_newLabel);
      } else {
        m_server.ReplaceEventKeyword(m_oldIDs, m_newKeyword);
      }
    } catch (Exception ex) {
    }
  }
}
