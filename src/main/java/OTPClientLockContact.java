/*
 * Answers a posted request to lock or unlock a contact. It checks the session from the "session"
 * field, then asks the server to lock or unlock the "id" contact for the session's uid and IP
 * address, and returns the outcome as XML built by a LockGenerator. When locking, a
 * ContactLockGenerator, which also receives the contact, is used if the client's "revision"
 * differs from the stored one or the contact has linked events. A contact that can't be found
 * gives status 500 with a reason. An unknown session gets the expired page, and other exceptions a
 * 500 HTML reply.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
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

public class OTPClientLockContact extends PostableFrame {
    /**
     * Registry index set in the static block; -1 until registration succeeds.
     */
    protected static int ATTR_NAME;
    /**
     * Overwritten by each request that has a valid session.
     */
    protected ClientSession m_session = null;
	protected String m_browserName;

    /**
     * Builds an HTML page titled "Contact Record" around msg; get passes null.
     */
    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    public Reply handle(Request request, URLDecoder data) {
		try {
			m_browserName = request.getUserAgent();

			Reply reply = createDefaultReply(request,200);
			
			// get session and verify
			String encodedID = data.getValue("session");
			String contactID = data.getValue("id");
			// this lock or unlock
			String lockunlock = data.getValue("lock");
			// Boolean.valueOf is true only for "true" in any letter case; a missing or other value
			// means unlock.
			boolean bLock = Boolean.valueOf(lockunlock);
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			
			ClientSession curSession = OTPServer.GetServer()
				.GetWebClientManager().GetSession(ID);
			if (curSession != null) {
				curSession.KeepActive(); // mark time
				m_session = curSession;
				
				// The lock or unlock is requested before the contact is loaded below, so it runs
				// even when the contact turns out not to exist.
				LockResult lockResult = OTPServer.GetServer().ContactLockUnlock(
					contactID,bLock,curSession.GetUID(),curSession.GetIPAddress());
				
				// The reply body is XML, so the generator uses the text/xml MIME type.
				OTPHtmlGenerator g = new OTPHtmlGenerator("Contact Lock",MimeType.TEXT_XML);
				g.emitBODYTag(false);

				// now send details
                try {
					LockGenerator lockGen = null;
					// generate xml
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
					Document responseXML = myBuilder.newDocument();
					// get the real contact, and then get its revision
					OTPContact contact = OTPServer.GetServer().GetContact(contactID);
					if (contact != null) {
						if (bLock) {
							// A missing or non-numeric revision makes parseInt throw, ending in
							// the 500 reply.
							String revision = data.getValue("revision");
							// For example, a client revision of 3 against a stored revision of 4
							// picks ContactLockGenerator, so the reply includes the contact.
							if (contact != null && 
								(contact.GetRevision() != Integer.parseInt(revision) ||
								contact.GetLinkedEvents().size() > 0) ) {
								// contact revision does not match or it has linked events
								lockGen = new ContactLockGenerator(curSession,lockResult,contact);
							} else
								lockGen = new LockGenerator(curSession,lockResult); 
						} else
							lockGen = new LockGenerator(curSession,lockResult); 

						// The chosen generator fills the empty document with the lock result.
						lockGen.CreateXML(responseXML);

						// convert the document to text
						Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
						Serializer ser = SerializerFactory.getSerializer(props);
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						ser.setOutputStream(outStream);
						DOMSerializer dser = ser.asDOMSerializer();
						dser.serialize(responseXML);
						// note, we always use iso rather than client encoding
						String response = outStream.toString("iso-8859-1");
						g.append(response);
					} else {
						// this is an error in the case where the contact does not exist
						reply.setStatus(500);
						reply.setReason("Contact does not exist on server");
					}
				} catch (IOException e) {
					// XML build failures are written into the body while the status stays as it
					// was.
					g.append("Error, io exception during xml creation");
				} catch (ParserConfigurationException pce) {
					g.append("Error, cannot configure document parser - " + pce.toString());
				}
				reply.setStream(g);
			} else {
				// no session
				HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(getServer());
				g.append(response);
				reply.setStream(g);
			}

			// Lock state changes between calls, so replies must not be cached.
			reply.setNoCache();
			return reply;
		} catch (Exception e){
			// any exposed error as server error
            Reply reply = createDefaultReply(request,
											 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            // The exception text is escaped before it goes into the HTML page.
            g.appendAndEscape(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
		}
    }

    /**
     * A GET carries no lock parameters, so it returns only the empty titled page.
     */
    public Reply get(Request request) throws ProtocolException {
        Reply reply = createDefaultReply(request, 200);

        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }

    static {
        ATTR_NAME = -1;
        Class c = null;
		Attribute a = null;
		try {
			// Lookup our class ...
			c = Class.forName("OTPClientLockContact"); 
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed lookup stops the whole process, since the attribute can't be registered
			// without the class.
			System.exit(1);
		}
        a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }
}
