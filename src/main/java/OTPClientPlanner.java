/*
 * Serves a planner page for a web client session. A GET query names the session, date, page size
 * and number of days; the session is looked up and kept active, and the planner is built as an XML
 * document that an XSLT stylesheet turns into HTML. The query values are stored in instance fields
 * that generateForm later reads, so get is synchronized to keep concurrent requests from mixing
 * their values. An unknown session gets a session-expired page, decode and read failures become
 * bad-request errors, and other exceptions in the handler become an escaped error page with status
 * 500.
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

public class OTPClientPlanner extends PostableFrame {

    protected ClientSession m_session;
    protected String m_requestedDate;
    protected String m_width;
    protected String m_height;
    
    /**
     * Holds the index the attribute registry assigns to the "name" attribute; it stays -1 until
     * the static block below runs.
     */
    protected static int ATTR_NAME = -1;

    static {
        Class    c = null;
        Attribute  a = null;
        try {
            // The class is looked up by its bare name, so it must stay in the default package; if
            // the lookup fails, the whole process exits.
            c  = Class.forName("OTPClientPlanner");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        a = new StringAttribute("name", null, Attribute.EDITABLE);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }

    public OTPClientPlanner() { 
		m_session = null;
		m_requestedDate = null;
		// These defaults apply only until the first request, because get overwrites both fields
		// with the query values, including null when a parameter is absent.
		m_width = "800";
		m_height = "600";
	}

    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Planner View");
        g.emitBODYTag(false);
        try {
            PlannerDisplayGenerator plannerGen = new PlannerDisplayGenerator(m_session, m_requestedDate, m_width, m_height);
            
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
		    Document responseXML = myBuilder.newDocument();
		                 
		    // The generator fills the empty document, and its MonthView answer then selects the
		    // stylesheet.
		    plannerGen.CreateXML(responseXML);

            XSLTHandler myHandler = new XSLTHandler();

            // stylesheet selector: 3 for the day view, 4 for the month view
            int planType = 3;
            if(plannerGen.MonthView())
            {
                planType = 4;
            }
    	    
		    String response = myHandler.Transform(planType, responseXML);
		    
		    g.append(response);
        } catch (IOException e) {
            g.append("Error, planner view xsl file not found");
        } catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - " + pce.toString());
		}
        return g;
    }

    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Planner View");
		g.emitBODYTag(false);
		g.append(msg);
        return g;
    }

    public synchronized Reply get(Request request) throws ProtocolException {
        try {
            Reply reply = createDefaultReply(request, Reply.OK);
            String query = request.getQueryString();
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data = new URLDecoder(in, getOverrideFlag());
            data.parse();
        
			String encodedID = data.getValue("session");
			m_requestedDate = data.getValue("date");
			m_width = data.getValue("width");
			m_height = data.getValue("height");
			String numDays = data.getValue("numdays");
			String ID = SessionID.Decode(encodedID);
			
			request.getClient();
			
			// A null result means the decoded ID has no live session, so the expired page is sent
			// instead.
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			
			if(curSession != null)
			{
			    curSession.KeepActive();
			    // A found session needs a numdays value, because a missing one throws here and is
			    // reported as a 500 page. "same" keeps the current setting, "Month" is stored as
			    // "Full Month", and any other value is passed through unchanged.
			    if(numDays.equals("same") == false)
			    {
			        if(numDays.equals("Month"))
			        {
			            numDays = "Full Month";
			        }
			        
			        curSession.SetPlannerDays(numDays);
			    }
			    // generateForm reads m_session, so it must be assigned before the form is built.
			    m_session = curSession;
                reply.setStream(generateForm());
			} else {
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
                    " Error");
	            g.emitBODYTag(false);
	            String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
	            g.append(response);
                reply.setStream(g);
			}
			
			reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            Reply error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request:unable to decode form data.");
            throw new HTTPException(error);
        } catch (IOException e) {
            Reply error = request.makeReply(Reply.BAD_REQUEST);
            error.setContent("Invalid request: unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            Reply reply = createDefaultReply(request, 500);
	        HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName +
	            " Error");
            g.emitBODYTag(false);
            // Escaping makes characters in the exception text appear literally instead of being
            // read as HTML.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
			reply.setNoCache();
            return reply;
        }
    }

    /**
     * Posted form data is ignored; the reply carries a page built from a null message.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request, Reply.OK);
	    reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }
};
