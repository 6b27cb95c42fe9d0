import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Turns a web client page model into the complete HTML page with a stylesheet under WWW/otweb.
 * Compiled stylesheets are shared by all handlers and compiled again when the file changes.
 */
public class XSLTHandler {

	// Index is the style number the views pass: 0 day, 1 week, 2 month, 3 planner, 4 planner month,
	// 5 event dialog, 6 login form.
	static final String[] STYLES = { "dayview.xsl", "weekview.xsl", "monthview.xsl", "plannerview.xsl",
		"plannermonthview.xsl", "eventdialog.xsl", "login.xsl" };

	// path -> { Long lastModified, Templates }
	private static final Hashtable s_templates = new Hashtable();

	public XSLTHandler()
	{
	}

	public String Transform(int style, Document xml) throws IOException
	{
		// Only indices into STYLES are accepted, e.g. 7 is refused with seven entries.
		if (style < 0 || style >= STYLES.length)
			throw new IOException("Unknown style " + style);
		File root = OTPServer.GetServer().GetJigsawServer().getRootDirectory();
		return Transform(xml, new File(root, "WWW/otweb/" + STYLES[style]));
	}

	public String Transform(Document xml, File xslFile) throws IOException
	{
		try
		{
			// Templates may be shared between threads, but a Transformer may not, so each call
			// makes its own.
			Transformer t = GetTemplates(xslFile).newTransformer();
			// With a Writer as the result, this only names the encoding in the output; no bytes
			// are produced here.
			t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(xml), new StreamResult(out));
			return out.toString();
		}
		catch (TransformerException e)
		{
			OTPUtils.Log("XSLT error in " + xslFile + ": " + e.getMessageAndLocation());
			throw new IOException(e.toString(), e);
		}
	}

	/**
	 * Synchronized so the check and put below happen as one step and a file is compiled by one
	 * thread at a time.
	 */
	private static synchronized Templates GetTemplates(File xslFile) throws IOException, TransformerException
	{
		if (!xslFile.isFile())
			throw new FileNotFoundException(xslFile.getPath());
		Object[] entry = (Object[])s_templates.get(xslFile.getPath());
		// Any change of the modification time, older or newer, compiles the file again.
		if (entry == null || ((Long)entry[0]).longValue() != xslFile.lastModified())
		{
			entry = new Object[] { new Long(xslFile.lastModified()),
				TransformerFactory.newInstance().newTemplates(new StreamSource(xslFile)) };
			s_templates.put(xslFile.getPath(), entry);
		}
		return (Templates)entry[1];
	}
}
