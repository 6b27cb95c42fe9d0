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
 * Page handler for the contact record view. Beyond the session from the query, it also passes the
 * browser's user agent to the display generator.
 */
public class OTPClientContactRecord extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
        // This block runs once when the class is loaded. It registers a "name" string attribute
        // and keeps the index the registry returns in ATTR_NAME.
        Class c = null;
        Attribute a = null;
        try {
            // The lookup uses the unqualified class name and only works while the class is in the
            // default package. A failed lookup terminates the JVM.
            c = Class.forName("OTPClientContactRecord");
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
     * This field is instance state that get() overwrites on every request. It is shared by all
     * requests handled through this frame.
     */
    protected String m_browserName = "";
    ///////////////////////////////
    //                           //
    //         Generators        //
    //                           //
    ///////////////////////////////

    /**
     * Hook to generate a HTML form from stream contents
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Record");

        g.emitBODYTag(false);
        try {
            // first get the file name for the xsl
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/contactrecord.xsl");
            // create the xml object builder
            ContactRecordDisplayGenerator contactRecordGen = new ContactRecordDisplayGenerator(m_session, m_browserName);
            // A new empty document is built for every render, so each page starts from a clean
            // tree.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            // build the xml
            contactRecordGen.CreateXML(responseXML);
            // pass the xml document and the xsl file to the xsl transformer handler
            XSLTHandler myHandler = new XSLTHandler();
            // The transformed markup goes into the body unescaped, because it is already HTML.
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            // This catches every IOException from building or transforming, not just a missing
            // stylesheet. The reply keeps its 200 status.
            g.append("Error, contact record xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }



        return g;
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String text) {
        // Replaces <, >, &, " and ' with entities. An empty input returns an empty string, and a
        // null input throws.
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
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * Main hook to generate content
     * @param request The original request.
     * @exception ProtocolException If something wrong occurs.
     */
    public Reply get(Request request)
            throws ProtocolException {
        try {

            // The user agent is read before the query is parsed, so it is set even when the
            // request later fails. It may be null when the header is absent.
            m_browserName = request.getUserAgent();
            Reply reply = createDefaultReply(request,
                    200);
            // Read URL encoded query string and parse
            String query = request.getQueryString();
            // If there is no query string, a null query reaches this constructor. The failure ends
            // in the generic 500 handler.
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data =
                    new URLDecoder(in, getOverrideFlag());
            data.parse();
            // read out the values into the local variable
            String encodedID = data.getValue("session");

            String ID = SessionID.Decode(encodedID);

            // check the session id
            ClientSession curSession = null;
            // The result is unused. Looking up the session needs only the decoded ID.
            request.getClient();
            curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);
            // check if we have a valid referenced session
            if (curSession != null) {
                // Only a session that is found gets its activity refreshed.
                curSession.KeepActive();
                // complete the request
                synchronized (this) {
                    m_session = curSession;
                    m_browserName = request.getUserAgent();
                    // return a page with xml in body
                    reply.setStream(generateForm());
                }
            } else {
                // A missing session is answered with status 200 and the session-expired page.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            // Decode and read failures become 400 errors thrown as HTTPException. Every other
            // exception is rendered as a 500 page.
            Reply error = request.makeReply(400);
            error.setContent("Invalid request:"
                    + "unable to decode url data.");
            throw new HTTPException(error);
        } catch (IOException e) {
            Reply error = request.makeReply(400);
            error.setContent("Invalid request: "
                    + "unable to read url data.");
            throw new HTTPException(error);
        } catch (Exception e) {
            Reply reply = createDefaultReply(request,
                    500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped before it goes into HTML, since it can include request
            // data.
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
    public Reply handle(Request request, URLDecoder data) {
        // POST has no behaviour here beyond an empty page, and the posted data is unused.
        Reply reply = createDefaultReply(request,
                200);
        // handle the post data
        reply.setStream(generateReply(null));
        // avoid caching.
        reply.setNoCache();
        return reply;
    }
}
