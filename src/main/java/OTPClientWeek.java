/*
 * Serves a week view of a client's calendar over HTTP GET. get decodes the query string into
 * session, date, width and height, then looks up the client session. For a live session,
 * generateForm builds an empty DOM document, has WeekDisplayGenerator fill it, runs it through
 * XSLTHandler.Transform with 1, and appends the resulting markup to the page. The decoded values
 * live in instance fields that generateForm reads afterwards, which is why get is synchronized. An
 * expired session gets the session-expired page, decode and read failures become 400 errors, and
 * any other exception becomes a 500 page showing the escaped exception text.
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

public class OTPClientWeek extends PostableFrame {

	/**
	 * Per-request state; get overwrites the session, date and size fields before calling
	 * generateForm, so the defaults shown only apply to a generateForm call made before any get.
	 */
	protected ClientSession m_session = null;
	protected String m_requestedDate = null;
	protected String m_width = "800", m_height = "600";
	protected int m_numDays = 5;
	
	/**
	 * Errors reading the stylesheet or configuring the parser are written into the page as text
	 * instead of failing the request; other exceptions propagate to the catch-all in get.
	 */
	protected final HtmlGenerator generateForm() {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Week View");
		g.emitBODYTag(false);

		try {
			WeekDisplayGenerator weekGen = new WeekDisplayGenerator(m_session, m_requestedDate, m_width, m_height);
      		DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
      		DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
      		Document responseXML = myBuilder.newDocument();
	  		weekGen.CreateXML(responseXML);
      		XSLTHandler myHandler = new XSLTHandler();
	  		String response = myHandler.Transform(1, responseXML);
	    	g.append(response);
		} catch (IOException e) {
    		g.append("Error, week view xsl file not found");
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - "+pce.toString());
		}	  
		return g;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so exception text cannot inject
	 * markup, e.g. "a<b" becomes "a&lt;b"; null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Used by handle, which passes null, giving a page with a body and no message.
	 */
	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Week View");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}
	
	public synchronized Reply get(Request request)
    throws ProtocolException
	{			
		try {
			Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();
			InputStream in = new StringBufferInputStream(query);
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");
			m_requestedDate = data.getValue("date");
			m_width = data.getValue("width");
			m_height = data.getValue("height");
			// The session parameter arrives encoded and must be decoded before it can be used as a
			// key into the web client manager.
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession != null){
				// Marks the session active before rendering so it is not treated as expired while
				// the view is built.
				curSession.KeepActive();
				m_session = curSession;
				reply.setStream(generateForm());
			} else {
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
		    	reply.setStream(g);
		    }
			// Set on both the week page and the expired page, since either depends on session
			// state.
			reply.setNoCache();
			return reply;
		} catch (URLDecoderException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request:unable to decode form data.");
	   		throw new HTTPException(error);
		} catch (IOException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		} catch (Exception e) {
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g
	    	= new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
	    	reply.setStream(g);
	    	reply.setNoCache();
			return reply;
		} 
	}
	
	/**
	 * Ignores the decoded data and returns an empty, non-cached 200 page built by generateReply.
	 */
	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply(null));
		reply.setNoCache();
		return reply;
	}
	
    /*
    * Resource Attribute Management.
    * -----------------------------------------------------------------------
    */

    
	// Attributes names and indices :

    protected static int ATTR_NAME = -1;

	// Static initialization of the class attributes :

	static {
		// Looks the class up by its default-package name; if that fails the process exits, so the
		// attribute is never registered with a null class. The registry index returned for the
		// "name" attribute is kept in ATTR_NAME.
		Class cls = null;
		Attribute attribute = null;
		try {
	    	cls = Class.forName("OTPClientWeek");
		} catch (Exception ex) {
	    	ex.printStackTrace();
	    	System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }
}
