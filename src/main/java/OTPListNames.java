/*
 * Serves a page listing names for one group. The group comes from the "group" query parameter on
 * GET (default "All") or from the "group" form field on POST. generateForm checks registration and
 * busy state, then fills namestable.html with a groups menu and one row per matching user. "All"
 * lists every user on the current server. A named group lists only visible users on that server
 * whom the group's record reports as members. Each row comes from nameline.html, which is read
 * from disk again for every user.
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

public class OTPListNames extends PostableFrame {
  /**
   * Registry index of the "name" string attribute, set once when the class is loaded.
   */
  protected static int ATTR_NAME = -1;
	protected String username;

  static {
    Class cs = null;
    Attribute a = null;

    try {
      cs = Class.forName("OTPListNames");
    } catch (Exception e) {
			e.printStackTrace();
      System.exit(1);
    }
    a = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(cs, a);
  }

  /////////////////////////////////////////////////////////////////////////
  String GetNameLines(String groupName) {
    
    // Any exception is logged and the rows built so far are returned; the finally block closes the
    // iterator on every path, and the null check covers the case where obtaining the iterator
    // itself threw.
    StringBuffer namelines = new StringBuffer(128);
    byte[] content = null;

    OTPUserIterator nameiter = null;
    try {

			String serverName = OTPServer.GetServer().GetServerName();
			nameiter = OTPServer.GetServer().GetDBAccess().GetOTPUserIterator(true, false);
		
			// A null groupName throws here; the catch below turns that into an empty list.
			if (groupName.equals("All")) {
				while(nameiter.hasMoreElements()) {
					OTPUser otpUser=(OTPUser)nameiter.nextElement();
					// Unlike the named-group branch, this branch does not check IsVisible.
					if (serverName == null || otpUser.GetServerName().equals(serverName)) {
						namelines.append(GetNameLine(otpUser));
					}
				}
				// The iterator is closed in the finally block for every branch.
			} else {
				// The group is looked up as a user record by name and server; if nothing is found,
				// the result is null and no rows are produced.
				OTPUser selectedName = OTPServer.GetServer().GetUser(groupName, serverName);
				if (selectedName != null) {

					while(nameiter.hasMoreElements()) {
						OTPUser otpUser = (OTPUser)nameiter.nextElement();
						if (otpUser.IsVisible()
						&& (serverName == null || otpUser.GetServerName().equals(serverName))
						&& selectedName.IsNameInGroup(otpUser)) {
							namelines.append(GetNameLine(otpUser));
						}
					}
				}
			}
		} catch (Exception e) {
      System.out.println("Failure in GetNameLines " + e);
    } finally {
      if (nameiter != null)
        nameiter.close();
    }
    
    return namelines.toString();
  }
 
	/////////////////////////////////////////////////////////////////////////
	String GetNameLine(OTPUser aName) throws IOException {
		// An IOException reading the row template goes back to GetNameLines, which stops listing
		// at that user.
		File inf = new File(getServer().getRootDirectory(),
	  "WWW/Milum/nameline.html");
		String template = OTPUtils.StringFromFile(inf);
		String otpname=aName.GetUserName();
		String mailaddr=aName.GetMailAddress();
		// An empty address is shown as "unknown".
		if (mailaddr.length() == 0) {
			mailaddr = "unknown";
		}
		String info=aName.GetNotes();
		String nameline = new String(template);
		String otpNameLink=OTPUtils.EncodeCharacters(otpname);

		nameline = OTPUtils.ReplaceToken(nameline, "|[name]|",
			OTPUtils.EncodeForHTML(otpname));
		nameline = OTPUtils.ReplaceToken(nameline, "|[namelink]|",
			otpNameLink);
		//there are no permission holders currently ...
		nameline = OTPUtils.ReplaceToken(nameline, "|[permHolder]|",
			"Guest");
		nameline = OTPUtils.ReplaceToken(nameline, "|[mailaddress]|",
			OTPUtils.EncodeForHTML(mailaddr));
		nameline = OTPUtils.ReplaceToken(nameline, "|[info]|",
			OTPUtils.EncodeForHTML(info));
		// Users who are not in a group show "None".
		String groupName = "None";
		if (aName.InGroup() == true) {
			groupName = aName.GetGroupName();
		}
		nameline = OTPUtils.ReplaceToken(nameline, "|[group]|",
			OTPUtils.EncodeForHTML(groupName));
		// The user type is inserted without HTML encoding.
		nameline = OTPUtils.ReplaceToken(nameline, "|[nametype]|",
			aName.GetUserType());

		return nameline;
	}
	
	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateForm(String groupName) {
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().IsBusy()) {
        return OTPUtils.GenerateBusyReply(getServer(), false);
      }
      else {
			OTPHtmlGenerator g = new OTPHtmlGenerator("Name List");
			g.emitBODYTag(false);

			byte[] content = null;
			try {
				File inf = new File(getServer().getRootDirectory(),
  		  		"WWW/Milum/namestable.html");
		  		String template = OTPUtils.StringFromFile(inf);
          // The groups menu is built with the current groupName passed in.
          String groupslist = OTPServer.GetServer().GetGroupsMenu(groupName,
            true, false);
          template = OTPUtils.ReplaceToken(template, "|[groupslist]|",
            groupslist);
					// Rows are built after the menu, and both are substituted into the same
					// template.
					String namelines = GetNameLines(groupName);
					template = OTPUtils.ReplaceToken(template, "|[nameline]|",
						namelines);
					g.append(template);
			} catch (IOException e) {
      	System.out.println("Failure in generateForm " + e);
    	}	
			return g;
			}
		}
		else {
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateReply(String msg) {
    HtmlGenerator g = new HtmlGenerator("Name Added");

		// The heading embeds username exactly as it stands, without HTML encoding.
		g.append("<h1>The name: ", username, " has been added!</h1>");

		if (msg != null) {
			g.append("<hr>", msg, "</hr>");
		}

    return g;
	}

	/////////////////////////////////////////////////////////////////////////
	protected final HtmlGenerator generateReply() {
		return generateReply(null);
	}

	/////////////////////////////////////////////////////////////////////////
  public Reply get(Request request) {
		Reply reply = createDefaultReply(request, 200);
		
		try {
      // "All" is used when there is no query string or it has no group key.
      String groupName = "All";
      
      String querystring = request.getQueryString();
      if (querystring != null) {
        // Both "=" and "&" are delimiters, so tokens alternate key and value: "group=Sales&x=1"
        // gives (group, Sales) then (x, 1). An odd number of tokens makes nextToken throw, and the
        // catch below turns that into an error page.
        StringTokenizer strtok=new StringTokenizer(querystring, "=&");
        while(strtok.hasMoreTokens()) {
          String tkeyword=strtok.nextToken();
          String tvalue=strtok.nextToken();
          // If "group" appears more than once, the last value wins.
          if (tkeyword.equals("group")) {
            groupName=tvalue;
          }
        }
        // Decoding and trimming apply whenever a query string is present, even if groupName is
        // still "All".
        groupName = OTPUtils.DecodeCharacters(groupName).trim();                 
      }

			reply.setStream(generateForm(groupName));
		} catch (Exception e) {
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
    return reply;
	}

	/////////////////////////////////////////////////////////////////////////
  public Reply handle(Request request, URLDecoder data) {
    // The "group" form field goes straight to generateForm, which handles registration and busy
    // checks itself.
    String poststring = data.getValue("group");

		Reply reply = createDefaultReply(request, 200);
		reply.setStream(generateForm(poststring));
    reply.setNoCache();
    return reply;
	}
}
