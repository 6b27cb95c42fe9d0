import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.io.IOException;

/**Class containing values for Find Open Time request
*/
public class FindOpenTimeRequest
{
	private long m_secsNeeded;
	private long m_startingTime;
	private long m_endingTime;
	private long m_notBefore;
	private long m_notAfter;
	private int m_dayFilter;
	private RecurringInfo m_recurringInfo;
	
	FindOpenTimeRequest()
	{
		m_recurringInfo = new RecurringInfo();
	}
	
	FindOpenTimeRequest(OTPMessage message, int version)  throws IOException
	{
		m_secsNeeded = message.readInt();
		m_startingTime = message.readLong();
		m_endingTime = message.readLong();
		// These two are read as 32-bit unsigned values, while the start and end times are 64-bit.
		m_notBefore = OTPUtils.Int2ULong(message.readInt());
		m_notAfter = OTPUtils.Int2ULong(message.readInt());
		m_recurringInfo = new RecurringInfo();
		// Messages older than version 2 carry no recurring info, and older than 3 no day filter;
		// the defaults are then kept, with the day filter 0.
		if (version >= 2)
			m_recurringInfo.ReadFromClientMessage(message);
		if (version >= 3)
			m_dayFilter = message.readInt();
	}

	public String toString()
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat();
		return (new StringBuffer(String.valueOf(m_secsNeeded))
			.append(" ").append(dateFormat.format(OTPUtils.DateFromClientTime(m_startingTime)))
			.append(" ").append(dateFormat.format(OTPUtils.DateFromClientTime(m_endingTime)))
			.append(" ").append(dateFormat.format(OTPUtils.DateFromClientTime(m_notBefore)))
			.append(" ").append(dateFormat.format(OTPUtils.DateFromClientTime(m_notAfter))))
			.toString();
	}
	
	boolean IsValidRequest()
	{
		// Valid only when both ranges are non-empty and each is at least as long as the time
		// needed.
		return (m_startingTime < m_endingTime && m_notBefore < m_notAfter &&
						m_secsNeeded <= m_endingTime - m_startingTime && 
						m_notAfter - m_notBefore >= m_secsNeeded);
	}

	long GetNotAfter() { return m_notAfter; }
	long GetNotBefore() { return m_notBefore; }
	
	long GetStartingTime() { return m_startingTime; }
	long GetEndingTime() { return m_endingTime; }
	long GetSecsNeeded() { return m_secsNeeded; }
	
	/**
	 * Keeps the requested times of day but moves them onto the occurrence's date in the reference
	 * zone.
	 */
	void RestartFromOccurance(EventOccurance occurance)
	{
		long occuranceStart = OTPUtils.LongClientTimeFromDate(occurance.GetStartDate());
		//Move the requested start and end times of day onto the date of the occurance,
		//working in the reference time zone of the request:
		//take midnight of the occurance date and add the requested offsets from midnight.
		TimeZone clientZone = TimeZone.getTimeZone(m_recurringInfo.m_refTimeZone);
		//retrieve the occuranceStart in the reference time zone
		occuranceStart = OTPUtils.GMTToLocal(occuranceStart,clientZone);
		
		long requestStart = OTPUtils.GMTToLocal(m_startingTime,clientZone);
		long requestEnd = OTPUtils.GMTToLocal(m_endingTime,clientZone);
		
		// Times of day from midnight, e.g. 9:30 local is 34200 and 17:00 is 61200.
		requestStart = requestStart % 86400L;	//this is the offset in seconds from midnight to start
		requestEnd = requestEnd % 86400L;	//this is the offset in seconds from midnight to end

		// Rounding down to a multiple of 86400 works because the value was shifted to local time
		// first.
		occuranceStart = occuranceStart - (occuranceStart % 86400L); //this is midnight on the occurance date
		long occuranceEnd = occuranceStart;
		occuranceStart += requestStart;
		// An end time of day before the start time of day gives an end earlier than the start.
		occuranceEnd += requestEnd;
				
		//convert back to GMT
		m_startingTime = OTPUtils.LocalToGMT(occuranceStart,clientZone);
		m_endingTime = OTPUtils.LocalToGMT(occuranceEnd,clientZone);		
	}
	
	RecurringInfo GetRecurringInfo()
	{
		return m_recurringInfo;
	}
	
	int GetDayFilter()
	{
		return m_dayFilter;
	}
}
