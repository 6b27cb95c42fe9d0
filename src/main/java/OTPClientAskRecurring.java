/*
 * Jigsaw frame that serves the dialog asking how to edit a recurring event. get decodes the query
 * string, resolves the session id to a live client session, and copies the request values into
 * instance fields. If a session is found, generateForm has AskRecurDialogDisplayGenerator fill a
 * new DOM document from those fields, and XSLTHandler turns it into HTML using askrecurring.xsl. A
 * missing session produces the session-expired page, and any exception produces a 500 page. POST
 * requests get an empty page.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPClientAskRecurring extends PostableFrame {

    /**
     * Registry index of the "name" attribute, assigned once by the static initializer.
     */
    protected static int ATTR_NAME = -1;
    protected String m_eventid = null;
    protected String m_date = null;
    protected ClientSession m_session = null;
    /**
     * The "0" defaults are replaced on every get by the query values, which are null when a
     * parameter is absent.
     */
    protected String m_startoffset = "0";
    protected String m_lengthoffset = "0";
    protected String m_view = "";

    /**
     * Registers a string attribute called "name" for this class with Jigsaw's attribute registry.
     * If the class cannot be loaded by name, the process exits.
     */
    static
    {
        Class c = null;
        Attribute a = null;

        try
        {
            c = Class.forName("OTPClientAskRecurring");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }

        /* name */
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    protected final HtmlGenerator generateForm()
    {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Recurring");
	    g.emitBODYTag(false);

	    try
	    {
            // The stylesheet path is resolved against the server's root directory.
            File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/askrecurring.xsl");

            AskRecurDialogDisplayGenerator dialogGen = new AskRecurDialogDisplayGenerator(m_session,
                                                                                          m_date,
                                                                                          m_eventid,
                                                                                          m_startoffset,
                                                                                          m_lengthoffset);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            // The generator fills the empty document from the session, date, event id and offsets.
            // The transform then produces the HTML appended into the page.
            dialogGen.CreateXML(responseXML);

	    XSLTHandler myHandler = new XSLTHandler();
	    
            // Only I/O and parser-configuration failures are turned into page text here. Other
            // exceptions propagate to the 500 handler in get.
            String response = myHandler.Transform(responseXML,xslFile);
            g.append(response);
	    }
	    catch (IOException e)
	    {
            g.append("Error, askrecurring xsl file not found");
	    }
	    catch (ParserConfigurationException pce)
	    {
            g.append(new StringBuffer("Error, cannot configure document parser - ").append (pce.toString()).toString());
	    }

	    return g;
    }



    /**
     * Synchronized because the request values pass to generateForm through instance fields shared
     * by every request to this frame.
     */
    public synchronized Reply get(Request request)
    {
        try
        {
            Reply reply = createDefaultReply(request, 200);

            // Parse the query string.
            String query = ((Request) request).getQueryString();
            // A request without a query string fails on this line and ends in the 500 reply.
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();

            String encodedID = data.getValue("session");
            m_eventid = data.getValue("id");
            m_date = data.getValue("date");
            m_startoffset = data.getValue("startoffset");
            m_lengthoffset = data.getValue("lengthoffset");
            // The session parameter is encoded. Only the decoded form is used for the lookup.
            String ID = SessionID.Decode(encodedID);

            request.getClient();
            ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            if (curSession != null)
            {
                // The session is kept alive and stored in m_session before generateForm runs,
                // because the dialog generator reads it from that field.
                curSession.KeepActive();
                m_session = curSession;
                    reply.setStream(generateForm());
                } else {
                    HtmlGenerator g = new HtmlGenerator(
                    new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))
                    .append(" Error")
                    .toString());
                    g.emitBODYTag(false);
                    String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                    g.append(response);
                    reply.setStream(g);
                }


            // Both the dialog and the expired page are marked no-cache.
            reply.setNoCache();
            return reply;
        }
        catch (Exception e)
        {
            Reply reply = createDefaultReply(request, 500);
            HtmlGenerator g = new HtmlGenerator(
                    new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName))
                    .append(" Error")
                    .toString());
            g.emitBODYTag(false);
            // The exception text is escaped before it is placed in the page.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * POST handler. Whatever data is posted, it returns only an empty page.
     */
    public Reply handle(Request request, URLDecoder data)
    {
        // Posting is not supported: an empty page is returned

        Reply reply = createDefaultReply(request,200);
        HtmlGenerator g = new HtmlGenerator("OTP Web Client");
        g.emitBODYTag(false);
        reply.setStream(g);
        reply.setNoCache();
        return reply;
    }
}
