/*
 * A SAX HandlerBase that imports an XML database dump. startElement writes each start tag, with
 * escaped attributes, into m_buffer, and clears the buffer first whenever the tag names a database
 * object. At the matching end tag, endElement asks OTPLocalDB for an object of that tag, loads it
 * from the buffered XML using the dump's version, and commits it if the database accepts it. The
 * root otpserverdata tag is parsed at once for the dump's version and license code. Character data
 * is written escaped to the output stream and never enters m_buffer, so the buffered XML holds
 * only tags and attributes.
 */
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.Parser;

//
// This is the XML import handler.
// It is used to import an XML database file.
//
public class OTPImportHandlers extends HandlerBase
	implements	XJParseHandler
{
	/**
	 * The dump's version, taken from the root tag's version attribute; it is 0 until the root is
	 * seen, and every object is loaded with it.
	 */
	public int m_lOldDBVersion;
	public String m_oldLicenseCode;
	private OTPDBAccess m_db;

	//---Private Instance Variables
	private PrintStream out;

	/**
	 * Collects the tags of the database object being read; startElement resets it at each object
	 * tag and endElement hands it to the object.
	 */
	private StringBuffer m_buffer;
	
	// Methods
	public void SetDB(OTPDBAccess db)
	{
		m_db = db;
	}
	public void registerHandlers(Parser parser)
	{
		// The same instance receives both document events and error events from the parser.
		parser.setDocumentHandler(this);
		parser.setErrorHandler(this);
	} // registerHandlers(Parser)

	public void reset()
	{
	} // reset()

	public void printResults(String label, long duration)
	{
	} // printResults(String,long)

	// private
	private boolean compatable = false;
	
	public OTPImportHandlers() {
		this(System.out);
		m_lOldDBVersion = 0;	
	} // <init>()

	public OTPImportHandlers(OutputStream out) {

		// Any stream that is not already a PrintStream is wrapped in one so the print methods
		// below can be used.
		if (!(out instanceof PrintStream)) {
			out = new PrintStream(out);
		}
		this.out = (PrintStream)out;
		m_buffer = new StringBuffer(2048);
		m_lOldDBVersion = 0;
	} // <init>(OutputStream)

	// public
	
	public void setCompatable(boolean compatable) {
		this.compatable = compatable;
	} // setCompatable(boolean)

	public boolean isCompatable() {
		return compatable;
	} // isCompatable():boolean

	// DocumentHandler methods

	public void characters(char[] ch, int start, int length) {

		for (int i = start; i < start + length; i++)
		{
			print(ch[i]);
		}
	} // characters(char[],int,int)

	public void ignorableWhitespace(char[] ch, int start, int length) {
		characters(ch, start, length);
	} // ignorableWhitespace(char[],int,int)

	public void startElement(String name, AttributeList attrs) {
		// The reset makes the buffer begin with this object's own tag; nested non-object tags are
		// appended after it.
		if (OTPLocalDB.IsTagForDBObject(name) == true)
		{
			m_buffer.setLength(0);
		}
		m_buffer.append('<');
		m_buffer.append(name);
		int len = attrs.getLength();
		for (int i = 0; i < len; i++) {
			m_buffer.append(' ');
			m_buffer.append(attrs.getName(i));
			m_buffer.append("=\"");
			String value = attrs.getValue(i);
			int valueLength = value.length();
			// Attribute values are escaped for the buffer; for example a<b"c is stored as
			// a&lt;b&quot;c.
			for (int j = 0; j < valueLength; j++) {
				char ch = value.charAt(j);
				switch (ch) {
					case '<':
						m_buffer.append("&lt;");
						break;
					case '>':
						m_buffer.append("&gt;");
						break;
					case '&':
						m_buffer.append("&amp;");
						break;
					case '"':
						m_buffer.append("&quot;");
						break;
					default:
						m_buffer.append(ch);
						break;
				}
			}
			m_buffer.append('"');
		}
		m_buffer.append('>');

		if (name.equals("otpserverdata") == true)
		{
			// Let's parse the root to get the stuff we need
			m_buffer.append("</otpserverdata>");
			
	        XMLString ds = new XMLString();

	        ds.parse(m_buffer.toString());

			XMLElement element = new XMLElement(ds.GetRootElement());
			m_lOldDBVersion = element.GetAttributeAsInteger("version");
			m_oldLicenseCode = element.GetAttribute("licensecode");
			m_buffer.setLength(0);
		}
		else if (name.equals("otpusers") == true)
		{
			OTPUtils.Log("Importing users...");
		}
		else if (name.equals("otpevents") == true)
		{
			OTPUtils.Log("Importing events...");
		}
		else if (name.equals("otppermissions") == true)
		{
			OTPUtils.Log("Importing permissions...");
		}
		else if (name.equals("otpmessages") == true)
		{
			OTPUtils.Log("Importing messages...");
		}
		else if (name.equals("otpcategories") == true)
		{
			OTPUtils.Log("Importing categories...");
		}
		else if (name.equals("otpcontacts") == true)
		{
			OTPUtils.Log("Importing contacts...");
		}
		else if (name.equals("otpcustomfields") == true)
		{
			OTPUtils.Log("Importing custom fields...");
		}
		else if (name.equals("otpkeywords") == true)
		{
			OTPUtils.Log("Importing keywords...");
		}
		else if (name.equals("otplabels") == true)
		{
			OTPUtils.Log("Importing labels...");
		}
		else if (name.equals("otpalarms") == true)
		{
			OTPUtils.Log("Importing alarms...");
		}
	} // startElement(String,AttributeList)

	public void endElement(String name) {
		m_buffer.append("</");
		m_buffer.append(name);
		m_buffer.append('>');

		// Tags that are not database objects return null here, so only an object's end tag
		// triggers a load and commit.
		DBObject dbObject = OTPLocalDB.GetDBObjectByXMLTag(name);
		if (dbObject != null)
		{
			try
			{
				String bufferContents = m_buffer.toString();
				dbObject.SetContents(bufferContents,true,m_lOldDBVersion);

				// The object is committed only when CheckImportObject accepts it; any exception is
				// printed and that object is skipped while parsing goes on.
				if (m_db.CheckImportObject(dbObject) == true)
				{
					dbObject.CommitToDB();
				}
			}	
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
		}
	} // endElement(String)

	public void processingInstruction(String target, String data) {
		out.print("<?");
		out.print(target);
		// In compatible mode the data is printed even when it is null.
		if (compatable) {
			out.print(' ');
			out.print(data);
		}
		else if (data != null) {
			out.print(' ');
			out.print(data);
		}
		out.print("?>");
	} // processingInstruction(String,String)

	//
	// Private methods
	//

	private void print(char ch) {
		// Escapes the four markup characters, and in compatible mode also writes CR, LF and tab as
		// numeric character references.
		switch (ch) {
		case '<':
			out.print("&lt;");
			break;
		case '>':
			out.print("&gt;");
			break;
		case '&':
			out.print("&amp;");
			break;
		case '"':
			out.print("&quot;");
			break;
		case '\r':
			if (compatable) {
				out.print("&#13;");
			}
			else {
				out.print(ch);
			}
			break;
		case '\n':
			if (compatable) {
				out.print("&#10;");
			}
			else {
				out.print(ch);
			}
			break;
		case '\t':
			if (compatable) {
				out.print("&#9;");
			}
			else {
				out.print(ch);
			}
			break;
		default:
			out.print(ch);
		}
	} // print(char)

	/** Returns the absolutized form of the given system ID. */
	private static String expandSystemId(String systemId) {
		try {
			// A string that already parses as a URL is returned in its URL form.
			return new URL(systemId).toString();
		}
		catch (MalformedURLException e) {
			try {
				// Otherwise the ID is resolved against the working directory as a file URL; with a
				// working directory of /home/x, "dump.xml" becomes file:/home/x/dump.xml.
				URL base = new URL("file", "",
					new File(".").getAbsolutePath().replace(File.separatorChar, '/'));
				return new URL(base,
					systemId.replace(File.separatorChar, '/')).toString();
			}
			catch (MalformedURLException ee) {
				// If even the file URL cannot be built, the ID is returned unchanged.
				return systemId;
			}
		}
		
	} // expandSystemId(String):String

} // OTPImportHandlers
