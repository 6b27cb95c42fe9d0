/**
 * Runs the server's database backup to the given file on its own thread, discarding any exception,
 * so the starting request does not wait for it.
 */
public class OTPBackupHandler extends Thread
{
    OTPServer fServer;
    String fBackupFile;

    public OTPBackupHandler(OTPServer serv, String filename)
    {
        fServer = serv;
        fBackupFile = filename;
    }

    public void run()
    {
        try
        {
            fServer.BackupDB(fBackupFile);
        }
        catch (Exception e)
        {

        }
    }
}
