import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.ProtocolException;
import org.w3c.tools.resources.StringAttribute;
import org.w3c.www.mime.MimeType;

/**
 * Handler that deletes a contact for a web session. A POST does the deletion, and a GET only
 * returns an empty page.
 */
public class OTPClientDeleteContact extends PostableFrame {

    protected static int ATTR_NAME = -1;

    static {
        // This block runs once per class load and registers the "name" attribute, storing the
        // returned index in ATTR_NAME.
        Class c = null;
        Attribute a = null;
        try {
            // The lookup resolves only while the class is in the default package. A failed lookup
            // exits the JVM.
            c = Class.forName("OTPClientDeleteContact");
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        // register frame specific attributes
        a = new StringAttribute("name", null, 2);
        ATTR_NAME = AttributeRegistry.registerAttribute(c, a);

    }

    /**
     * Encodes plain text for inclusion in HTML content.
     */
    private static String escapeHtml(String text) {
        // Escapes the five HTML-special characters. An empty string stays empty, and null throws.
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
     * Main hook to handle POST requests.
     * Deletes the given contact if the session user is allowed to.
     * @param request The original HTTP request. 
     * @param data The URLDecoder data, ready to use.
     * @return A legal HTTP reply to be sent to the client.
     */
    public Reply handle(Request request, URLDecoder data) {
        // Every failure in this method, including a null session or contact ID, is turned into a
        // 500 page by the catch below.
        try {
            Reply reply = createDefaultReply(request,
                    200);


            String encodedID = data.getValue("session");
            String contactID = data.getValue("id");
            // decode id
            String ID = SessionID.Decode(encodedID);

            // check the session id
            ClientSession curSession = null;
            request.getClient();
            curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);

            // check if we have a valid referenced session
            if (curSession != null) {
                curSession.KeepActive();

                // return action status
                OTPHtmlGenerator g = new OTPHtmlGenerator("Delete Contact", MimeType.TEXT_XML);
                g.emitBODYTag(false);

                // find passed contact allow contact deletion,
                //  then grab the contacts owner, make sure calling user 
                //  has permission to delete from owners account.
                OTPContact contact = OTPServer.GetServer().GetContact(contactID);
                // An ID that matches no contact results in 404 with no lock attempt.
                if (contact != null) {
                    OTPUser contactOwner = contact.GetCreatedBy();
                    // Permission is checked against the contact creator's sharing grants for the
                    // calling user. The second name field is passed as an empty string.
                    OTPPermissionSlip privs = OTPServer.GetServer().GetSharing(contactOwner.GetName(), new OTPName(curSession.GetUsername(), ""));
                    if (privs.CanDeleteContacts() == true) {
                        // first we do a lock
                        LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(contactID, true, curSession.GetUID(), curSession.GetIPAddress());

                        // A return code of 2 or below counts as a successful lock. Any higher code
                        // is treated as locked by someone else and produces 405.
                        if (lockResult.m_nRetCode <= 2) {
                            // then proceed with deletion
                            OTPServer.GetServer().DeleteContact(contact);
                            // and tell the folks, contact data change 
                            OTPServer.GetServer().ContactsChanged();
                            // Events are notified as well as contacts, so views that show
                            // contact-linked events refresh too.
                            OTPServer.GetServer().EventsChanged();
                        } else {
                            reply.setStatus(405);
                            reply.setReason("Unable to delete contact, it is already locked by another user for editing.");
                        }

                    } else {
                        // A missing delete permission is reported as 405. The reason phrase names
                        // the owner.
                        reply.setStatus(405);
                        reply.setReason(contactOwner.GetUserName() + " has not given you permission to delete contacts.");
                    }
                } else {
                    reply.setStatus(404);
                    reply.setReason("Contact does not exist on server");
                }

                // The same empty body is sent for success, 404 and 405. Callers must read the
                // status to tell the outcomes apart.
                reply.setStream(g);
            } else {
                // An expired session returns the expired page with status 200. Nothing is deleted
                // in that case.
                HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
                g.emitBODYTag(false);
                String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
                g.append(response);
                reply.setStream(g);

            }

            reply.setNoCache();
            return reply;
        } catch (Exception e) {
            Reply reply = createDefaultReply(request,
                    500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped because it can carry request values.
            g.append(escapeHtml(e.toString()));
            reply.setStream(g);
            reply.setNoCache();
            return reply;
        }
    }

    /**
     * Main hook to generate content
     * @param request The original request.
     * @exception ProtocolException If something wrong occurs.
     */
    public Reply get(Request request)
            throws ProtocolException {
        // GET never deletes anything. It only returns an empty page with no-cache set.
        Reply reply = createDefaultReply(request,
                200);

        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }
}
