/*
 * Serves the group list page. On GET, groupstable.html is filled with one row per group entry that
 * belongs to the current server; when the server has no name, every entry is kept. An unregistered
 * server gets the registration page, and a busy server gets a busy reply. A POST ignores its data
 * and answers with the "group added" page, or with the busy reply if the server is busy. The
 * templates are read from disk on every request.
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

public class OTPListGroups extends PostableFrame {
  /**
   * Registry index of the "name" string attribute, set once when the class is loaded.
   */
  protected static int ATTR_NAME = -1;
	/**
	 * Name shown in the heading built by generateReply.
	 */
	protected String username;

  static {
    Class cs = null;
    Attribute a = null;

    try {
      cs = Class.forName("OTPListGroups");
    } catch (Exception ex) {
			ex.printStackTrace();
      System.exit(1);
    }
    a = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(cs, a);
  }

  /////////////////////////////////////////////////////////////////////////
  String GetGroupLines() {
    StringBuffer grouplines = new StringBuffer(128);
    byte[] content = null;

    try {
			File inf = new File(getServer().getRootDirectory(),
  		  "WWW/Milum/groupline.html");
		  String template = OTPUtils.StringFromFile(inf);
			String serverName = OTPServer.GetServer().GetServerName();
			// The group iterator yields OTPUser objects, and each is cast to that type below.
			OTPGroupIterator groupiter = OTPServer.GetServer().GetDBAccess().GetOTPGroupIterator(true, false);
      while(groupiter.hasMoreElements()) {
        OTPUser otpUser=(OTPUser)groupiter.nextElement();
				// A null server name turns the filter off; otherwise an entry is kept only if its
				// server name equals the current one exactly.
				if (serverName == null || otpUser.GetServerName().equals(serverName)) {
					String groupName=otpUser.GetUserName();
					String info=otpUser.GetNotes();
					String groupline = new String(template);
					// The link token gets EncodeCharacters output, while the visible name and the
					// info get EncodeForHTML, so the same name is escaped two different ways in
					// one row.
					String groupNameLink=OTPUtils.EncodeCharacters(groupName);
          groupline = OTPUtils.ReplaceToken(groupline, "|[groupname]|",
            OTPUtils.EncodeForHTML(groupName));
					groupline = OTPUtils.ReplaceToken(groupline, "|[groupnamelink]|",
 	          groupNameLink);
					groupline = OTPUtils.ReplaceToken(groupline, "|[info]|",
 	          OTPUtils.EncodeForHTML(info));
					grouplines.append(groupline);
				}
      }
      // If an exception is thrown, control skips to the catch, which logs it and returns the rows
      // appended so far.
      groupiter.close();
    } catch (Exception e) {
      System.out.println("Failure in GetGroupLines " + e);
    }
    
    return grouplines.toString();
  }
 
	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateForm(String msg) {
		OTPHtmlGenerator g = new OTPHtmlGenerator("Group List");
		g.emitBODYTag(false);

		byte[] content = null;
		try {
			File inf = new File(getServer().getRootDirectory(),
  		  "WWW/Milum/groupstable.html");
		  String template = OTPUtils.StringFromFile(inf);
      // Rows are built before being substituted, so a failure there still yields a table, possibly
      // with no rows.
      String grouplines = GetGroupLines();
	  
		  template = OTPUtils.ReplaceToken(template, "|[groupline]|", 
        grouplines);
			g.append(template);
		} catch (IOException e) {
      System.out.println("Failure in generateForm " + e);
    }
		return g;
	}

	/////////////////////////////////////////////////////////////////////////
	protected final HtmlGenerator generateForm() {
    // Registration is checked first, then busy state.
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().IsBusy()) {
        return OTPUtils.GenerateBusyReply(getServer(), false);
      } else {
        // The message argument is not used when building the form.
        return generateForm(null);
      }
    } else {
      return OTPUtils.GetRegistrationPage(getServer(), true);
    }
	}

	/////////////////////////////////////////////////////////////////////////
	protected HtmlGenerator generateReply(String msg) {
    HtmlGenerator g = new HtmlGenerator("Group Added");

		// The heading embeds username exactly as it stands, without HTML encoding.
		g.append("<h1>The group: ", username, " has been added!</h1>");

		// generateReply() passes null, so this rule is added only when a caller gives a message.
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
			reply.setStream(generateForm());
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
    String poststring = data.getValue("POST");

		Reply reply = createDefaultReply(request, 200);
		
		// Only answer normally when the server is not busy
		if (! OTPServer.GetServer().IsBusy()) {
			// When the server is not busy, the answer is the "group added" page from
			// generateReply.
			reply.setStream(generateReply());
		} else {
			reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
		}

    reply.setNoCache();
    return reply;
	}
}
