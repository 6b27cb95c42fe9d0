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
 * Page handler for the day view. It renders one requested date for the session at the requested
 * width and height.
 */
public class OTPClientDay extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
        // This block runs once per class load and registers the "name" string attribute, whose
        // index is stored in ATTR_NAME.
        Class c = null;
        Attribute a = null;
        try {
            // The lookup needs the class to be in the default package. If it cannot be found, the
            // JVM exits.
            c = Class.forName("OTPClientDay");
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
     * These fields are per-request values written by get() and read by generateForm(). They are
     * shared across requests on this instance.
     */
    protected String m_requestedDate = null;
    protected String m_width = "800";
    protected String m_height = "600";

    ///////////////////////////////
    //                           //
    //         Generators        //
    //                           //
    ///////////////////////////////

    /**
     * Hook to generate a HTML form from stream contents
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Day View");
        g.emitBODYTag(false);
        // Let's generate xml, and return that string for the body

        try {
            // Date, width and height go to the generator as raw query strings. Nothing here
            // validates them.
            DayDisplayGenerator dayGen = new DayDisplayGenerator(m_session, m_requestedDate, m_width, m_height);
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            dayGen.CreateXML(responseXML);
            XSLTHandler myHandler = new XSLTHandler();
            // This Transform call selects its stylesheet by the argument 0 instead of by a File
            // path, unlike the other views.
            String response = myHandler.Transform(0, responseXML);
            g.append(response);
        } catch (IOException e) {
            // Any IOException from building or transforming lands here, and the reply still has
            // status 200.
            g.append("Error, day view xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String text) {
        // Escapes the five HTML-special characters. An empty input gives an empty result, and null
        // throws.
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
        HtmlGenerator g = new HtmlGenerator("Day View");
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
            Reply reply = createDefaultReply(request,
                    200);
            // Read URL encoded query string and parse
            String query = request.getQueryString();
            // When the query string is absent, null reaches this point and the request ends in the
            // 500 handler.
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data =
                    new URLDecoder(in, getOverrideFlag());
            data.parse();
            // read out the values into the local variable
            String encodedID = data.getValue("session");
            // Missing keys are not given defaults. The decoder's result for an absent key replaces
            // the initial values.
            String requestedDate = data.getValue("date");
            String width = data.getValue("width");
            String height = data.getValue("height");
            // decode id

            String ID = SessionID.Decode(encodedID);

            // check the session id
            ClientSession curSession = null;
            // The result is discarded and has no effect on the session check.
            request.getClient();
            curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            // check if we have a valid referenced session
            if (curSession != null) {
                // Only existing sessions are kept alive.
                curSession.KeepActive();

                synchronized (this) {
                    // complete the request
                    m_session = curSession;
                    m_requestedDate = requestedDate;
                    m_width = width;
                    m_height = height;

                    // return a page with xml in body
                    reply.setStream(generateForm());
                }
            } else {
                // An unknown session gets status 200 and the session-expired page.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            // Decode and read errors produce a thrown 400. All other exceptions produce a 500
            // page.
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
            // The exception text is escaped before it is placed into the HTML.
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
        // POST ignores its data and returns an empty page.
        Reply reply = createDefaultReply(request,
                200);
        // handle the post data
        reply.setStream(generateReply(null));
        // avoid caching.
        reply.setNoCache();
        return reply;
    }
}
