/*
 * Renders the web client's month calendar for an existing session. A GET parses session, date,
 * width and height from the query string into fields and decodes the session id. If the web client
 * manager still holds that session, get marks it active and renders the month through
 * MonthDisplayGenerator and XSLTHandler; otherwise it shows the session-expired page. generateForm
 * depends on get having stored m_session and the request values first, and get is synchronized
 * because these are instance fields shared across requests. A POST returns only a bare page.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.forms.URLDecoderException;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.HTTPException;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;

/**
 *  OTPClientMonth is used to get month info from calendar for web client.
 *
 */
public class OTPClientMonth extends PostableFrame {
    
    //attributes
    protected static int ATTR_NAME = -1;
    
    static {
	Class cls = null;
	Attribute attr = null;
	try { 
	    cls = Class.forName("OTPClientMonth"); 
        } catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
	attr = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }
    
    /**
     * Session found by the current GET; generateForm passes it to MonthDisplayGenerator.
     */
    protected ClientSession m_session = null;
    protected String m_requestedDate = null;
    /**
     * These defaults are replaced on every GET by the query's width and height values.
     */
    protected String m_width = "800";
    protected String m_height = "600";
    
    /**
     * Builds the month page from the fields get set; a missing stylesheet or parser setup error is
     * shown in place of the calendar, while any other exception reaches get's 500 handler.
     */
    protected final HtmlGenerator generateForm()
    {
	OTPHtmlGenerator g = new OTPHtmlGenerator("Month View");
	g.emitBODYTag(false);
        try
        {
            MonthDisplayGenerator monthGen = new MonthDisplayGenerator(m_session, m_requestedDate, m_width, m_height);

            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();

            monthGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();

            String response = myHandler.Transform(2, responseXML);
            g.append(response);
        }
        catch(IOException e)
        {
            g.append("Error, month view xsl file not found");
        }
        catch(ParserConfigurationException pce)
        {
            g.append(new StringBuffer("Error, cannot configure document parser - ").append(pce.toString()).toString());
        }
	return g;	
    }
    
    /**
     * Wraps msg in a plain page titled Month View; only the POST handler calls it.
     */
    protected HtmlGenerator generateReply(String msg)
    {
	HtmlGenerator g = new HtmlGenerator("Month View");
	g.emitBODYTag(false);
	g.append(msg);
	return g;
    }
    
    // Processes a 'get' request (usually returning a html form).
    public synchronized Reply get(Request request) throws ProtocolException {
	try
	{
	    Reply reply = createDefaultReply(request, 200);

	    String query = request.getQueryString();
	    InputStream in = new StringBufferInputStream(query);
	    URLDecoder data = new URLDecoder(in, getOverrideFlag());
	    data.parse();
	    String encodedID = data.getValue("session");
	    // These values are stored on the frame before the session is checked, so they are replaced
	    // even when the session has expired.
	    m_requestedDate = data.getValue("date");
	    m_width = data.getValue("width");
	    m_height = data.getValue("height");

	    String ID = SessionID.Decode(encodedID);
	    ClientSessionManager manager = OTPServer.GetServer().GetWebClientManager();

	    request.getClient();
	    ClientSession curSession = manager.GetSession(ID);

	    if( curSession != null )
	    {
		    // Refreshes the session's activity before rendering, so viewing a month keeps the
		    // session alive.
		    curSession.KeepActive();
		    m_session = curSession;
		    reply.setStream(generateForm());
	    }
	    else
            {
                HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
		g.emitBODYTag(false);
            	// An unknown or expired session gets the shared session-expired page, with status
            	// 200 rather than an error code.
            	String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());

                g.append(response);
		reply.setStream(g);
            }

	    reply.setNoCache();
	    return reply;
	}
	catch(URLDecoderException e) {
	    // Bad query data is answered with 400 through HTTPException.
	    Reply error = request.makeReply(400);
	    error.setContent("Invalid request:unable to decode form data.");
	    throw new HTTPException(error);
	}
	catch(IOException e) {
	    Reply error = request.makeReply(400);
	    error.setContent("Invalid request: unable to read form data.");
	    throw new HTTPException(error);
	}
	catch(Exception e) {
	    // Other failures produce a 500 page with the escaped exception text.
	    Reply reply = createDefaultReply(request, 500);
          HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
	    g.emitBODYTag(false);
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }
    
    /**
     * The same entity escaping as the login and logout frames; s must not be null.
     */
    private static String escapeHtml(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    // Specific post handler
    public Reply handle(Request request, URLDecoder data) {
	// Reads no fields, so it is not synchronized; a POST always gets the Month View page, built
	// with null as its message and no calendar.
	Reply reply = createDefaultReply(request, 200);
	reply.setStream(generateReply(null));
	reply.setNoCache();
	return reply;
    }

}
