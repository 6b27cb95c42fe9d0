import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class gets spawned as a separate thread when a user posts an address book
* export to the server.  It parses the file and stores each line as a contact.
*/
public class OTPImportContactsHandler extends OTPImportHandler
{
	OTPUser m_Owner;

	/**
	 * Equals the length of cOutlookContactHeaders; FindHeader loops this many times over that
	 * array.
	 */
	private static final int cNumContactHeaders = 48;
	/**
	 * Column names by field position. Empty strings mark positions with no field; a blank header
	 * would match the first of them, index 12.
	 */
	private static final String[] cOutlookContactHeaders = {
		"Title", "First Name", "Middle Name", "Last Name", "Job Title", "Company",
		"Business Street", "Business Street 2", "Business City", "Business State", "Business Postal Code", "Business Country",
		"", "", "", "", "",
		"Home Street", "Home Street 2", "Home City", "Home State", "Home Postal Code", "Home Country",
		"Business Phone", "Home Phone", "Business Fax", "Mobile Phone",
		"E-mail Address", "", "Categories", "", "Notes", "Private",
		"Web Page", "Account", "Government ID Number",
		"User 1", "User 2", "User 3", "User 4",
		"", "", "", "", "", "",
		"Business Street 3", "Home Street 3"
		};

	/**
	 * Constructor
	 * @param server the server
	 * @param importFile file we will be importing
	 * @param nFormatType format of file (0 for CSV, 1 for TAB)
	 * @param owner user the imported contacts are created by
	 */	
	public OTPImportContactsHandler( OTPServer server, File importFile, int nFormatType, OTPUser owner )
	{
		super( server, importFile, nFormatType );
		m_Owner = owner;
	}

	public void run()
	{
		DoImport("contacts");
	}

	protected long ProcessTokenString( Vector tokenString, int nLineCount )
	{
		long nErrCount = 0;
        try
        {
            OTPContact newContact = new OTPContact();
            newContact.InitID();

		    int nIndex = 0;
            String delimiter = (m_nFormatType == 0) ? "," : "\t";
		    for(Enumeration te = tokenString.elements(); te.hasMoreElements(); )
		    {
			    String token = (String)te.nextElement();
				token = StripQuotes(token);
            	// Delimiter tokens carry no data but still advance nIndex, so positions count them
            	// as well.
            	if (!token.equals(delimiter))
                {
					// Each extra field is logged and counted, but the contact is still saved with
					// the fields that fit.
					if( nIndex < m_HeaderIndexArray.length)
					{
						// -1 marks a column that maps to no contact field.
						if( m_HeaderIndexArray[nIndex] != -1)
			                newContact.ImportContactData(token, m_HeaderIndexArray[nIndex]);
					}
					else
					{
						OTPUtils.Log("Mismatch in number of data and header fields, too many data fields on line " + Integer.toString(nLineCount) + ", skipped.");
						nErrCount++;
					}
                }
			    nIndex++;
		    }

            newContact.SetCreatedBy(m_Owner);
            newContact.CommitToDB();
            // Set only after a successful commit.
            m_bImportedSome = true;
        }
		catch(ArrayIndexOutOfBoundsException e)
		{
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Contact import failed.");
			OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
			nErrCount++;
		}
		catch(Exception e)
		{
			OTPUtils.Log("Exception while importing -rsp: " + e);
			OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
			nErrCount++;
		}
		// Number of errors on this line: 0 means the line was imported with no problems.
		return nErrCount;
	}

	protected int FindHeader(String headerName)
	{
		for (int i=0; i<cNumContactHeaders; i++)
		{
			if (cOutlookContactHeaders[i].equals(headerName))
			{
				return i;
			}
		}
		return -1;
	}

	protected void UpdateServerCount()
	{
		m_Server.ContactsChanged();
	}

};
