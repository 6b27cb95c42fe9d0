/*
 * Holds a start and end instant and offers an overlap test, shifting and shrinking. The setters
 * copy timestamps into the range's own Date objects, so later changes to the caller's Dates do not
 * reach the range.
 */
import com.ibm.icu.text.SimpleDateFormat;

import java.util.Date;

public class DateRange
{
    /**
     * Each range owns its own Date instances, and the setters change them in place with setTime.
     */
    private Date m_drStart = new Date();
    private Date m_drEnd = new Date();
    /**
     * Text snapshots written only by the setters; AddSeconds and ShrinkRange do not refresh them.
     */
    private String m_startStr;
    private String m_endStr;

    DateRange()
    {
    }

    DateRange( Date startdt, Date enddt )
    {
        SetStartDate( startdt);
        SetEndDate( enddt);
    }

    public String toString()
    {
        SimpleDateFormat theFormat = new SimpleDateFormat();
        return new StringBuffer(  theFormat.format(m_drStart).toString() ).append(" - ").append( theFormat.format(m_drEnd).toString() ).toString();
    }

    public Date GetStartDate()
    {
        return m_drStart;
    }

    public Date GetEndDate()
    {
        return m_drEnd;
    }

    /**
     * Strict overlap test: ranges 9:00-10:00 and 10:00-11:00 give max start 10:00 < min end 10:00,
     * which is false.
     */
    boolean TimesIntersect( DateRange range )
    {
        return ( OTPUtils.Max( m_drStart.getTime(), range.GetStartDate().getTime() ) <
                 OTPUtils.Min( m_drEnd.getTime(), range.GetEndDate().getTime() ) );
    }

    void SetStartDate( Date start )
    {
        m_drStart.setTime( start.getTime() );
        m_startStr = start.toString();
    }

    void SetEndDate( Date end )
    {
        m_drEnd.setTime( end.getTime() );
        m_endStr = end.toString();
    }

    /**
     * Equal start and end counts as not empty.
     */
    boolean IsEmpty()
    {
        return ( m_drStart.after( m_drEnd ) );
    }

    void AddSeconds( int numSecs )
    {
        // The 1000L literal makes the product a long, so large second counts do not overflow int.
        long longSecs = numSecs * 1000L;
        m_drStart.setTime( m_drStart.getTime() + longSecs );
        m_drEnd.setTime( m_drEnd.getTime() + longSecs );
    }

    /**
     * Moves both ends inward: shrinking 10:00-10:05 by 60 seconds gives 10:01-10:04, and a large
     * enough shrink makes IsEmpty true.
     */
    void ShrinkRange( int numSecs )
    {
        long longSecs = numSecs * 1000L;
        m_drStart.setTime( m_drStart.getTime() + longSecs );
        m_drEnd.setTime( m_drEnd.getTime() - longSecs );
    }

}
