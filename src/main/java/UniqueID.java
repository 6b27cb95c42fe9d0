import java.rmi.server.UID;
import java.util.Date;

public class UniqueID
{	
	private static long m_count = 1;
	private static int m_lastUniqueID = 0;
	private int m_uniqueID;

	UniqueID()
	{
		new UID();
		synchronized (UniqueID.class) {
		m_uniqueID = (int)(new Date().getTime() / 1000);	// seconds: positive and rising, unlike milliseconds cut to an int

		// test for uniqueness
		if(m_uniqueID <= m_lastUniqueID) { // or we could check for greater than last by > 1
			m_uniqueID += m_count++;	// ensure uniqueness
		}
		else {
			m_count = 1;
		}
		
		m_lastUniqueID = m_uniqueID;
		}
	}

	UniqueID(int uniqueID)
	{
		m_uniqueID = uniqueID;
	}

	// constructor from an ID's string form
	UniqueID(String uniqueID)
	{
        m_uniqueID = new Integer(uniqueID).intValue();
	}

	public int GetUniqueID()
	{
		return m_uniqueID;
	}

    public String toString()
    {
        return (new Integer(m_uniqueID)).toString();	// return the ID as a decimal number
    }
}
