/*
 * Ends a web client session. A GET reads the encoded session id from the query string, decodes it
 * with SessionID.Decode, and removes the matching session from the web client manager if one
 * exists. It then answers with a page built by generateReply. A POST returns the same kind of page
 * without touching any session. The page is the login form rendered by LoginDisplayGenerator,
 * carrying a "You are logged out" notice in place of a licensing notice.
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
 *  OTPClientLogout is used to logout user from web server.
 *
 */
public class OTPClientLogout extends PostableFrame {
    
    //attributes
    protected static int ATTR_NAME = -1;
    
    static {
	Class cls = null;
	Attribute attr = null;
	try { 
	    cls = Class.forName("OTPClientLogout"); 
        } catch (Exception ex) { ex.printStackTrace(); System.exit(1); }
	attr = new StringAttribute("name", null, 2);
	ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
    }
    
    //members
    protected ClientSession m_session = null;
    
    /**
     * Builds the logout page by reusing the login form generator and the same transform id as
     * OTPClientLogin's login form. It passes a zero attempt count, an empty username and error,
     * and the logout notice; the form accepts input only if the web client is active.
     */
    protected HtmlGenerator generateReply(boolean bSuccess, boolean bPDA)
    {
	String msg;
	OTPHtmlGenerator g = new OTPHtmlGenerator("Client Logout Result");
	g.emitBODYTag(false);
	try
	{
        LoginDisplayGenerator loginGen = new LoginDisplayGenerator(0, "", "", new StringBuffer("You are logged out of ").append(OTPServer.GetServer().fAppName).append(".").toString(), OTPServer.GetServer().WebClientActive(), bPDA);

        DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
        Document responseXML = myBuilder.newDocument();

        loginGen.CreateXML(responseXML);
        XSLTHandler myHandler = new XSLTHandler();

        msg = myHandler.Transform(6, responseXML);
  	}
  	catch (IOException e)
	{
		msg = "Error,logout result xsl file not found.";
	}
    catch(ParserConfigurationException pce)
    {
        msg = new StringBuffer("Error, cannot configure document parser - ").append(pce.toString()).toString();
    }

	g.append(msg);
	return g;
    }
    
    // Processes a 'get' request (usually returning a html form).
    public synchronized Reply get(Request request) throws ProtocolException {
	try
	{
	    Reply reply = createDefaultReply(request, 200);
		String browserName = request.getUserAgent();
		boolean bPDA = false;
		// Any of these substrings in the User-Agent header marks a PDA browser, and that flag is
		// passed to the page generator.
		if( browserName.indexOf("PalmSource") >= 0 || browserName.indexOf("PPC") >= 0 || browserName.indexOf("PDA") >= 0 )
			bPDA = true;

	    String query = request.getQueryString();
	    InputStream in = new StringBufferInputStream(query);
	    // The query string is parsed with the decoder used for posted forms, so values below are
	    // looked up by field name.
	    URLDecoder data = new URLDecoder(in, getOverrideFlag());
	    data.parse();
	    String encodedID = data.getValue("session");
	    String ID = SessionID.Decode(encodedID);

	    ClientSessionManager manager = OTPServer.GetServer().GetWebClientManager();

	    request.getClient();

	    // The session is removed only when the lookup finds it; an unknown or already ended id
	    // still answers 200 with the logout page.
	    m_session = manager.GetSession( ID );
	    if( m_session != null )
	    {
		    manager.RemoveSession( ID );
		    reply.setStream(generateReply(true, bPDA));
	    }
	    else
		    reply.setStream(generateReply(false, bPDA));

	    reply.setNoCache();
	    return reply;
	}
	catch(URLDecoderException e) {
	    // Undecodable or unreadable query data is answered with 400 by throwing HTTPException
	    // rather than returning a reply.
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
	    // Any other failure becomes a 500 page with the escaped exception text.
	    Reply reply  = createDefaultReply(request, 500);
          HtmlGenerator g = new HtmlGenerator(new StringBuffer(String.valueOf(OTPServer.GetServer().fAppName)).append(" Error").toString());
	    g.emitBODYTag(false);
	    g.append(escapeHtml(e.toString()));
	    reply.setStream(g);
	    reply.setNoCache();
	    return reply;
	}
    }
    
    /**
     * Replaces <, >, &, double and single quotes with entity references so exception text displays
     * literally; s must not be null.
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
    public synchronized Reply handle(Request request, URLDecoder data)
    {
	// A POST ends no session; it only returns the logout page, built with the PDA flag off.
	Reply reply = createDefaultReply(request, 200);
	reply.setStream(generateReply(false, false));
	reply.setNoCache();
	return reply;
    }

}
