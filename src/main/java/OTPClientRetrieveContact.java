/*
 * Answers a posted request for one contact record: it checks the caller's session, looks up the
 * contact by id and returns the contact's contents as an XML document. handle resolves the session
 * first, and only a live session leads to the contact lookup, so expired sessions get an error
 * page instead. For a found contact it builds a DOM rooted at "contact", lets the contact fill it
 * using date formats set to the session's time zone, and serializes it into the reply body. A
 * plain GET only returns a basic page.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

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

/**
 * Frame for handling the contact record.
 */
public class OTPClientRetrieveContact extends PostableFrame
{

   /**
    * Set to the session of the latest request that had a live session; the frame instance keeps it
    * between requests.
    */
   protected ClientSession m_session = null;
   /**
    * Holds the User-Agent header of the most recent posted request.
    */
   protected String m_browserName;
   static protected int  ATTR_NAME   = -1; 
 
   
   static {
    // Registers a "name" string attribute for this frame class with Jigsaw's attribute registry
    // and keeps the returned index; if the class cannot be found by name the whole process exits.
    Class frameClass = null;
    Attribute attribute = null;
    try {
        frameClass = Class.forName("OTPClientRetrieveContact");
    } catch (Exception ex) {
        ex.printStackTrace();
        System.exit(1);
    }
	attribute = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(frameClass, attribute);
   }   
   
   /**
    * Construct reply for update
    */
   protected HtmlGenerator generateReply(String msg)
   {
      HtmlGenerator g = new HtmlGenerator("Contact Record");
      g.emitBODYTag(false);
      g.append(msg);
      return g;
   }

   /**
    * Handle posted form data.
    * @param request The HTTP request to handle
    * @param data The posted data.
    * @return The HTTP reply to send back.
    */
   public Reply handle(Request request, URLDecoder data)
   {		
       try {	    	   
	       m_browserName = request.getUserAgent();
		   Reply reply = createDefaultReply(request, 200);	       
	       String encodedID = data.getValue("session");
   		   String contactID = data.getValue("id");
   		   HtmlGenerator g = null;
           // The form's "session" value is encoded and must be decoded before it can be used to
           // look up the session.
           String ID = SessionID.Decode(encodedID);
           request.getClient();
           ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);		       		
		   // A null session is treated as expired, which leads to the error page branch.
		   if (curSession != null) {
			   // Marks the session as active so this request counts as activity.
			   curSession.KeepActive();			
			   m_session = curSession;		
			   // Built with an XML MIME type, because the body carries the serialized contact
			   // document.
			   g = new OTPHtmlGenerator("Contact Record", MimeType.TEXT_XML);
			   g.emitBODYTag(false);
			   OTPContact contact = OTPServer.GetServer().GetContact(contactID);	   
			   if (contact != null) {			   			   			   
				try
				{
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
		        	DocumentBuilder myBuilder = myFactory.newDocumentBuilder();
		        	Document responseXML = myBuilder.newDocument();		            			        	
		        	Element root = responseXML.createElement("contact");
		        	responseXML.appendChild(root);												
					// Both formatters share a calendar in the session's time zone, so the dates
					// written into the XML are local to that client.
					Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
					// Output is the month abbreviation, two-digit day and four-digit year, then a
					// literal T, then 12-hour time with an AM/PM marker.
					SimpleDateFormat clientDateTimeFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
					clientDateTimeFormat.setCalendar(clientCal);					
					SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
					clientDateFormat.setCalendar(clientCal);
					// The contact writes its own child elements under root; the username is passed
					// along with the two formatters.
					contact.GetContactContents(root, clientDateTimeFormat, clientDateFormat, curSession.GetUsername());
				    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
				    Serializer ser= SerializerFactory.getSerializer(props);
				    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				    ser.setOutputStream(outStream);
				    DOMSerializer dser=ser.asDOMSerializer();		             
				    dser.serialize(responseXML);
				    // The serializer writes bytes, which are turned back into a string here using
				    // ISO-8859-1.
				    String response = outStream.toString("iso-8859-1");
					g.append(response);														
				}
				catch (IOException e)
				{
					g.append("Error, io exception during xml creation");
				}
				catch (ParserConfigurationException pce)
				{
					g.append("Error, cannot configure document parser - " + pce.toString());
				}
			   }
			   else  {
				   // Only reached when the session is live but no contact has this id; the reply
				   // is still given the generator, so the body stays empty apart from the page
				   // frame.
				   reply.setStatus(500);
				   reply.setReason("Contact does not exist on server");
			   }
			   reply.setStream(g);						
			}		
			else  {
				// session expired: write out an error page
				g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
				g.append(response);
				reply.setStream(g);						
		    }       
            // Every reply on the normal path is marked not cacheable.
            reply.setNoCache();
            return reply;
		} catch (Exception e) {
			// Any exception from the steps above becomes a 500 reply whose page shows the
			// exception text.
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + "W Error");
			g.emitBODYTag(false);
			g.append(e.toString());
			reply.setStream(g);
			reply.setNoCache();
			return reply;
		}
   }


   /**
    * Handle a GET request.
    * @param request The HTTP request to handle
    * @return The HTTP reply to send back.
    */
   public Reply get(Request request)
      throws ProtocolException
   {
      // GET sends no form data, so it only returns the basic page with no message.
      Reply reply = createDefaultReply(request, 200);
      reply.setStream(generateReply(null));
      reply.setNoCache();
      return reply;
   }


}
