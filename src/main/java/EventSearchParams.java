import java.util.Vector;

/**Structure to hold search parameters.
*/
public class EventSearchParams
{
	/**String to search for in the events.
	*/
	public String searchString;
	/**Range of date to apply to each occurance found.
	*/
	public DateRange dateRange;
	/**Attendees to check.
	*/
	public Vector attendeeList;

	/**Check the description text.
	*/
	public boolean checkDescription;
	/**Check the agenda text.
	*/
	public boolean checkAgenda;
	/**Check the custom fields text.
	*/
	public boolean checkCustomFields;
	/**Keyword to check.
	*/
	public int keywordID;
	/**Label to check.
	*/
	public int labelID;
	/**If this is a contacts calendar search.
	*/
	public boolean checkContacts;
}
