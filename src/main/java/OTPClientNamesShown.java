/*
 * Runs a Jigsaw frame where a web client session picks which user names are shown. A GET decodes
 * the "session" query value and looks up the session. If found, it resets the group to "All" and
 * renders the dialog: NamesShownDialogDisplayGenerator fills an XML document, which is then
 * transformed with an XSL file under the server root. handle receives decoded form data: a
 * semicolon-separated "nameslist" is saved to the session when "finalchoice" is "yes", otherwise
 * the dialog is redrawn for the posted group. The three m_ fields hold the last session, group and
 * names for the no-argument generateForm, and an unknown session gives the session-expired page in
 * both paths.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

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

public class OTPClientNamesShown extends PostableFrame {
	/**
	 * Index that the attribute registry returns for the "name" string attribute; it stays -1 until
	 * the static block below has run.
	 */
	protected static int ATTR_NAME = -1;

	protected ClientSession m_session = null;

	protected String m_action = "/otweb/OTPClientNamesShown";

	protected String m_groupName = "All";

	protected Vector m_selectedNames = null;

	static {
		Class cls = null;
		Attribute attribute = null;
		try {
			// Loads this class by its unqualified name, so it must live in the default package; if
			// loading fails, the whole JVM exits.
			cls = Class.forName("OTPClientNamesShown");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}

		attribute = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Redraws from the fields last set by get or handle; before either has run, m_session is still
	 * null.
	 */
	protected final HtmlGenerator generateForm() {
		return generateForm(m_session, m_groupName, m_selectedNames);
	}

	private HtmlGenerator generateForm(ClientSession session,
			String groupName, Vector selectedNames) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Names Shown");
		g.emitBODYTag(false);
		try {
			// Any IOException in this block, including one from the transform, is shown inside the
			// page as a missing XSL file rather than as an error status.
			File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/namesshowndialog.xsl");

			NamesShownDialogDisplayGenerator namesDialogGen = new NamesShownDialogDisplayGenerator(
					session, groupName, selectedNames);

			DocumentBuilderFactory myFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
			Document responseXML = myBuilder.newDocument();
			namesDialogGen.CreateXML(responseXML);
			XSLTHandler myHandler = new XSLTHandler();
			String response = myHandler.Transform(responseXML, xslFile);
			g.append(response);

		} catch (IOException e) {
			g.append("Error, names shown dialog xsl file not found");
		} catch (ParserConfigurationException pce) {
			g.append("Error, cannot configure document parser - "
					+ pce.toString());
		}

		return g;
	}

	protected HtmlGenerator generateReply(String msg) {
		HtmlGenerator g = new HtmlGenerator("Names Shown");
		g.emitBODYTag(false);
		g.append(msg);
		return g;
	}

	public Reply get(Request request) throws ProtocolException {
		try {
			{
				Reply reply = createDefaultReply(request, 200);
				String query = request.getQueryString();
				InputStream in = new StringBufferInputStream(query);
				URLDecoder data = new URLDecoder(in, getOverrideFlag());
				data.parse();

				// The GET reads the parameter "session", while handle reads "sessionid" from the
				// form.
				String encodedID = data.getValue("session");
				String ID = SessionID.Decode(encodedID);

				request.getClient();
				ClientSession curSession = OTPServer
						.GetServer().GetWebClientManager().GetSession(ID);

				// does session exist ?
				if (curSession != null) {
					// flag session as active
					curSession.KeepActive();
					m_session = curSession;
					// Resetting the fields means a later generateForm() shows group "All" with no
					// names preselected.
					m_selectedNames = null;
					m_groupName = "All";
					reply.setStream(generateForm(curSession, "All", null));
				} else {// session has expired
					// generate error page
					HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
							+ " Error");
					g.emitBODYTag(false);
					String response = OTPUtils
							.GetWebClientSessionExpiredPage(getServer());
					g.append(response);
					reply.setStream(g);
				}

				reply.setNoCache();
				return reply;
			}
		} catch (URLDecoderException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request:unable to decode form data.");
			throw new HTTPException(error);
		} catch (IOException e) {
			Reply error = request.makeReply(400);
			error.setContent("Invalid request: unable to read form data.");
			throw new HTTPException(error);
		} catch (Exception e) {
			// Any other exception becomes a 500 page showing the escaped exception text, and it is
			// returned rather than thrown.
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.emitBODYTag(false);
			g.appendAndEscape(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}

	}

	public Reply handle(Request request, URLDecoder data) {
		Reply reply = createDefaultReply(request, 200);

		try {
			String sessionID = data.getValue("sessionid");
			String ID = SessionID.Decode(sessionID);

			ClientSession curSession = OTPServer.GetServer()
					.GetWebClientManager().GetSession(ID);

			if (curSession != null) {

				String names = data.getValue("nameslist");
				Vector namesList = new Vector();

				// Delimiters are dropped and empty tokens skipped, so "ann;bob;;cy" gives ann,
				// bob, cy, and an empty string gives an empty list.
				StringTokenizer tokenString = new StringTokenizer(names, ";",
						false);

				while (tokenString.hasMoreTokens()) {
					String username = tokenString.nextToken();
					namesList.add(username);
				}

				String finalchoice = data.getValue("finalchoice");

				// Only the exact value "yes" commits the list to the session; any other value
				// keeps the dialog open.
				if (finalchoice.equals("yes")) {
					curSession.SetNamesInView(namesList);
					OTPHtmlGenerator g = new OTPHtmlGenerator(
							"Names Shown Updated");
					File inf = new File(getServer().getRootDirectory(),
							"WWW/otweb/namesshownsuccess.html");
					String template = OTPUtils.StringFromFile(inf);
					g.append(template);
					reply.setStream(g);
				} else {
					String groupName = data.getValue("group");
					// Stores the posted names and group so a later no-argument redraw shows the
					// same selection.
					m_selectedNames = namesList;
					m_groupName = groupName;
					m_session = curSession;
					reply.setStream(generateForm(curSession, groupName,
							namesList));
				}
			} else { // session has expired
				// generate error page
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
						+ " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}
		} catch (IOException e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName
					+ " Error");
			g.emitBODYTag(false);
			g.append("Error, names shown success file not found");
			reply.setStream(g);
		}

		// Both the form and the error pages are marked not cacheable, so the browser always
		// fetches the current session state.
		reply.setNoCache();
		return reply;
	}

}
