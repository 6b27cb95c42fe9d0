/*
 * Builds the schedule frame page for a web client session. Both get, which reads the query string,
 * and handle, which receives decoded form data, copy the session id, date, view, width and height
 * into instance fields. They then map the view name to a main view class and call generateForm.
 * generateForm fills a schedule bar template, writes it to a file under the server root, and
 * transforms a framed display XML document through frame.xsl into the reply. Because these request
 * values live in fields that all calls share, get and handle are synchronized. Sessions that
 * cannot be found get the session-expired page instead.
 */
import java.io.File;
import java.io.FileOutputStream;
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

public class OTPClientSchedule extends PostableFrame {
	protected ClientSession m_session = null;
	protected String m_viewName = "Schedule";
	protected String m_mainView = "OTPClientDay";
	protected String m_requestedDate = "";
	protected String m_width = "800", m_height = "600";
	protected String m_tablewidth = "240px";
	/**
	 * Reads m_session, m_tablewidth, m_mainView, m_width, m_height and m_requestedDate, so the
	 * caller must set them first; get and handle both assign them before calling this.
	 */
	protected final HtmlGenerator generateForm() {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Schedule");
		g.emitBODYTag(false);
		byte[] content = null;
		try {
  			String fileName = "";
  			// PDA sessions use their own template, which only takes the table width token, while
  			// other sessions fill in the time zone name and whether contacts are active.
  			if(m_session.IsPDA()){
    			fileName = "WWW/otweb/schedulebarpdatemplate.html";
    		} else {
    			fileName = "WWW/otweb/schedulebartemplate.html";
    		}
    			    		
  			File inf = new File(getServer().getRootDirectory(),fileName);
  			String template = OTPUtils.StringFromFile(inf);
  	
  			if(m_session.IsPDA()){
      			template = OTPUtils.ReplaceToken(template, "|[tablewidth]|", escapeHtml(m_tablewidth));
      		} else {
      			template = OTPUtils.ReplaceToken(template, "|[timezonedisplay]|", m_session.GetTimeZone().getDisplayName());
      			template = OTPUtils.ReplaceToken(template, "|[contactsactive]|", Boolean.toString(OTPServer.GetServer().ContactsActive()));
      		}
  			// sessions get different bars, so each bar is written to a file of its own, named by its content
  			String barName = "schedulebar" + Integer.toHexString(template.hashCode()) + ".html";
  			// Identical template text gives the same hash and so the same file name, so a repeated
  			// bar overwrites its file with the same content.
  			File tmplout = new File(getServer().getRootDirectory(),"WWW/otweb/" + barName);
  			FileOutputStream tmplouts = new FileOutputStream(tmplout);
  			// The array holds one byte per character because this getBytes overload copies only
  			// the low eight bits of each char.
  			content = new byte[template.length()];
  			template.getBytes(0, template.length(), content, 0);
  			tmplouts.write(content);
  			tmplouts.close();

			File xslFile = new File(getServer().getRootDirectory(),"WWW/otweb/frame.xsl");
			FramedDisplayGenerator view = new FramedDisplayGenerator(m_session,"Schedule",m_mainView,m_width,m_height);
			view.SetRequestedDate(m_requestedDate);
			// The view is given the bar file name so the generated frame refers to the file just
			// written.
			view.SetTitleBar(barName);
	  		DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
	  		DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
	  		Document responseXML = myBuilder.newDocument();
	  		view.CreateXML(responseXML);
	  		XSLTHandler myHandler = new XSLTHandler();
  			String response = myHandler.Transform(responseXML,xslFile);
    		g.append(response);
		} catch (IOException e) {
    		g.append("Error, frame xsl file not found");
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - "+pce.toString());
		}	  
		return g;
	}
	
	/**
	 * Replaces the five HTML-special characters with entities and copies everything else; for
	 * example a"b<c becomes a&quot;b&lt;c. Null input returns null.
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

	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Schedule View");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}
	
	/**
	 * Decode failures and read failures both become a 400 HTTPException. Any other exception
	 * becomes a 500 page that shows the exception text, escaped so it cannot inject markup.
	 */
	public synchronized Reply get(Request request)
    throws ProtocolException
	{			
		try {
			Reply reply = createDefaultReply(request, 200);
			String query = request.getQueryString();
			InputStream in = new StringBufferInputStream(query);
			// The query string is wrapped in a stream so the form decoder can parse it the same
			// way it parses a posted body.
			URLDecoder data = new URLDecoder(in, getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");
			m_requestedDate = data.getValue("date");
			m_viewName = data.getValue("view");
			m_width = data.getValue("width");
			m_height = data.getValue("height");
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
			if(curSession != null){
				curSession.KeepActive();
				// Daily, Weekly, Monthly and Planner choose the matching client view, and any
				// other view name falls back to the day view.
				if(m_viewName.equals("Daily")){ m_mainView = "OTPClientDay";}
				else if(m_viewName.equals("Weekly")){ m_mainView = "OTPClientWeek";}
				else if(m_viewName.equals("Monthly")){ m_mainView = "OTPClientMonth";}
				else if(m_viewName.equals("Planner")){ m_mainView = "OTPClientPlanner";}
				else { m_mainView = "OTPClientDay";}
				m_session = curSession;
				if(m_session.IsPDA()){
	    			String browserName = request.getUserAgent();
    				// A PalmSource browser gets a full-width table, and other PDA browsers get the
    				// requested width in pixels, so a width of 240 gives "240px".
    				if(browserName.indexOf("PalmSource") >= 0){
    					m_tablewidth = "100%";
    				} else {
    					m_tablewidth = m_width + "px";
    				}
				}
				reply.setStream(generateForm());
			} else {
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
		    	reply.setStream(g);
		    }
			// Set on both the session and expired branches, so neither page is cached.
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
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			g.append(escapeHtml(e.toString()));
	    	reply.setStream(g);
	    	reply.setNoCache();
			return reply;
		} 
	}
	
	/**
	 * Does the same as get for posted forms, but reads the session under the key "sessionid"
	 * instead of "session" and catches no exceptions itself.
	 */
	public synchronized Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);
		String encodedID = data.getValue("sessionid");
		m_requestedDate = data.getValue("date");
		m_viewName = data.getValue("view");
		m_width = data.getValue("width");
		m_height = data.getValue("height");
		String ID = SessionID.Decode(encodedID);
		request.getClient();
		ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
		if(curSession != null){
			curSession.KeepActive();
			if(m_viewName.equals("Daily")){ m_mainView = "OTPClientDay";}
			else if(m_viewName.equals("Weekly")){ m_mainView = "OTPClientWeek";}
			else if(m_viewName.equals("Monthly")){ m_mainView = "OTPClientMonth";}
			else if(m_viewName.equals("Planner")){ m_mainView = "OTPClientPlanner";}
			else { m_mainView = "OTPClientDay";}
			m_session = curSession;
			if(m_session.IsPDA()){
    			String browserName = request.getUserAgent();
    			if(browserName.indexOf("PalmSource") >= 0){
    				m_tablewidth = "100%";
    			} else {
    				m_tablewidth = m_width + "px";
    			}
			}
			reply.setStream(generateForm());
		} else {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.emitBODYTag(false);
			String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
			g.append(response);
	    	reply.setStream(g);
	    }
		reply.setNoCache();
		return reply;
	}
	
    /**
     * Holds the registry index returned for the "name" attribute, which the static block below
     * fills in.
     */
    protected static int ATTR_NAME = -1;

	static {
		Class cls = null;
		Attribute attribute = null;
		try {
	    	// If the class cannot be found by name the whole process exits, since registration
	    	// cannot go on without it.
	    	cls = Class.forName("OTPClientSchedule");
		} catch (Exception ex) {
	    	ex.printStackTrace();
	    	System.exit(1);
		}
		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
    }
}
