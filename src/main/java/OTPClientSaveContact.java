/*
 * Saves a contact record posted from a client form, either updating an existing contact or
 * creating a new one when the form's id is empty. handle checks the session first; with a live
 * session it loads or creates the contact and copies every form field onto it. It then parses the
 * date, stamps the last-modified time, raises the revision, commits the record and tells the
 * server the contacts changed. After that it releases the edit lock on an existing contact and
 * replies with a small XML document holding the id, new revision and last-modified time. An
 * expired session gets an error page, and any exception gets a 500 page with the exception text.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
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
import org.w3c.dom.Text;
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
 * Frame for saving a contact record.
 */
public class OTPClientSaveContact extends PostableFrame
{

   /**
    * Gets the index returned when the "name" string attribute is registered in the static block
    * below; the process exits if this class cannot be found by name.
    */
   static protected int  ATTR_NAME   = -1; 
 
   
   static {
    Class frameClass = null;
    Attribute attribute = null;
    try {
        frameClass = Class.forName("OTPClientSaveContact");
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
		   Reply reply = createDefaultReply(request, 200);	       
	       String encodedID = data.getValue("session");
   		   String contactID = data.getValue("id");
   		   HtmlGenerator g = null;
           String ID = SessionID.Decode(encodedID);
           request.getClient();
           ClientSession curSession = OTPServer.GetServer().GetWebClientManager().GetSession(ID);		       		
		   if (curSession != null) {
			   boolean bNewContact = false;
			   curSession.KeepActive();
			   OTPContact contact;
			   // An empty "id" means create a new contact, and any other value is looked up as an
			   // existing one.
			   if (contactID.length() > 0)
			       contact = OTPServer.GetServer().GetContact(contactID);	   
			   else {
				   bNewContact = true;
				   contact = new OTPContact(); // new record
				   // A new record gets a fresh id and the session's user as its creator before the
				   // form fields are applied.
				   contact.InitID();
				   contact.SetCreatedBy(OTPServer.GetServer().GetUser(curSession.GetUsername()));
			   }
			   g = new OTPHtmlGenerator("Contact Save", MimeType.TEXT_XML);
			   g.emitBODYTag(false);			   								   
			   if (contact != null) {	
				   String sPrivate = data.getValue("private");
				   // Boolean.valueOf gives true only for the string "true", ignoring case; a
				   // missing value or any other text makes the contact non-private.
				   contact.SetPrivate(Boolean.valueOf(sPrivate)); // a "true" or "false" string			   
				   contact.SetName(data.getValue("prefix"), data.getValue("firstname"), data.getValue("middleinitial"), data.getValue("lastname"));
				   contact.SetCompanyName(data.getValue("company"));
				   contact.SetTitle(data.getValue("title"));
				   contact.SetPhoneNumbers(data.getValue("business"), data.getValue("home"), data.getValue("mobile"), data.getValue("fax"));
				   contact.SetEmail( data.getValue("email"));
				   contact.SetWeb(data.getValue("web"));
				   contact.SetAddress( data.getValue("address"), data.getValue("address2"), data.getValue("city"), data.getValue("state"), data.getValue("country"), data.getValue("zip"));				   				   
				   contact.SetAltAddress(data.getValue("addressalt"), data.getValue("address2alt"), data.getValue("cityalt"), data.getValue("statealt"), data.getValue("countryalt"), data.getValue("zipalt"));
				   contact.SetStatus(data.getValue("status"));
				   contact.SetNotes( data.getValue("notes"));
				   contact.SetNumber( data.getValue("number"));
				   contact.SetInfo( data.getValue("info"));
				   contact.SetCustom( data.getValue("custom1"), data.getValue("custom2"), data.getValue("custom3"), data.getValue("custom4"), data.getValue("custom5"), data.getValue("custom6"),
					 data.getValue("custom7"), data.getValue("custom8"), data.getValue("custom9"), data.getValue("custom10"));
				   String sCategory = data.getValue("category");
				   // The category is looked up by the name posted in the form, and the result is
				   // stored on the contact as returned.
				   OTPCategory category = OTPServer.GetServer().GetCategory(sCategory);
				   contact.SetCategory(category);
				   String sDate = data.getValue("date");				           
				   Calendar clientCal = Calendar.getInstance(curSession.GetTimeZone());
				   SimpleDateFormat clientDateFormat = new SimpleDateFormat("MMM dd, yyyy");
				   clientDateFormat.setCalendar(clientCal);
				   // Filled with the current time, but used only if parsing succeeds; on a
				   // ParseException SetDate is skipped, so the contact keeps the date it already
				   // had.
				   Date theDate = new Date();
				   String errmsg = "";				        
				   try {
					   // Parsing uses the session's time zone, so the posted date is read as local
					   // to that client.
					   theDate = clientDateFormat.parse(sDate);
					   contact.SetDate(theDate);
				   }
				   catch (ParseException e) {
				   }			   			
   				   // The same Date object is stored on the contact and later written into the
   				   // lastmod element, so the reply matches the saved value.
   				   Date lastModDate = new Date();
				   contact.SetLastModified(lastModDate);				   
				   // A contact at revision 3, for example, is saved as revision 4, and 4 is what
				   // the reply reports.
				   contact.SetRevision(contact.GetRevision() + 1);				   
				   contact.Modified();
				   // Revision and last-modified are set before the commit, so the stored record
				   // includes them.
				   contact.CommitToDB();
				   OTPUtils.Log("Contact saved: " + contact.GetID());
				   // Called only after the commit, once the saved record is in place.
				   OTPServer.GetServer().ContactsChanged();
				   
				   // Only existing contacts have their lock released, using the posted id with the
				   // session's UID and IP address; new contacts skip this because their posted id
				   // is empty.
				   if (!bNewContact) // release the lock on the existing contact
					   OTPServer.GetServer().ContactLockUnlock(contactID, false, curSession.GetUID(), curSession.GetIPAddress());
				   try
				   {
					DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
			        DocumentBuilder myBuilder = myFactory.newDocumentBuilder();			            
			    	Document responseXML = myBuilder.newDocument();		            			        	
			    	// The reply document is a "contact" root with three children in order:
			    	// uniqueid, revision and lastmod.
			    	Element root = responseXML.createElement("contact");
			    	responseXML.appendChild(root);	
			    	Element item = responseXML.createElement("uniqueid");
					Text textNode = responseXML.createTextNode(contact.GetID());
					item.appendChild(textNode);
					root.appendChild(item);
					item = responseXML.createElement("revision");
					textNode = responseXML.createTextNode(Integer.toString(contact.GetRevision()));
					item.appendChild(textNode); 
					root.appendChild(item);
					item = responseXML.createElement("lastmod");
					// Uses the same month, day, year, literal T, 12-hour time and AM/PM pattern as
					// the other contact dates, with no calendar set on this formatter.
					SimpleDateFormat lastModDateFormat = new SimpleDateFormat("MMM dd, yyyy'T'hh:mm a");
					textNode = responseXML.createTextNode(lastModDateFormat.format(lastModDate));
					item.appendChild(textNode); 
					root.appendChild(item);
				    Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");
				    Serializer ser= SerializerFactory.getSerializer(props);
				    // The serializer writes characters into a StringWriter, so no byte decoding is
				    // needed afterwards.
				    Writer owriter = new StringWriter();
				    ser.setWriter(owriter);				    
				    DOMSerializer dser=ser.asDOMSerializer();		             
				    dser.serialize(responseXML);
				    String response = owriter.toString();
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
				   // Reached only when an existing id was posted but the server has no such
				   // contact; nothing is saved, and the reply has status 500 with an empty body
				   // page.
				   reply.setStatus(500);
				   reply.setReason("Contact does not exist on server");
			   }
			   reply.setStream(g);						
			}		
			else  {
				// session expired: write out an error page
				g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
				g.emitBODYTag(false);
				// The expired-session page comes from a shared utility and is wrapped in an error
				// page named after the application.
				String response = OTPUtils.GetWebClientSessionExpiredPage(this.getServer());
				g.append(response);
				reply.setStream(g);						
		    }       
            // Both the save branch and the expired-session branch end here, and both replies are
            // marked not cacheable.
            reply.setNoCache();
            return reply;
		} catch (Exception e) {
			// Any exception, including one thrown by the commit, turns into a 500 reply whose page
			// shows the exception text.
			Reply reply = createDefaultReply(request, 500);
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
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
      // A GET request saves nothing and only returns the basic page with no message.
      Reply reply = createDefaultReply(request, 200);
      reply.setStream(generateReply(null));
      reply.setNoCache();
      return reply;
   }


}
