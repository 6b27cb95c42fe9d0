/*
 * Serves a web page for viewing and changing the sharing privileges that an owner (a user or a
 * group) grants to an accessor (a user or a group). A GET request parses the query string into the
 * four name fields plus a selection code, which blanks the fields that were not chosen. A POST
 * request reads the form fields, builds a permission slip from the submitted checkboxes, stores
 * it, and re-renders the page. In both cases `generateForm` fills an HTML template with name and
 * group menus and checkbox states. The four name fields are instance state that `get` or `handle`
 * must set before a render reads them.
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

public class OTPSharingPrivs extends PostableFrame {

	/**
	 * Attribute index returned by the registry for the "name" attribute; it stays -1 until the
	 * static block below runs.
	 */
	protected static int ATTR_NAME = -1;

	/**
	 * Owner chosen as a single user; empty when the owner is a group or no owner was picked.
	 */
	protected String ownername;
	protected String username;
	protected String groupownername;
	protected String groupname;
	/**
	 * Value of the "sel" query parameter. `get` uses it to blank one of the four name fields; the
	 * "-1" default blanks `groupownername`.
	 */
	protected String selection = "-1";
	
	static { 
	    Class cls = null;
	    Attribute attr = null;

	    // Get the current class
	    try {
		// The lookup uses the default-package class name, so the class must stay unpackaged; if
		// the lookup fails, the JVM exits because the attribute cannot be registered.
		cls = Class.forName("OTPSharingPrivs");
	    } catch (Exception ex) {
		ex.printStackTrace();
		System.exit(1);
	    }

	    // Define the name attribute
	    attr = new StringAttribute("name", null, 2);
	    ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}	

    /**
     * Builds the page by replacing each `|[token]|` in the template in turn. An `IOException` is
     * swallowed, which leaves a generator holding only the body tag.
     */
    protected HtmlGenerator generateForm(String msg) {
	OTPHtmlGenerator g = new OTPHtmlGenerator("Sharing Privileges");
	g.emitBODYTag(false);

	try {

	    // Read in the file
	    File inf = 
		new File(getServer().getRootDirectory(), "WWW/Milum/sharingprivs.html");
	    
	    String template = OTPUtils.StringFromFile(inf);
	    
	    // Replace all the data
	    template = OTPUtils.ReplaceToken(template, "|[ownersmenu]|",
					     OTPServer.GetServer().GetNamesMenu(ownername, true, false, 
										false, false, false, null));

	    // An unknown owner yields `null` here, and the group line is then left blank.
	    OTPUser owner = OTPServer.GetServer().GetUser(ownername);
	    if (owner != null && owner.InGroup()) {
		template = OTPUtils.ReplaceToken(template, "|[ownergroup]|", "In Group: " + OTPUtils.EncodeForHTML(owner.GetGroupName()));
	    } else {
		template = OTPUtils.ReplaceToken(template, "|[ownergroup]|", "");
	    }

	    // Same group menu builder as below, with the accessor group preselected; the second call
	    // preselects the owner group instead.
	    String groupslist = OTPServer.GetServer().GetGroupsMenu(groupname, 
		    													false, 
		    													true); 	
	    template = OTPUtils.ReplaceToken(template, "|[groupnamesmenu]|", groupslist);
	    
	    groupslist = OTPServer.GetServer().GetGroupsMenu(groupownername, 
		    											false, 
		    											true);
	    template = OTPUtils.ReplaceToken(template, "|[groupownersmenu]|", groupslist);
	    
	    template = OTPUtils.ReplaceToken(template, "|[namesmenu]|",
					     OTPServer.GetServer().GetNamesMenu(username, true, false, 
										false, false, true, null));

	    OTPUser user = OTPServer.GetServer().GetUser(username);
	    if (user != null && user.InGroup()) {
		template = OTPUtils.ReplaceToken(template, "|[usergroup]|", "In Group: " + OTPUtils.EncodeForHTML(user.GetGroupName()));
	    } else {
		template = OTPUtils.ReplaceToken(template, "|[usergroup]|", "");
	    }

	    // Checkboxes reflect stored privileges only when each side has a name. For example,
	    // `ownername` "" with `groupownername` "Sales" and `username` "bob" passes, so the owner
	    // is "Sales" and the accessor is "bob". If either side is entirely empty, every box is
	    // disabled.
	    if (!((ownername.length() == 0 && groupownername.length() == 0) || 
		(username.length() == 0 && groupname.length() == 0))) {
		    
		String serverName = OTPServer.GetServer().GetServerName();
		// A user name takes precedence over a group name on each side.
		String ownerName  = ownername.length() == 0 ? groupownername : ownername;
		String accessName = username.length()  == 0 ? groupname : username;
			    
		OTPPermissionSlip permSlip = OTPServer.GetServer().GetSharing(
				new OTPName(ownerName, serverName), new OTPName(accessName, serverName));	
	    
		// Check what permissions are available and apply
		// them to the page.
	    
		// First general permissions
		template = OTPUtils.SetHTMLCB(template, "|[addeventscb]|", permSlip.m_addevents);
		template = OTPUtils.SetHTMLCB(template, "|[editeventscb]|", permSlip.m_editevents);
		template = OTPUtils.SetHTMLCB(template, "|[signinoutcb]|", permSlip.m_signinout);
		template = OTPUtils.SetHTMLCB(template, "|[viewprivatecb]|", permSlip.m_viewprivate);
		template = OTPUtils.SetHTMLCB(template, "|[beproxycb]|", permSlip.m_beproxy);
		template = OTPUtils.SetHTMLCB(template, "|[viewschedulecb]|", permSlip.m_viewschedule);
		template = OTPUtils.SetHTMLCB(template, "|[allowdoublebookcb]|", permSlip.AllowConflicts());
		// The skip-conflict-check box is only editable when double booking is allowed; otherwise
		// it is shown inactive.
		if (permSlip.AllowConflicts())
		    template = OTPUtils.SetHTMLCB(template, "|[nodoublebookcheckcb]|", permSlip.m_canskipconflictcheck);
		else
		    template = OTPUtils.SetHTMLCBInactive(template, "|[nodoublebookcheckcb]|");

		// Next, contact permissions
		template = OTPUtils.SetHTMLCB(template, "|[viewcontactscb]|", permSlip.m_viewcontacts);

		// Don't let them add contacts to the everyone group.
		if (ownername.length() > 0 && ownerName.equals(accessName) && !ownerName.equals("Everyone"))	    	
		    template = OTPUtils.SetHTMLCB(template, "|[addcontactscb]|", permSlip.m_addcontacts);
		else
		    template = OTPUtils.SetHTMLCBInactive(template, "|[addcontactscb]|");

		// Unlike add-contacts, these contact boxes are set for any owner and accessor pair.
		template = OTPUtils.SetHTMLCB(template, "|[editcontactscb]|", permSlip.m_editcontacts);
		template = OTPUtils.SetHTMLCB(template, "|[deletecontactscb]|", permSlip.m_deletecontacts);
		template = OTPUtils.SetHTMLCB(template, "|[viewprivatecontactscb]|", permSlip.m_viewprivatecontacts);
		template = OTPUtils.SetHTMLCB(template, "|[allowdoublebookcontactscb]|", permSlip.AllowContactConflicts());

		// Last, alarm permissions
		template = OTPUtils.SetHTMLCB(template, "|[addalarmscb]|", permSlip.m_addalarms);
	    } 	else {
			// No complete pair is selected, so every privilege box is rendered inactive and
			// nothing can be edited.
			template = OTPUtils.SetHTMLCBInactive(template, "|[addeventscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[editeventscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[signinoutcb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[viewprivatecb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[beproxycb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[addeventscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[viewschedulecb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[allowdoublebookcb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[nodoublebookcheckcb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[viewcontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[addcontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[editcontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[deletecontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[viewprivatecontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[allowdoublebookcontactscb]|");
			template = OTPUtils.SetHTMLCBInactive(template, "|[addalarmscb]|");
	    }

	    // Replaced last; a plain GET passes "", and `handle` passes a status or prompt text.
	    template = OTPUtils.ReplaceToken(template, 
					     "|[updatemsg]|", msg);

	    g.append(template);

	} catch (IOException e) {

	    // Ignore
	}
	
	return g;
    }
    
    /**
     * Unregistered servers get the registration page, a busy server gets the busy page, and
     * otherwise the form is rendered with an empty message.
     */
    protected final HtmlGenerator generateForm() {
	
	if (OTPServer.GetServer().ServerRegistered()) {
	    // Check if we can serve, or if the server is busy.
	    if (OTPServer.GetServer().IsBusy()) {
		return OTPUtils.GenerateBusyReply(getServer(), false);
	    } else {
		return generateForm("");
	    }
	} else {

	    return OTPUtils.GetRegistrationPage(getServer(), true);
	}
    }
    
    /**
     * POST results reuse the form page, with the message shown in the `updatemsg` slot.
     */
    protected HtmlGenerator generateReply(String msg) {
	return generateForm(msg);
    }

    protected final HtmlGenerator generateReply() {
	return generateReply("");
    }

    public Reply get(Request request) {
	Reply reply = createDefaultReply(request, 200);
	try {

	    String qString = request.getQueryString();

	    // Keys and values alternate in the token stream. Empty tokens are skipped, so a key
	    // without a value shifts the pairing, and an odd token count makes the second `nextToken`
	    // throw, which the catch turns into an error page.
	    StringTokenizer st = new StringTokenizer(qString, "=&");

	    // Set defaults always
		groupname = "";
		groupownername = "";
		// `ownername` and `username` are not reset here, so they keep values from an earlier
		// request when the query omits "name" or "perm".
		selection = "-1";

	    while (st.hasMoreTokens()) {
		String tok1 = st.nextToken();
		String tok2 = st.nextToken();
		// Unknown keys are ignored, and a repeated key keeps its last value.
		if (tok1.equals("name"))
		    ownername = tok2;

		if (tok1.equals("groupname"))
		    groupownername = tok2;

		if (tok1.equals("perm"))
		    username = tok2;

		if (tok1.equals("group"))
			groupname = tok2;
		
		if (tok1.equals("sel"))
			selection = tok2;
	    }

	    // "Select Name" is the menu placeholder and counts as no choice.
	    ownername = OTPUtils.DecodeCharacters(ownername).trim();
	    // Each "sel" value blanks one field: "2" blanks the owner user, "-1" the owner group, "0"
	    // the accessor user, "1" the accessor group. For example, "name=bob&group=Sales&sel=0"
	    // leaves owner "bob" and accessor group "Sales".
	    if (ownername.equals("Select Name") || selection.equals("2")) {
			ownername = "";
	    }
	    
	    groupownername = OTPUtils.DecodeCharacters(groupownername).trim();
	    if (groupownername.equals("Select Name")  || selection.equals("-1")) {
	    	 groupownername = "";
	    }
	    
	    username = OTPUtils.DecodeCharacters(username).trim();
	    if (username.equals("Select Name") || selection.equals("0"))
		username = "";
	    
	    groupname = OTPUtils.DecodeCharacters(groupname).trim();
	    if (groupname.equals("Select Name")  || selection.equals("1"))
	    	groupname = "";
	    
		// The no-argument `generateForm` applies the registration and busy checks before
		// rendering.
		reply.setStream(generateForm());

	} catch (Exception e) {

	    // Any exception above, including tokenizer errors, becomes a page showing the exception
	    // text.
	    HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName 
						+ " Error");
	    g.append(e.toString());
	    reply.setStream(g);
	}
	
	reply.setNoCache();
	return reply;
    }

    /**
     * Handles the form POST; the four menus arrive as AllowPriv, AllowPrivGroup, AssignPriv and
     * AssignPrivGroup.
     */
    public Reply handle(Request request, URLDecoder data) {
	
	Reply reply;
	reply = createDefaultReply (request, 200);
	
	ownername = data.getValue("AllowPriv");
	groupownername = data.getValue("AllowPrivGroup");
	username  = data.getValue("AssignPriv");
	groupname = data.getValue("AssignPrivGroup");
	
	// Each side needs a user or a group. If either side has neither, all four fields are cleared
	// and the form is re-rendered with a prompt, without storing anything.
	if ((ownername.equals("Select Name") && groupownername.equals("Select Name")) 
		|| (username.equals("Select Name") && groupname.equals("Select Name"))) {
	    ownername = "";
	    username = "";
	    groupname = "";
	    groupownername = "";
	    reply.setStream(generateForm("Please select a name or group to change privileges."));
	    reply.setNoCache();
	    return reply;
	}

	// Browsers omit unchecked checkboxes from a submission, so a `null` value below means the box
	// was unchecked.
	String addeventscb = data.getValue("addeventscb");
	String editeventscb = data.getValue("editeventscb");
	String signinoutcb = data.getValue("signinoutcb");
	String viewprivatecb = data.getValue("viewprivatecb");
	String beproxycb = data.getValue("beproxycb");
	String viewSchedulecb = data.getValue("viewschedulecb");
	String allowconflictscb = data.getValue("allowdoublebookcb");
	String noconflictcheckcb = data.getValue("nodoublebookcheckcb");

	// Contact permissions
	String viewcontactscb = data.getValue("viewcontactscb");
	String addcontactscb = data.getValue("addcontactscb");
	String editcontactscb = data.getValue("editcontactscb");
	String deletecontactscb = data.getValue("deletecontactscb");
	String viewprivatecontactscb = data.getValue("viewprivatecontactscb");
	String allowcontactconflictscb = data.getValue("allowdoublebookcontactscb");

	// Alarm permissions
	String addalarmscb = data.getValue("addalarmscb");
			
	String serverName  = OTPServer.GetServer().GetServerName();

	// Use the group when no user name was selected.
	OTPName ownerName;
	OTPName userName;
	
	// A chosen user overrides any group selection on the same side, and the unused field is
	// blanked so a later render shows the same choice.
	if (username.equals("Select Name")) {
		username = "";
	    userName = new OTPName(groupname, serverName);
	} else {
		groupname = "";
	    userName = new OTPName(username, serverName);
	}
	
	if (ownername.equals("Select Name")) {
		ownername = "";
	    ownerName = new OTPName(groupownername, serverName);
	} else {
		groupownername = "";
	    ownerName = new OTPName(ownername, serverName);
	}
	
	// Fresh slip, so every flag is rebuilt from this submission rather than merged with stored
	// values.
	OTPPermissionSlip sharinginfo = new OTPPermissionSlip(ownerName, userName);
	
	// The stored password is carried over only when a single user is both owner and accessor and a
	// stored slip exists.
	if (ownername.length() > 0 && ownername.equals(username)) {
	    // Keep the existing sharing secret
	    OTPPermissionSlip origSlip = OTPServer.GetServer().GetSharing(ownerName, userName);
	    if (origSlip != null) {
		sharinginfo.m_password = origSlip.m_password;
	    }
	}
	
	// Each flag is true exactly when its checkbox was submitted.
	sharinginfo.m_addevents      = (addeventscb != null);
	sharinginfo.m_editevents     = (editeventscb != null);	
	sharinginfo.m_signinout      = (signinoutcb != null);
	sharinginfo.m_viewprivate    = (viewprivatecb != null);
	sharinginfo.m_beproxy        = (beproxycb != null);
	sharinginfo.m_viewschedule   = (viewSchedulecb != null);
	// Inverted: an unchecked allow-double-book box stores `m_dontallowconflicts` as true.
	sharinginfo.m_dontallowconflicts = (allowconflictscb == null);
	sharinginfo.m_canskipconflictcheck = (noconflictcheckcb != null);

	// Contact permissions
	sharinginfo.m_viewcontacts        = (viewcontactscb != null);
	sharinginfo.m_addcontacts         = (addcontactscb != null);
	sharinginfo.m_editcontacts        = (editcontactscb != null);
	sharinginfo.m_deletecontacts      = (deletecontactscb != null);
	sharinginfo.m_viewprivatecontacts = (viewprivatecontactscb != null);
	sharinginfo.m_allowcontactconflicts = (allowcontactconflictscb != null);

	// Alarm
	sharinginfo.m_addalarms	 = (addalarmscb != null);
	// Store the new privileges
	if (OTPServer.GetServer().SetSharing(sharinginfo, false)) {
	    
	    // Re-renders with the stored name fields, so the page shows the privileges just saved.
	    reply.setStream(generateReply("Sharing privileges updated."));
	    
	} else {
	    
	    // A failed store is reported with the busy page rather than an error.
	    reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
	}
	
	reply.setNoCache();
	return reply;
    }
}
