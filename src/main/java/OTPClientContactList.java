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

/*
 * This is a class which handles OTP client command requests issued 
 *   by web browsers
 *
 * This is the html wrapper over the contact list xml view.
 *  This class is not reponsible for building the xml view,
 *   it passes this off to the ContactListDisplayGenerator
 *   class.
 *
 *  All XML and HTML markup generation is handled by other objects.
 *
 */
public class OTPClientContactList extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
        // The static block runs once per class load. It registers one string attribute, "name",
        // with the resource attribute registry, and ATTR_NAME holds the index it returns.
        Class c = null;
        Attribute a = null;
        try {
            // The class is looked up by its unqualified name, so this only resolves while the
            // class stays in the default package. If the lookup fails, the JVM stops instead of
            // leaving ATTR_NAME unregistered.
            c = Class.forName("OTPClientContactList");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        // register frame specific attributes
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);

    }

    /**
     * These fields are set per request by get() and then read by generateForm(). A single frame
     * instance therefore carries the last request's values, so get() sets and reads them while
     * holding the frame's lock.
     */
    protected ClientSession m_session = null;
    protected String m_goWhere = "";
    protected String m_startWhere = "";

    ///////////////////////////////
    //                           //
    //         Generators        //
    //                           //
    ///////////////////////////////

    /**
     * Hook to generate a HTML form from stream contents
     */
    protected final HtmlGenerator generateForm() {
        OTPHtmlGenerator g = new OTPHtmlGenerator("Contact List");
        g.emitBODYTag(false);
        // Let's generate xml, and return that string for the body

        try {
            // first get the file name for the xsl
            File xslFile = new File(getServer().getRootDirectory(), "WWW/otweb/contactlist.xsl");
            // create the xml object builder
            ContactListDisplayGenerator contactListGen = new ContactListDisplayGenerator(m_session, m_goWhere, m_startWhere);
            // Each call builds a fresh, empty DOM document, so no XML from an earlier request
            // carries over.
            DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
            Document responseXML = myBuilder.newDocument();
            // build the xml
            contactListGen.CreateXML(responseXML);
            // pass the xml document and the xsl file to the xsl transformer handler
            XSLTHandler myHandler = new XSLTHandler();
            // The transform output is appended without escaping. The stylesheet output is expected
            // to be HTML markup already.
            String response = myHandler.Transform(responseXML, xslFile);
            g.append(response);
        } catch (IOException e) {
            // Any IOException raised while building or transforming ends up here, not only a
            // missing stylesheet. The page is still returned with its 200 status, not as an error
            // reply.
            g.append("Error, contact list xsl file not found");
        } catch (ParserConfigurationException pce) {
            g.append("Error, cannot configure document parser - " + pce.toString());
        }

        return g;
    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String text) {
        // Escapes the five characters that are special in HTML text and attributes. An empty
        // string gives an empty string, and a null text throws NullPointerException.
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
        // A null msg is passed straight to append. What appears in the page then depends on
        // HtmlGenerator.
        HtmlGenerator g = new HtmlGenerator("Contact List");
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
            // A request with no query string reaches this point with a null query. The resulting
            // exception falls to the generic 500 handler below.
            InputStream in = new StringBufferInputStream(query);
            URLDecoder data =
                    new URLDecoder(in, getOverrideFlag());
            data.parse();
            // read out the values into the local variable
            String encodedID = data.getValue("session");
            // Keys that are absent are not filled in with defaults here. The values take whatever
            // the decoder returns for a missing key.
            String goWhere = data.getValue("go");
            String startWhere = data.getValue("start");

            // decode id
            String ID = SessionID.Decode(encodedID);

            // check the session id
            ClientSession curSession = null;
            // The return value is discarded. The session lookup uses only the decoded ID.
            request.getClient();
            curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            // check if we have a valid referenced session
            if (curSession != null) {
                // Refreshes the session's activity. This happens only for sessions that are found,
                // so expired or unknown IDs never extend anything.
                curSession.KeepActive();

                // complete the request
                synchronized (this) {
                    m_session = curSession;
                    m_goWhere = goWhere;
                    m_startWhere = startWhere;

                    // return a page with xml in body
                    reply.setStream(generateForm());
                }
            } else {
                // An unknown or expired session still gets status 200. The body is the
                // session-expired page rather than an HTTP error.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);
            }

            // Both the normal page and the expired page depend on session state, so neither may be
            // cached.
            reply.setNoCache();
            return reply;
        } catch (URLDecoderException e) {
            // Malformed or unreadable query data gets a 400 and is thrown as HTTPException. Every
            // other failure is turned into a 500 page below.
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
            // The exception text is escaped because it may echo request values into the HTML page.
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
        // A POST only returns the empty reply page. Form data is ignored.
        Reply reply = createDefaultReply(request,
                200);
        // handle the post data
        reply.setStream(generateReply(null));
        // avoid caching.
        reply.setNoCache();
        return reply;
    }
}
