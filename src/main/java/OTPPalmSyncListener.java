/*
 * Accepts palm-sync connections on its own thread and hands each accepted link to a new
 * OTPPalmSyncHandler thread. Accepting waits at most 500 ms, so the loop rechecks the server's
 * Done state and the stop flag about twice a second. StopPalmSync sets that flag under the object
 * lock, and any other accept failure also ends the loop; the socket is then closed.
 */
import com.valvonex.sync.Link;
import com.valvonex.sync.ServerSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

public class OTPPalmSyncListener extends Thread
{
    private OTPServer m_Server;
    private ServerSocket m_Socket;
    /**
     * Read and written only while holding this object's lock.
     */
    private boolean m_bStop;

    public OTPPalmSyncListener(OTPServer server, ServerSocket socket)
    {
        m_Server = server;
        m_Socket = socket;
        m_bStop = false;
    }

    public void StopPalmSync()
    {
        synchronized (this)
        {
            m_bStop = true;
        }
    }

    public void run()
    {
        try
        {
            Link clientLink = null;

            while( false == m_Server.Done() )
            {
                synchronized (this)
                {
                    if (m_bStop) break;
                }

                // accept with a timeout so server shutdown is noticed
                try
                {
                    clientLink = m_Socket.accept(500); // accept with 500 ms timeout
                }
                catch( SocketException sx )
                {
                    clientLink = null;
                    OTPUtils.Log( sx.toString() );
                }
                catch( InterruptedIOException e )
                {
                    clientLink = null;
                }

                // A link accepted just as the server finishes is not handed to a handler.
                if( clientLink != null && false == m_Server.Done() )
                {
                    OTPPalmSyncHandler syncThread = new OTPPalmSyncHandler( m_Server, clientLink );
                    syncThread.start();
                }

            }
        }
        catch( IOException e )
        {
            OTPUtils.Log( "Accept failure on palm sync port " + e );
        }

        // clean up
        OTPUtils.Log( "Closing palm sync accept socket..." );
        try
        {
            m_Socket.close();
            m_Socket = null;
        }
        catch(IOException e)
        {
            OTPUtils.Log( "[cleanup]: IOException while closing palm sync socket." );
        }
        catch(Exception e)
        {
            OTPUtils.Log( "[cleanup]: Exception while closing palm sync socket." );
        }
    }
}
