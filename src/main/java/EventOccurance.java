/*
 * Wraps a DateRange with an empty flag that stays true until a start or end date is set.
 * AddSeconds and ReduceEndTime shift dates without touching the flag.
 */
import java.util.Date;

public class EventOccurance
{
	private DateRange m_dateRange;
	private boolean m_empty;

	EventOccurance()
	{
		m_dateRange = new DateRange();
		m_empty = true;
	}
	
	EventOccurance(EventOccurance from)
	{
		m_dateRange = new DateRange();
		m_empty = true;
		// Copying always clears the empty flag, even when the source is empty.
		SetOccurance(from);
	}

	boolean IsEmpty()
	{
		return m_empty;
	}

	void SetOccurance(EventOccurance from)
	{
		SetStartDate(from.GetStartDate());
		SetEndDate(from.GetEndDate());
	}

	void SetStartDate(Date startDate)
	{
		m_dateRange.SetStartDate(startDate);
		m_empty = false;
	}
	
	void SetEndDate(Date endDate)
	{
		m_dateRange.SetEndDate(endDate);
		m_empty = false;
	}
	
	Date GetStartDate()
	{
		return m_dateRange.GetStartDate();
	}
	
	Date GetEndDate()
	{
		return m_dateRange.GetEndDate();
	}

	void AddSeconds(int numSecs)
	{
		m_dateRange.AddSeconds(numSecs);
	}

	void ReduceEndTime(int secs)
	{
		Date newDate = m_dateRange.GetEndDate();
		// Works in milliseconds: for example, secs 90 moves the end back by 90000 ms.
		newDate.setTime(newDate.getTime() - (secs * 1000));
		m_dateRange.SetEndDate(newDate);
	}
	
	DateRange GetDateRange()
	{
		return m_dateRange;
	}
}
