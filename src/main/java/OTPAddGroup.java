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
 * Frame for the add-group form. GET shows the form, and POST adds a group name together with its
 * notes.
 */
public class OTPAddGroup extends PostableFrame
{
	static protected int ATTR_NAME = -1;
	static
	{
		Class clazz = null;
		Attribute attr = null;
		try 
		{
			// The string must match the simple class name. If the lookup fails, the process exits.
			clazz = Class.forName("OTPAddGroup");
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			System.exit(1);
		}
		attr = new StringAttribute("name",   null, Attribute.EDITABLE);
		ATTR_NAME = AttributeRegistry.registerAttribute(clazz, attr);
	}

	/**
	 * Internal: Generates the add-group form, showing the given error message.
	 */
	protected HtmlGenerator generateForm(String message)
	{
		OTPHtmlGenerator html = new OTPHtmlGenerator("Add Group");
		html.emitBODYTag(false);

		byte[] bytes = null;

		// try and load the new group HTML page

		String str;
		// An unreadable template is ignored, and the page keeps only the body tag.
		try
		{
			File inf = new File(getServer().getRootDirectory(),
			              "WWW/Milum/newgroup.html");
			str = OTPUtils.StringFromFile( inf );

			str = OTPUtils.ReplaceToken(str, "|[errormessage]|", message);
			html.append(str);
		} 
		catch (IOException e) { }

		return html;
	}

	/**
	 * Internal: Generates the form, or the registration or busy page.
	 */

	protected final HtmlGenerator generateForm()
	{
		// No contacts check is made here, only registration and then the busy flag.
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
		// The message is ignored, so a successful add shows the blank form again.
		return generateForm();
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

	/**
	 * Handle a GET request, which is supposed to deliver the "form".
	 * @param request The request to process.
	 * @return A <strong>Reply</strong> instance.
	 */

	public Reply get(Request request)
	{
		Reply reply = createDefaultReply(request, 200);
		try 
		{
			reply.setStream(generateForm());
		} 
		catch (Exception e) 
		{
			// Exceptions become an error page with the exception text and status 200.
			HtmlGenerator html
		  = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
		html.emitBODYTag(false);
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
		// The name is trimmed, but the notes are passed on as posted.
		username = data.getValue("username").trim();
		String username2 = data.getValue("notes");
		Reply reply = createDefaultReply(request, 200);
		// All comparisons ignore case. "All" and "None" are menu placeholders, while "Everyone"
		// and "Guest" are reserved for sharing. All four are refused before the empty-name check.
		if (username.equalsIgnoreCase("All") || username.equalsIgnoreCase("None"))
			reply.setStream(generateForm(username + " is used to denote "+ (username.equalsIgnoreCase("All") ? "everyone" : "no group selected") + " by default, so it was not added."));
		else if (username.equalsIgnoreCase("Everyone") || username.equalsIgnoreCase("Guest"))
			reply.setStream(generateForm(username + " is reserved for sharing privileges purposes, so it was not added."));
		else
		{
			if (username.length() > 0) 
			{
				int nRet = OTPServer.GetServer().AddGroupName(username, username2);
				// AddGroupName returns 0 when added and 1 when busy. Any other value is reported
				// as an existing group or name.
				if (nRet == 0) 
				{
					reply.setStream(generateReply());
				} 
				else if (nRet == 1)
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
				else
					reply.setStream(generateForm("Group or name already exists in db, so it was not added."));
			}
			else
				reply.setStream(generateForm("You must enter a name for this group."));
		}
		reply.setNoCache();
		return reply;
	}
}
