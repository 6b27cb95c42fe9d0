/*
 * Serves the palm sync settings web page and saves the values a user posts back from it. A GET
 * picks a page by checking, in order, whether the server is registered, whether palm sync is
 * active and whether the server is busy. Only when all three pass does it send the settings page.
 * That page is an HTML template read from under the server root, with its placeholders filled from
 * the server's current settings. A POST parses two integers, stores them as the server's new
 * settings, and sends the same filled template with a confirmation message.
 */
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
 * OTPPalmSyncSettings is a type of Jigsaw PostableFrame which allows us to send
 *  a web page out that lets the user update their palm sync settings.
 *
 */
public class OTPPalmSyncSettings extends PostableFrame
{
	///////////////////////
	//
	//  Jigsaw/Java housekeeping stuff
	//
	///////////////////////

	/**
	 * Index of the registered name Attribute.
	 */
	protected static int ATTR_NAME = -1;

	protected String username;

	static {
		Class syncClass = null;
		Attribute nameAttribute = null;

		try {
			// Registering the attribute needs this class object, so if the lookup fails the stack
			// trace is printed and the process exits with status 1.
			syncClass = Class.forName("OTPPalmSyncSettings");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		nameAttribute = new StringAttribute("name", null, Attribute.EDITABLE);
		// ATTR_NAME stays -1 until this static block has run.
		ATTR_NAME = AttributeRegistry.registerAttribute(syncClass, nameAttribute);
	}

	protected HtmlGenerator generateForm(String msg)
	{
		HtmlGenerator g = new HtmlGenerator("Palm Sync Settings");
		byte[] content = null;
		return g;
	}

	// Build the settings page, or the busy, unauthorized or registration page instead
	protected final HtmlGenerator generateForm()
	{
		if (OTPServer.GetServer().ServerRegistered()) {
			if (OTPServer.GetServer().PalmSyncActive()) {
				if (OTPServer.GetServer().IsBusy()) {
					return (OTPUtils.GenerateBusyReply(getServer(), false));
				}
				// A single space fills the update-message placeholder, so a plain GET shows no
				// message text.
				return generateReply(" ");
			} else {
				return (OTPUtils.GetUnathorizedPage(
					    getServer(), 
					    "Palm Sync", 
					    "You do not have a registered copy of " + 
					    OTPServer.GetServer().fAppName +
					    " Palm Sync."));
			}
		} else {
			return (OTPUtils.GetRegistrationPage(getServer(), true));
		}
	}

	/**
	 * The method generate the web page
	 */
	protected HtmlGenerator generateReply(String msg)
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Palm Sync Results");
		byte[] content = null;

		try {
			// The template path is resolved against the server's root directory.
			File inf = new File(getServer().getRootDirectory(), "WWW/Milum/palmsyncsettings.html");

			String template = OTPUtils.StringFromFile(inf);

			PalmSyncSettings palmSyncSettings = OTPServer.GetServer().GetPalmSyncSettings();

			template = OTPUtils.ReplaceToken(template, "|[palmSyncBack]|",
					        Integer.toString(palmSyncSettings.GetSyncBack()));
			template = OTPUtils.ReplaceToken(template, "|[palmSyncForward]|",
					        Integer.toString(palmSyncSettings.GetSyncForward()));
			template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);

			g.append(template);
		} catch (IOException e) {
			OTPUtils.Log("Failure in OTPPalmSyncSettings::generateReply " + e);
		}
		return g;
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);
	}

	public Reply get(Request request)
	{
		Reply reply = null;

		reply = createDefaultReply(request, 200);
		try {
			// Any exception while building the page still gets a 200 reply, with the exception
			// text as the body.
			reply.setStream(generateForm());
		} catch (Exception ex) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
			g.append(ex.toString());
			reply.setStream(g);
		}
		// No-cache keeps browsers from showing settings that have since changed.
		reply.setNoCache();
		return reply;
	}

	int	syncBack;
	int	syncForward;

	public Reply handle(Request request, URLDecoder data)
	{
		try {
			// If either field fails to parse, both fall back to 7 and 30. For example,
			// palmSyncBack "5" with palmSyncForward "x" sets syncBack to 5 and then overwrites it
			// with 7. A missing field makes parseInt see null, which also throws
			// NumberFormatException.
			syncBack = Integer.parseInt(data.getValue("palmSyncBack"));
			syncForward = Integer.parseInt(data.getValue("palmSyncForward"));
		} catch (NumberFormatException nfe) {
			syncBack = 7;
			syncForward = 30;
			OTPUtils.Log(nfe.toString());
		}
		OTPUtils.Log("New Palm Sync Settings");

		PalmSyncSettings newSettings = new PalmSyncSettings(syncBack, syncForward);

		// The settings are stored before the reply is built, so generateReply reads the new values
		// back from the server.
		OTPServer.GetServer().SetPalmSyncSettings(newSettings);

		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateReply("Settings updated."));
		reply.setNoCache();

		return reply;
	}

}
