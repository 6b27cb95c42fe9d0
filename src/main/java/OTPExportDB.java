import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the whole database as XML, in the form OTPImportDB reads back: the root
 * <otpserverdata version=".." licensecode="..">, then one section per table, each holding the
 * GetContents() of every object of the table, deleted ones included.
 */
public class OTPExportDB
{
	private OTPLocalDB m_db;
	private int m_nDBVersion;

	public OTPExportDB(OTPLocalDB database)
	{
		m_db = database;
		// By default the file is labelled with, and read in, the database's own version.
		m_nDBVersion = database.GetVersion();
	}

	/**
	 * The version of the stored data: it goes into the file, and below version 8 the tables are
	 * read in the old single-column format (users below version 10).
	 */
	public void SetDBVersion(int nDBVersion)
	{
		m_nDBVersion = nDBVersion;
	}

	/**
	 * Writes the export as UTF-8 to dos, which stays open. No caller passes anything but null
	 * for the last two arguments; nothing is filtered.
	 */
	public void ExportToXML(DataOutputStream dos, Object unused1, Object unused2) throws Exception
	{
		// Below version 8 every table is read with the old iterators and their nextOldElement.
		boolean bOld = m_nDBVersion < 8;
		// The writer is flushed at the end but never closed, so dos stays open for the caller.
		// Without the flush, buffered text could stay in the writer.
		Writer out = new OutputStreamWriter(dos, "UTF-8");

		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// The licence code is HTML-encoded so a quote or ampersand in it cannot break the
		// attribute.
		out.write("<otpserverdata version=\"" + m_nDBVersion + "\" licensecode=\""
			+ OTPUtils.EncodeForHTML(m_db.GetAnnualCode()) + "\">");

		// The import looks up an event's keyword and label, and a contact's category, in the
		// database by id, so those tables are written before the events and contacts.
		OTPUserIterator users = bOld ? m_db.GetOldOTPAllUserIterator() : m_db.GetOTPAllUserIterator(false, true);
		out.write("<otpusers>");
		// When the server shuts down, the loop stops early, but the closing tags are still
		// written, so the file stays well-formed but incomplete. The same check guards every
		// section below.
		while (users.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, (m_nDBVersion < 10) ? users.nextOldElement(m_nDBVersion) : users.nextElement());
		out.write("</otpusers>");
		// Each iterator is closed after its section and before the next one opens.
		users.close();

		OTPCategoryIterator categories = bOld ? m_db.GetOldOTPCategoryIterator() : m_db.GetOTPCategoryIterator(false);
		out.write("<otpcategories>");
		while (categories.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? categories.nextOldElement() : categories.nextElement());
		out.write("</otpcategories>");
		categories.close();

		OTPCustomFieldIterator fields = bOld ? m_db.GetOldOTPCustomFieldIterator() : m_db.GetOTPCustomFieldIterator();
		out.write("<otpcustomfields>");
		while (fields.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? fields.nextOldElement() : fields.nextElement());
		out.write("</otpcustomfields>");
		fields.close();

		OTPKeywordIterator keywords = bOld ? m_db.GetOldOTPKeywordIterator() : m_db.GetOTPKeywordIterator(false);
		out.write("<otpkeywords>");
		while (keywords.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? keywords.nextOldElement() : keywords.nextElement());
		out.write("</otpkeywords>");
		keywords.close();

		OTPLabelIterator labels = bOld ? m_db.GetOldOTPLabelIterator() : m_db.GetOTPLabelIterator(false);
		out.write("<otplabels>");
		while (labels.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? labels.nextOldElement() : labels.nextElement());
		out.write("</otplabels>");
		labels.close();

		OTPEventIterator events = bOld ? m_db.GetOldOTPEventIterator() : m_db.GetOTPEventIterator();
		out.write("<otpevents>");
		while (events.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? events.nextOldElement() : events.nextElement());
		out.write("</otpevents>");
		events.close();

		OTPContactIterator contacts = bOld ? m_db.GetOldOTPContactIterator() : m_db.GetOTPContactIterator();
		out.write("<otpcontacts>");
		while (contacts.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? contacts.nextOldElement() : contacts.nextElement());
		out.write("</otpcontacts>");
		contacts.close();

		OTPPermissionSlipIterator slips = bOld ? m_db.GetOldOTPPermissionSlipIterator() : m_db.GetOTPPermissionSlipIterator();
		out.write("<otppermissions>");
		while (slips.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? slips.nextOldElement() : slips.nextElement());
		out.write("</otppermissions>");
		slips.close();

		OTPUserMessageIterator messages = bOld ? m_db.GetOldOTPUserMessageIterator() : m_db.GetOTPUserMessageIterator();
		out.write("<otpmessages>");
		while (messages.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? messages.nextOldElement() : messages.nextElement());
		out.write("</otpmessages>");
		messages.close();

		OTPAlarmIterator alarms = bOld ? m_db.GetOldOTPAlarmIterator() : m_db.GetOTPAlarmIterator();
		out.write("<otpalarms>");
		while (alarms.hasMoreElements() && !OTPServer.GetServer().Done())
			WriteObject(out, bOld ? alarms.nextOldElement() : alarms.nextElement());
		out.write("</otpalarms>");
		alarms.close();

		out.write("</otpserverdata>");
		out.flush();
	}

	// An iterator gives null for a row it could not read; that row is left out.
	private void WriteObject(Writer out, Object item) throws Exception
	{
		// Every non-null item must be a DBObject; its GetContents() is written as is, with no
		// escaping here.
		if (item != null)
			out.write(((DBObject)item).GetContents());
	}
}
