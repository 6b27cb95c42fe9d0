/*
 * Handles the registration page: GET shows the registration form, and POST applies a new serial
 * number and, for annual-fee licences, a licence code. Each failure stops early with a message on
 * the registration page. On success, when the server now counts as registered, it reopens client
 * sockets, drops existing connections and turns each optional feature on or off to match its flag
 * before confirming.
 */
import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPRegister
   extends PostableFrame
   {
   
  	protected static int ATTR_NAME = -1;
  	static {
  	java.lang.Class c = null;
   	Object o = null;
   	try {
    	c = java.lang.Class.forName("OTPRegister");
	} catch (Exception e) { e.printStackTrace(); System.exit(1); }
       	ATTR_NAME = AttributeRegistry
        	.registerAttribute(c,
	                  new StringAttribute("name",
        	                              null,
                	                      Attribute.EDITABLE));
   	}

  	protected String username;

	protected final HtmlGenerator generateForm() 
	  {
	  return OTPUtils.GetRegistrationPage(getServer(),false);
	  }

	/**
	 * msg and msg2 fill two message slots of the page. reg carries the force-register choice, and
	 * full tells whether registration went from demo to a full serial.
	 */
	protected HtmlGenerator generateReply(String msg,String msg2,boolean reg,boolean full) 
   {
   return OTPUtils.GetRegistrationPage(getServer(),reg,full,msg,msg2);
   }


   public Reply get(Request request) 
   {
	Reply reply = createDefaultReply(request, 200);
   try 
      {
      reply.setStream(generateForm());
      } 
   catch (Exception ex) 
      {
      HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      generator.append(ex.toString());
      reply.setStream(generator);
      }
   reply.setNoCache();
   return reply;
   }
   
	public Reply handle(Request request, URLDecoder data) 
   {
	String snumber = data.getValue("serial_number");
   String fregister = data.getValue("forceregister");
   String lcode = data.getValue("license_code");
   boolean freg = false;
   // freg is true only for the exact value yes.
   if (fregister.equals("yes"))
      freg = true;
   
   boolean fullfromdemo = false;
   
   // Example: a server serial of Demo with a submitted ABC gives true. A submitted demo in any
   // case, or a server serial other than demo, gives false.
   if ((OTPServer.GetServer().GetSerialNumber().equalsIgnoreCase("demo")) && 
      (snumber.equalsIgnoreCase("demo") == false))
      fullfromdemo = true;
      

   Reply reply = createDefaultReply(request, 200);
   if (OTPServer.GetServer().SetSerialNumber(snumber) == false)
      {
      reply.setStream(generateReply("Invalid entry - registration not updated.","",freg,false));
      reply.setNoCache();
      return reply;
      }
      
     
   // The licence code is checked only when the server charges an annual fee and the form sent a
   // code; a missing code skips the check.
   if (OTPServer.GetServer().AnnualFee())
     {
      if (lcode != null)
         {
         if (!OTPServer.GetServer().UpdateAnnualCode(lcode)) 
            {
	         // This message goes in the second slot, unlike the serial-number failure above.
	         reply.setStream(generateReply(" ", "Invalid entry - license not renewed.",freg,false));
	         reply.setNoCache();
	         return reply;
            }
         }
      }
      
   if (OTPServer.GetServer().ServerRegistered())
      {
      OTPServer.GetServer().ActivateSockets();
      OTPServer.GetServer().ClearConnections();  // drop any existing connections
      // The login requirement is switched on only for non-demo servers; a demo server leaves it as
      // it was.
      if (OTPServer.GetServer().IsDemo() == false) OTPServer.GetServer().ActivateLoginRequirement();
      // Each feature is set from its flag in both directions, so a feature whose flag is false is
      // switched off even if it was running.
      if (OTPServer.GetServer().PalmSyncActive())
         OTPServer.GetServer().ActivatePalmSync();
      else
         OTPServer.GetServer().DeactivatePalmSync();
      
      if (OTPServer.GetServer().WebViewerActive())
         OTPServer.GetServer().ActivateWebViewer();
      else
         OTPServer.GetServer().DeactivateWebViewer();
         
      if (OTPServer.GetServer().ExternalDBAccessActive())
         OTPServer.GetServer().ActivateExternalDBAccess();
      else
         OTPServer.GetServer().DeactivateExternalDBAccess();
         
      reply.setStream(generateReply("Registration updated.","",freg,fullfromdemo));
      }
   else
      {
      // Reached when SetSerialNumber accepted the value but ServerRegistered still reports false.
      reply.setStream(generateReply("Invalid serial number.","",freg,false));   
      }
   reply.setNoCache();
	return reply;
   }
 }
