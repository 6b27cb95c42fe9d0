/*
 * Applies a name change to an OTPUser in a separate thread.
 */
public class OTPNameChanger extends Thread
{
    OTPUser m_oldName;
    OTPUser m_newName;
    OTPServer m_server;

    public OTPNameChanger(OTPServer server, OTPUser oldName, OTPUser newName )
    {
        m_oldName = oldName;
        m_newName = newName;
        m_server  = server;
    }
    public void run()
    {
        try
        {
            // Any exception ends the thread without being reported.
            m_server.ApplyNameChange( m_oldName, m_newName );
        }
        catch (Exception ex)
        {
        }
    }

}
