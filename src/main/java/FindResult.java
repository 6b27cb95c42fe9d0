import java.util.Vector;

/**Structure used to hold the result of a find all occurances search*/
public class FindResult
{
	/**array holding events found*/
	public Vector m_foundList;
	/**true if the limit for number of events was exceeded*/
	public boolean m_bLimitExceeded;
}
