/*
 * Wraps an ICU Calendar set to a given time zone and the default locale. It is built from a client
 * timestamp through OTPUtils, and GetSeconds converts back the same way. The get, set and add
 * methods act on single calendar fields.
 */
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.util.Date;
import java.util.Locale;

public class DateTimeRec
{
    /**
     * Null after the no-argument constructor, so only the two-argument form is usable with the
     * other methods.
     */
    Calendar m_Calendar;

    DateTimeRec()
    {
    }

    DateTimeRec( long clientTime, TimeZone timeZone )
    {
        // The client time value is turned into a Date first, then placed in a calendar for the
        // given zone.
        Date myDate = OTPUtils.DateFromClientTime( clientTime );
        m_Calendar = Calendar.getInstance( timeZone, Locale.getDefault() );
        m_Calendar.setTime( myDate );
    }

    long GetSeconds()
    {
        return OTPUtils.LongClientTimeFromDate( m_Calendar.getTime() );
    }

    int GetYear()
    {
        return m_Calendar.get( Calendar.YEAR );
    }

    void SetYear( int nuyear )
    {
        m_Calendar.set( Calendar.YEAR, nuyear );
    }

    void AddYears( int nYears )
    {
        m_Calendar.add( Calendar.YEAR, nYears );
    }

    int GetDay()
    {
        return m_Calendar.get( Calendar.DAY_OF_MONTH );
    }

    void SetDay( int nuday )
    {
         m_Calendar.set( Calendar.DAY_OF_MONTH, nuday );
    }

    void AddDays( int nDays )
    {
        m_Calendar.add( Calendar.DAY_OF_MONTH, nDays );
    }

    int GetDOW()
    {
        return m_Calendar.get( Calendar.DAY_OF_WEEK );
    }

    int GetMonth()
    {
        // ICU month values are zero-based, so January is 0.
        return m_Calendar.get( Calendar.MONTH );
    }

    void SetMonth( int numonth )
    {
        // set changes one field and the lenient calendar normalizes out-of-range values, while add
        // carries over into larger fields.
        m_Calendar.set( Calendar.MONTH, numonth );
    }

    void AddMonths( int nMonths )
    {
        m_Calendar.add( Calendar.MONTH, nMonths );
    }

    void AddHours( int nHours )
    {
        m_Calendar.add( Calendar.HOUR_OF_DAY, nHours );
    }
}
