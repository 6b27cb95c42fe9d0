import com.ibm.icu.util.TimeZone;

import java.io.File;
import java.io.IOException;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

/**
 * Frame that picks an owner and a zone, then starts a background time zone change for that owner.
 */
public class OTPAdjustTimeZones extends PostableFrame
{
  static protected int ATTR_NAME = -1;
  static
  {
      Class clazz = null;
      Attribute attr = null;
      try {
	  // The string must match the simple class name. If the lookup fails, the process exits.
	  clazz = Class.forName("OTPAdjustTimeZones");
      } catch (Exception ex) {
       ex.printStackTrace();
       System.exit(1);
      }
      attr = new StringAttribute("name",   null, Attribute.EDITABLE);
      ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attr);
  }

  /**
   * Internal: Generates the time zone adjustment form with owner and zone menus.
   */

  protected HtmlGenerator generateForm(String message)
  {
    OTPHtmlGenerator html = new OTPHtmlGenerator("Adjust Time Zones");
    html.emitBODYTag(false);

    byte[] bytes = null;

    // try and load the time zone adjustment HTML page

	String str;
    // If the template can't be read, the page holds only the body tag.
    try
	{
        File inf = new File(getServer().getRootDirectory(), "WWW/Milum/timezoneadjust.html");
		str = OTPUtils.StringFromFile( inf );
        // zonename is reset to the server's default zone each time the form is built. The menu
        // therefore preselects the default, not the last posted zone.
        zonename = OTPUtils.GetTimezoneID(TimeZone.getDefault());
        // username preselects the owners menu, and GET clears it first so that nothing is
        // selected.
        str = OTPUtils.ReplaceToken(str, "|[ownersmenu]|", OTPServer.GetServer().GetNamesMenu(username, false, false, false, false, false, null));
        String zonesList = OTPServer.GetServer().GetZonesMenu(zonename);
        str = OTPUtils.ReplaceToken(str, "|[zonesmenu]|", zonesList);
        str = OTPUtils.ReplaceToken(str, "|[appname]|", OTPServer.GetServer().fAppName);
        html.append(str);
	} catch (IOException e) { }

    return html;
  }

  /**
   * Internal: Generates the form, or the registration or busy page.
   */

  protected final HtmlGenerator generateForm()
  {
    if (OTPServer.GetServer().ServerRegistered())
	{
            if (OTPServer.GetServer().IsBusy())
                return OTPUtils.GenerateBusyReply(getServer(), false);
            else 
                return generateForm(null);
    } 
	else 
        return OTPUtils.GetRegistrationPage(getServer(), true);
  }

  /**
   * Generates the default reply page, once the operation has been done.
   * @param message Ignored; the form is shown again.
   * @return A <strong>HtmlGenerator</strong> instance.
   */

  protected HtmlGenerator generateReply(String message)
  {
    // The message is ignored, and the form is rebuilt with no error text.
    return generateForm(null);
  }

  /**
   * Generates the default reply page, once the operation has been done.
   * @return A <strong>HtmlGenerator</strong> instance.
   */

  protected final HtmlGenerator generateReply()
  {
    return generateReply(null);
  }

  protected String username;
  protected String zonename;

  /**
   * Handle a GET request, which is supposed to deliver the "form".
   * @param request The request to process.
   * @return A <strong>Reply</strong> instance.
   */

  public Reply get(Request request)
  {
    Reply reply = createDefaultReply(request, 200);
    try {
      // Cleared before building the form, so a name left from an earlier POST is not preselected.
      username = "";
      reply.setStream(generateForm());
    } catch (Exception e) {
      HtmlGenerator html
	= new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      html.append(e.toString());
      reply.setStream(html);
    }
    reply.setNoCache();
    return reply;
  }

  /**
   * Handle a POST request.
   * @param request The request to process.
   * @return A <strong>Reply</strong> instance.
   */

  public Reply handle(Request request, URLDecoder data)
  {
    Reply reply = createDefaultReply(request, 200);
    username = data.getValue("UsersList");
	zonename = data.getValue("SelectedZone");
	// "Select Name" is the menu placeholder, meaning no owner was chosen. The form is shown again
	// with the selection cleared.
	if(username.equals("Select Name"))
	{
		username = "";
		reply.setStream(generateForm());
	}
	else
	{
 		String serverName = OTPServer.GetServer().GetServerName();
		// The owner is looked up on this server by the posted name.
		OTPUser owner = OTPServer.GetServer().GetUser(username, serverName);
		// A change starts only when the server is idle. Otherwise nothing is started and the busy
		// page is returned.
		if(!OTPServer.GetServer().IsBusy())
 		{
 			// set up the busy page to show that the time zone change is in progress
            OTPUtils.UpdateBusyReply("WWW/Milum/timezonechangeprocess.html");
 			// The busy page is switched to the progress template before the changer starts. The
 			// changer runs on its own thread, so this request returns at once.
 			OTPTimeZoneChanger changer = new OTPTimeZoneChanger(OTPServer.GetServer(), owner, zonename);
 			changer.start();
 			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
  		}
 		reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	}
    reply.setNoCache();
    return reply;
  }
}
