import java.util.Date;

// -----------------------------------------------------------------------------
// Description:
//
// This class is used to measure the time in milliseconds between points in the 
// code. It uses java.util.Date to return a numerically comparable time.
//
// -----------------------------------------------------------------------------

public class DebugTimer
{
    private Date	m_timer = new Date();
    private String  m_timerName;

	DebugTimer()
	{
            m_timerName = "";
	}
	
    DebugTimer( String s )
    {
        m_timerName = new String( s );
    }

    public void ReportTime()
    {
        // Elapsed milliseconds since construction. Wall-clock time, so system clock changes
        // distort it.
        long l = new Date().getTime() - m_timer.getTime();
        System.out.println( new StringBuffer( m_timerName ).append( " time:  " ).append( l ).toString() );
    }
}
