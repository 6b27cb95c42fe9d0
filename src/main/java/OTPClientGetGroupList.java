import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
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

// this class handles the user or group associated user list request
public class OTPClientGetGroupList extends PostableFrame {
    protected static int ATTR_NAME;
    protected ClientSession m_session = null;

    protected HtmlGenerator generateReply(String msg) {
        HtmlGenerator g = new HtmlGenerator("Contact Record");
        g.emitBODYTag(false);
        g.append(msg);
        return g;
    }

    /**
     * A POST only gets an empty page; the list is served by GET.
     */
    public Reply handle(Request request, URLDecoder data) {
        Reply reply = createDefaultReply(request,200);

        reply.setStream(generateReply(null));
        reply.setNoCache();
        return reply;
    }

    /**
     * synchronized lets only one GET run at a time on this frame, so the m_session read further
     * down stays this request's session.
     */
    public synchronized Reply get(Request request) throws ProtocolException {
		try {
			Reply reply = createDefaultReply(request,200);
			// get query string
			String query = request.getQueryString();

			// The form fields come from the URL query. A request with no query string throws here
			// and ends as a 500 reply.
			InputStream in =  
				new StringBufferInputStream(query);
			URLDecoder data = new org.w3c.jigsaw.forms.URLDecoder(in,getOverrideFlag());
			data.parse();
			String encodedID = data.getValue("session");
			String groupName = data.getValue("name");
			// this type can be contacts or event
			String type = data.getValue("type");
			String ID = SessionID.Decode(encodedID);
			request.getClient();
			ClientSession curSession = OTPServer.GetServer()
				.GetWebClientManager().GetSession(ID);
			if (curSession != null) {
				curSession.KeepActive(); // mark time
				m_session = curSession;

				OTPHtmlGenerator g = new OTPHtmlGenerator("Group List",MimeType.TEXT_XML);
				g.emitBODYTag(false);

				// generate xml
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
				Document responseXML = myBuilder.newDocument();
				
				// root element always is list
				Element root = responseXML.createElement("grouplist");
				responseXML.appendChild(root);

				boolean bOK = true;
				// name and type are both required. A missing one throws NullPointerException and
				// ends as a 500 reply.
				if (groupName.equals("All")) {
					// user may only see own name in this case
					if ( type.equals("contacts")) {
						// For contacts, "All" yields only the logged user, with that user's group
						// name as the value.
						String loggedUser = m_session.GetUsername();
						OTPUser user = OTPServer.GetServer().GetUser(loggedUser);
						Element userinfo = responseXML.createElement("user");
						userinfo.setAttribute("name",user.GetUserName());
						userinfo.setAttribute("value",user.GetGroupName());
						root.appendChild(userinfo);
					} else {
						// get all schedulable users
						OTPUserIterator useriter = OTPServer.GetServer()
							.GetDBAccess().GetOTPUserIterator(true,false);
						// With no server name configured, users from every server pass the server
						// check below.
						String serverName = OTPServer.GetServer().GetServerName();
						// The loop stops early once the server reports it is done, which leaves a
						// partial list.
						while (useriter.hasMoreElements() && !OTPServer.GetServer().Done()) {
							OTPUser otpUser = (OTPUser)useriter.nextElement();
		
							// get permissions
							OTPPermissionSlip sessionuserSlip =
								OTPServer.GetServer().GetSharing(otpUser.GetName(),
								new OTPName(m_session.GetUsername(),OTPServer.GetServer().GetServerName()));
	
							// only users of this server whose schedule can be seen
							if (	(serverName == null || otpUser.GetServerName().equals(serverName)) &&
									sessionuserSlip.CanViewSchedule() ) {
	
								boolean bAdd = true;
								// Event requests also need the right to add events for that user.
								// Other types only need to be able to view the schedule.
								if (type.equals("event") &&
									!sessionuserSlip.CanAddEvents()) {
									bAdd = false;
								}
								// intersection between the two, add
								if (bAdd) {
									Element userinfo = responseXML.createElement("user");
									userinfo.setAttribute("name",otpUser.GetUserName());
									// For events, the value packs user, group and alarm right as
									// name:group|true or name:group|false.
									if (type.equals("event")) {
										// for this case, need to send back user
										// with group name
										// and if alarms may be added
										// for this user
										userinfo.setAttribute("value",
											(otpUser.GetUserName() + ":" +
											otpUser.GetGroupName() + "|" +
											Boolean.toString(
												sessionuserSlip.CanAddAlarms())));
									} else {
										// group by is group name
										userinfo.setAttribute("value",otpUser.GetGroupName());
									}
									root.appendChild(userinfo);
								}
							}
						}
						useriter.close();
					}
				} else {
					// get groups and if it exists
					OTPUser group = OTPServer.GetServer().GetUser(groupName);
					// An unknown group name is a client error. It adds no user element and is
					// reported as 500 below.
					if (group != null) { 
						// get names in group
						Vector names = group.GetGroupList();
						Enumeration ne = names.elements();
						while (ne.hasMoreElements()) {
							// Group members are cast to OTPUser, so the group list must hold only
							// those.
							OTPUser otpUser = (OTPUser)ne.nextElement();
							if ( type.equals("contacts")) {
								String loggedUser = m_session.GetUsername();
								// group by logged user only
								if (loggedUser.equals(otpUser.GetUserName())) {
									Element userinfo = responseXML.createElement("user");
									userinfo.setAttribute("name",otpUser.GetUserName());
									userinfo.setAttribute("value",otpUser.GetGroupName());
									root.appendChild(userinfo);
								}
							} else {
								// get permissions
								OTPPermissionSlip sessionuserSlip =
									OTPServer.GetServer().GetSharing(otpUser.GetName(),
									new OTPName(m_session.GetUsername(),OTPServer.GetServer().GetServerName()));
		
								// if this user can be seen by user
								if (sessionuserSlip.CanViewSchedule()) {
		
									boolean bAdd = true;
									if (type.equals("event") &&
										!sessionuserSlip.CanAddEvents()) {
										bAdd = false;
									}
									// intersection between the two, add
									if (bAdd) {
										Element userinfo = responseXML.createElement("user");
										userinfo.setAttribute("name",otpUser.GetUserName());
										if (type.equals("event")) {
											// for this case, need to send back user
											// with group name
											// and if alarms may be added
											// for this user
											userinfo.setAttribute("value",
												(otpUser.GetUserName() + ":" +
												otpUser.GetGroupName() + "|" +
												Boolean.toString(
													sessionuserSlip.CanAddAlarms())));
										} else {
											// group by is group name
											userinfo.setAttribute("value",otpUser.GetGroupName());
										}
										root.appendChild(userinfo);
									}
								}
							}
						}
					}
					// but group doesn't exist, that is an error in the client
					else {
						bOK = false;
					}
				}
				
				// Serializing happens only when the group was found. Otherwise no XML text is
				// added to the page.
				if (bOK) {
					try {
						// set up serializer
						Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
						Serializer ser = SerializerFactory.getSerializer(props);
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						ser.setOutputStream(outStream);

						DOMSerializer dser = ser.asDOMSerializer();
						dser.serialize(responseXML);
						String response = outStream.toString("iso-8859-1");

						g.append(response);
					} catch (IOException e) {
						g.append("Error, io exception during xml creation");
					}
				} else {
					// this is an error in the case where the group does not exist
					reply.setStatus(500);
					// The reply keeps status 500 with this reason. The page stream is still set
					// below, so the body is the empty generated page.
					reply.setReason("Group does not exist on server");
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

			reply.setNoCache();
			return reply;
		} catch (Exception e){
			// any exposed error as server error
            Reply reply = createDefaultReply(request,
											 500);
            HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
            g.emitBODYTag(false);
            g.append(e.toString());
            reply.setStream(g);
            reply.setNoCache();
            return reply;
		}
    }

    static {
        // Registers the "name" attribute for this class when the class loads. If the class cannot
        // be found by its bare name, the whole process exits.
        ATTR_NAME = -1;
        Class c = null;
		Attribute a = null;
		try {
			// Lookup our class ...
			c = Class.forName("OTPClientGetGroupList"); 
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
        a = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
    }
}
