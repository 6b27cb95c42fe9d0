/**
 * Paged contact list that also remembers whether it came from a search.
 */
public class ContactListHandler extends ValueListHandler {

	protected boolean m_bFind;

		
	/**
	 * This method set a flag, indicating whether the contact list
	 * built following a search.
	 * @param bFind a boolean variable, indicating whether the search
	 * was performed to build the contact list.
	 */	
	public void SetFoundList(boolean bFind)
	{
		m_bFind = bFind;
	}
	
	/**
	 * Returns true if the flag is set, indicating that
	 * the contact list was built from a search. Otherwise false is returned.
	 * @return true if the flag is set, indicating that
	 * the contact list was built from a search, otherwise false.
	 */
	public boolean IsFoundList()
	{
		return m_bFind;
	}
}
