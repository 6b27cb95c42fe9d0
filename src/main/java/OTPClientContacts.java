import java.io.File;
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
 * Outer frame page for the contact tracker. It renders frame.xsl around the "OTPClientContactList"
 * view, sized by the requested width and height, with "go" passed through as the command.
 */
public class OTPClientContacts extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
        // This block runs once per class load. It registers the "name" attribute and keeps the
        // returned index in ATTR_NAME.
        Class c = null;
        Attribute a = null;
        try {
            // The lookup only resolves while the class stays in the default package. The process
            // exits if it fails.
            c = Class.forName("OTPClientContacts");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        // register frame specific attributes
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);

    }

    protected ClientSession m_session = null;
    /**
     * These defaults, 800 by 600 and command "get", apply only until the first request. After
     * that, get() and handle() overwrite them with whatever the decoder returns, including for
     * keys that are absent.
     */
    protected String m_viewName = "Contact Tracker";
    protected String m_width = "800";
    protected String m_height = "600";
    protected String m_go = "get";

    ///////////////////////////////
    //                           //
    //         Generators        //
    //                           //
    ///////////////////////////////

    /**
     * Hook to generate a HTML form from stream contents
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Tracker");
        g.emitBODYTag(false);
        // generate frames for this page
        byte[] content = null;
        // Let's generate xml, and return that string for the body

        try {
            // first get the file name for the xsl
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/frame.xsl");
            // create the xml object builder
            FramedDisplayGenerator view = new FramedDisplayGenerator(m_session, "Contact Tracker", "OTPClientContactList", m_width, m_height);
            // The command is set before CreateXML so the generated frame XML includes it.
            view.SetCommand(m_go);
            // A new empty document is created on every render.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            // build the xml
            view.CreateXML(responseXML);
            // pass the xml document and the xsl file to the xsl transformer handler
            XSLTHandler myHandler = new XSLTHandler();
            // The stylesheet's output is appended as markup without escaping.
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            // Any IOException from building or transforming is reported with this text, and the
            // reply keeps status 200.
            g.append("Error, frame xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String text) {
        // Escapes HTML-special characters. An empty string stays empty, and null throws.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Hook to generate error form
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Tracker");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * Main hook to generate content
     * @param request The original request.
     * @exception ProtocolException If something wrong occurs.
     */
    public synchronized Reply get(Request request)
            throws ProtocolException {
        try {
            Reply reply = createDefaultReply(request,
                    200);
            // Read URL encoded query string and parse
            String query = request.getQueryString();
            // A request with no query string passes a null query here. That ends in the generic
            // 500 reply.
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data =
                    new URLDecoder(in, getOverrideFlag());
            data.parse();
            // read out the values into the local variable
            String encodedID = data.getValue("session");
            // Width and height are passed to the generator as strings without a numeric check.
            m_width = data.getValue("width");
            m_height = data.getValue("height");
            m_go = data.getValue("go");
            // decode id
            String ID = SessionID.Decode(encodedID);

            // check the session id
            ClientSession curSession = null;
            // The value returned here is unused.
            request.getClient();
            curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            // check if we have a valid referenced session
            if (curSession != null) {
                // The session's activity is refreshed only when the session exists.
                curSession.KeepActive();

                // complete the request
                m_session = curSession;

                // return a page with xml in body
                reply.setStream(generateForm());
            } else {
                // An expired or unknown session is still answered with status 200 and the
                // session-expired page.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            // Query decode and read errors become a 400 thrown as HTTPException. Anything else
            // becomes a 500 page.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:"
                    + "unable to decode form data.");
            throw new HTTPException(error);
        } catch (IOException e) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: "
                    + "unable to read form data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            Reply reply = createDefaultReply(request,
                    500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped because it may contain request-derived text.
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Main hook to handle POST requests.
     * POST request are the one generated from the form when hitting
     * the submit button.
     * @param request The original HTTP request. 
     * @param data The URLDecoder data, ready to use.
     * @return A legal HTTP reply to be sent to the client.
     */
    public synchronized Reply handle(Request request, URLDecoder data) {
        // POST is handled like get(), with one difference: the session key is "sessionid", not
        // "session". "go" is not read, so m_go keeps its previous value.
        Reply reply = createDefaultReply(request,
                200);
        // read out the values into the local variable
        String encodedID = data.getValue("sessionid");
        m_width = data.getValue("width");
        m_height = data.getValue("height");
        // decode id
        String ID = SessionID.Decode(encodedID);

        // check the session id
        ClientSession curSession = null;
        request.getClient();
        // A session lookup failure has no catch in this method, so any exception propagates to the
        // caller.
        curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

        // check if we have a valid referenced session
        if (curSession != null) {
            // Refreshes the session's activity only when the session is found.
            curSession.KeepActive();

            // complete the request
            m_session = curSession;

            // return a page with xml in body
            reply.setStream(generateForm());
        } else {
            // An invalid session gets the expired page with status 200.
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
            g.append(response);
            reply.setStream(g);
        }

        // avoid caching.
        reply.setNoCache();
        return reply;
    }
}
