/*
 * Serves a page for editing one name record and applies the edits when the form is posted. A GET
 * reads the "name" query parameter into the username field and then calls generateForm(), which
 * shows the registration page, the busy page or the editname.html template filled from that user's
 * record. A POST goes to handle, which reads the form and tidies the new name. It then calls
 * OTPServer.ChangeUserName and picks the reply from the integer it returns. The username and
 * userType fields carry state from handle into generateForm(msg), so handle resets username to the
 * original name before it redisplays an unchanged record.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPEditName extends PostableFrame 
{
	public OTPEditName() 
	{
		super();
	}

	/**
	 * Builds the form from the record found under the username field. If no such user exists, for
	 * example after a rename, it shows a close-and-update notice instead. An IOException while
	 * reading a template leaves the page with only its body tag.
	 */
	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Edit Name");
		g.emitBODYTag(false);
		byte[] content = null;
		try
		{
			OTPUser user = OTPServer.GetServer().GetUser(username);
			if (user != null)
			{
				File inf = new File(getServer().getRootDirectory(), "WWW/Milum/editname.html");
				String template = OTPUtils.StringFromFile(inf);
				template = OTPUtils.ReplaceToken(template, "|[name]|", OTPUtils.EncodeForHTML(username));
				// The orgname token gets the same current name, so a later POST still reports
				// which record to rename even if the name field is edited.
				template = OTPUtils.ReplaceToken(template, "|[orgname]|", OTPUtils.EncodeForHTML(username));
				String email = user.GetMailAddress();
				String notes = user.GetNotes();
				// Saved in the field so the name-type menu below preselects it.
				userType = user.GetUserType();
				template = OTPUtils.ReplaceToken(template, "|[mailaddress]|", OTPUtils.EncodeForHTML(email));
				template = OTPUtils.ReplaceToken(template, "|[info]|", OTPUtils.EncodeForHTML(notes));
				if (OTPServer.GetServer().WebViewerActive())
					template = OTPUtils.SetHTMLCB(template, "|[webscbscb]|", user.ExportEvents());
				else
					template = OTPUtils.SetHTMLCBInactive(template, "|[webscbscb]|");
				OTPName displayName = new OTPName(username, OTPServer.GetServer().GetServerName());
				// The permission slip of the user with itself holds the password; only the
				// "Person" type has it written into the form.
				OTPPermissionSlip slip = OTPServer.GetServer().GetSharing(displayName, displayName); 
				if (user.GetUserType().equals("Person"))
					template = OTPUtils.ReplaceToken(template, "|[password]|", OTPUtils.EncodeForHTML(slip.m_password));
				else
				{
					// Other types get an empty password and a disabled field, which matches handle
					// storing an empty password for them.
					template = OTPUtils.ReplaceToken(template, "|[password]|", "");
					template = OTPUtils.ReplaceToken(template, "|[passworddisabled]|", "disabled");
				}
				template = OTPUtils.ReplaceToken(template, "|[nametypemenu]|", OTPUtils.GetHTMLMenu(OTPUtils.StringFromFile(new File(getServer().getRootDirectory(), "WWW/Milum/nametypemenu.html")), userType));
				String groupName = "";
				// Stays empty when the user is in no group, and that empty name is what
				// GetGroupsMenu receives.
				if (user.InGroup())
					groupName = user.GetGroupName();
				template = OTPUtils.ReplaceToken(template, "|[groups]|", OTPServer.GetServer().GetGroupsMenu(groupName, false, false));
				// msg is null when the form comes from generateForm().
				template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
				template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
				g.append(template);
			}
			else
				g.append("The selected user name has been changed.", "&nbsp;Please close this window and press the Update button on the Names List window before attempting to edit this name again.");
		}
		catch (IOException e) {}

		return g;
	}


	// Show the registration page until the server is registered,
	// the busy page while the server is busy, otherwise the form.
	//

	protected final HtmlGenerator generateForm() 
	{
	        // Registration is checked before busy, so an unregistered server always gets the
	        // registration page.
	        if (OTPServer.GetServer().ServerRegistered())
	        {
			if (OTPServer.GetServer().IsBusy()) {
			    return OTPUtils.GenerateBusyReply(getServer(), false);
			}
			return generateForm(null);
		}
	        else {
	        	return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	protected final HtmlGenerator generateReply()
	{
		return generateReply(null);	
	}


	// This frame will respond to the GET method.
	//
	public Reply get(Request request)
	{
		String query = null;
		Reply reply = createDefaultReply(request, 200);
		try 
		{
	   		query = request.getQueryString();
			// Splitting on both '=' and '&' makes tokens alternate key, value; "name=Ann&x=1"
			// gives name, Ann, x, 1, so username becomes "Ann". A key with no value makes
			// nextToken throw, and the catch below answers with the error page.
			StringTokenizer queryTokens = new StringTokenizer(query, "=&");
			while (queryTokens.hasMoreTokens())
			{
				String key = queryTokens.nextToken();
				String value = queryTokens.nextToken();
				if (key.equals("name"))
					username = value;
			}
			// With no "name" key, username keeps whatever value was last assigned to the field.
			username = OTPUtils.DecodeCharacters(username).trim();

			HtmlGenerator g = generateForm();
			reply.setStream(g);
		}
		catch (Exception e)
		{
	   		HtmlGenerator g = 
	     			new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
	 		g.append(e.toString());
	 		reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}
	
	
	public Reply handle(Request request, URLDecoder data)
	{
		Reply reply;
		username = data.getValue("username");
		username = username.trim();
		String orgname = data.getValue("orgname").trim();
		userType = data.getValue("nametype");
		String email = data.getValue("email");
		String group = data.getValue("group");
		String notes = data.getValue("notes");
		String password = data.getValue("password");
		reply = createDefaultReply(request, 200);
		// The check ignores case. Resetting username to orgname makes the redisplayed form load
		// the record that was left unchanged.
		if (username.equalsIgnoreCase("Everyone") || username.equalsIgnoreCase("Guest"))
		{
			String msg = username + " is reserved for sharing privileges purposes, so this name was not changed.";
			username = orgname;
			reply.setStream(generateForm(msg));
		}
		else
		{
			// Runs of spaces collapse to one; "Ann   Lee" splits into "Ann", "", "", "Lee", the
			// empty parts are skipped, and the result is "Ann Lee". Other whitespace is left as
			// is.
			String names[] = username.split(" ");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].length() > 0)
				{
					buffer.append(names[i].trim());
					buffer.append(" ");
				}
			}
			username = buffer.toString().trim();
			String serverName = OTPServer.GetServer().GetServerName();
			OTPName fullpathname = new OTPName(username, serverName);
			// A checkbox value is posted only when the box is ticked, so null means unticked.
			boolean displayWebViewer = data.getValue("webscbscb") != null;
			String reason = "Name updated";
			if (username.length() > 0)
			{
				// The return code picks the reply: 0 rejects the name as taken, 1 stores the
				// password and rewrites the calendar pages, 2 starts a background rename behind
				// the busy page, 3 redisplays the form, and any other value shows the busy page.
				int s = OTPServer.GetServer().ChangeUserName(orgname, username, userType, group, email, notes, displayWebViewer);
				if (s == 0)
				{
					reason = "You cannot change this name to " + OTPUtils.EncodeForHTML(username) + ", that name or group already exists.";
					username = orgname;
					reply.setStream(generateReply(reason));
				}
				else if (s == 1)
				{
					// We will change the password regardless of whether it has changed
					OTPPermissionSlip slip = OTPServer.GetServer().GetSharing(fullpathname, fullpathname); 
					// The password is written even if it is unchanged; non-Person types are stored
					// with an empty one.
					if (userType.equals("Person"))
						slip.m_password = new String(password);
					else
						slip.m_password = "";
					OTPServer.GetServer().SetSharing(slip, true);

					// Write calendarbuttonbar.html
					OTPServer.GetServer().WriteCalendarButtonBarPage();
					OTPServer.GetServer().UpdateCalendarExportFiles(fullpathname);
					reply.setStream(generateReply(reason));
				}
				else if (s == 2)
				{
					OTPUser oldName = OTPServer.GetServer().GetUser(orgname);
					OTPUser newName = OTPServer.GetServer().GetUser(username);
					// The busy page text is set before the busy reply is built, and the rename
					// thread starts only after the reply stream is set.
					OTPUtils.UpdateBusyReply("WWW/Milum/namechangeprocess.html");
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	
					OTPNameChanger nameChanger = new OTPNameChanger(OTPServer.GetServer(), oldName, newName);
					nameChanger.start();
				}
				else if (s == 3)
				{
					reply.setStream(generateReply());
				}
				else
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
			else
			{
				reason = "You cannot remove the name of a resource.";
				username = orgname;
				reply.setStream(generateReply(reason));
			}
		}
		reply.setNoCache();
		return reply;
	}
	protected static int ATTR_NAME = -1;
    
    
	/**
	 * Registers an editable "name" string attribute for this class when the class loads; the JVM
	 * exits if the class cannot be found by name.
	 */
	static 
	{
		Class c = null;
		Attribute a = null;
	
		try 
		{
			c = Class.forName("OTPEditName");
		}
  		catch (Exception e) 
		{
			e.printStackTrace();
			System.exit(1);
		}
		a = new StringAttribute("name", null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(c, a);
	}

	
    protected String username;
    protected String userType;
}
