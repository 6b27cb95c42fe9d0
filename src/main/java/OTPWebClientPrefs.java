/*
 * Serves a preferences page for the web client inside a Jigsaw server and saves what the page
 * posts back. A GET reads name, group and sel from the query string into the instance fields, and
 * generateForm then fills an HTML template read from disk. With no name or group chosen it fills
 * the template with fixed defaults and disabled checkboxes; otherwise it fills it with the chosen
 * user's or group's stored settings. A POST, handled by handle, reads the form fields, converts
 * 12-hour times, applies them to an OTPUser and submits it with ChangeUserPrefs. Both handlers are
 * synchronized because they set username, groupname and viewname, which generateForm reads later
 * on the same instance.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPWebClientPrefs extends PostableFrame {

	/**
	 * In get, "0" clears the username and "1" clears the groupname. The default "-1" clears
	 * neither.
	 */
	protected String selection;	// -1, 0, or 1 (name or group)	
	/**
	 * Written HTML-encoded into the |[selectedview]| token. get resets it to "daily", and handle
	 * takes it from the posted "view" field.
	 */
	protected String viewname;

	/**
	 * Set to the index that AttributeRegistry returns for the "name" attribute in the static block
	 * below; it holds -1 until that block runs.
	 */
	protected static int ATTR_NAME = -1;

	/**
	 * An empty string means no user is chosen. generateForm calls length() on this field and on
	 * groupname, so both must be non-null before it runs.
	 */
	protected String username;
	protected String groupname;

	static {
		/* Define attributes of this resource */
		Class cls = null;
		// Registers a string attribute called "name" for this class. If the class cannot be found
		// by name, the stack trace is printed and the JVM exits.
		Attribute attr = null;
		try {
			cls = Class.forName("OTPWebClientPrefs");
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		attr = new StringAttribute("name", null, 2);
		ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
	}

	/**
	 * Starts with no name or group selection and the daily view. username and groupname stay null
	 * until get or handle sets them.
	 */
	public OTPWebClientPrefs() 
	{
		super();
		selection = "-1";
		viewname = "daily";
	}

	/**
	 * Minute increments for the daily and weekly views. The blank form preselects "30", which is
	 * one of these options.
	 */
	protected String GetViewIncrementMenu()
	{
		String menu = "<OPTION>5\n<OPTION>10\n<OPTION>15\n<OPTION>20\n<OPTION>30\n<OPTION>60\n";
		return menu;
	}

	/**
	 * Builds 18 options: the day counts 1 to 14, then "Full Month", 45, 60 and 90. The blank form
	 * preselects "5". A user's stored value is passed as a string, so "Full Month" can be matched
	 * as well as the numbers.
	 */
	protected String GetPlannerDaysMenu()
	{
		StringBuffer menuBuffer = new StringBuffer();

		for (int i = 1; i <= 14; i++)
		{
			menuBuffer.append("<OPTION>");
			menuBuffer.append(Integer.toString(i));
			menuBuffer.append("\n");
		}

		menuBuffer.append("<OPTION>Full Month\n");
		menuBuffer.append("<OPTION>45\n");
		menuBuffer.append("<OPTION>60\n");
		menuBuffer.append("<OPTION>90\n");

		return menuBuffer.toString();
	}

	/**
	 * The four view names offered as the default view. The blank form preselects "Daily".
	 */
	protected String GetViewsMenu()
	{
		String menu = "<OPTION>Daily\n<OPTION>Monthly\n<OPTION>Planner\n<OPTION>Weekly\n";
		return menu;
	}

	/**
	 * Loads webclientprefs.html from WWW/Milum under the server root and replaces its |[...]|
	 * tokens one at a time, each ReplaceToken returning a new string. msg goes into |[errmsg]|. If
	 * reading the file throws an IOException, the exception is swallowed and the generator is
	 * returned with only its title and body tag.
	 */
	protected HtmlGenerator generateForm(String msg) 
	{
		OTPHtmlGenerator g = new OTPHtmlGenerator("Web Client Preferences");
		g.emitBODYTag (false);
		byte[] content = null;

		try {
			File  inf = new File(getServer().getRootDirectory(),"WWW/Milum/webclientprefs.html");
			String template = OTPUtils.StringFromFile(inf);
			
			// The current groupname is passed in, and the resulting menu fills the |[groupsmenu]|
			// token.
			String groupslist = OTPServer.GetServer().GetGroupsMenu(groupname, false, true);

			template = OTPUtils.ReplaceToken(template, "|[appname]|", OTPServer.GetServer().fAppName);
			template = OTPUtils.ReplaceToken(template, "|[groupsmenu]|", groupslist);
			template = OTPUtils.ReplaceToken(template, "|[namesmenu]|", OTPServer.GetServer().
					GetNamesMenu(username, true, false, false, false, true, null));
			
			// Each menu source string is built once and reused for every view section, with a
			// different preselected value each time.
			String hourmenu = OTPUtils.GetHourMenu();
			String todmenu = OTPUtils.GetTODMenu();
			String incrmenu = GetViewIncrementMenu();
			String daymenu = GetPlannerDaysMenu();
			String viewmenu = GetViewsMenu();

			// Neither a name nor a group is selected. The defaults are 8 AM to 8 PM in 30-minute
			// steps for daily and weekly, 8 AM to 5 PM over 5 days for the planner, and Daily as
			// the default view. Every checkbox token is rendered inactive.
			if (this.username.length() == 0 && this.groupname.length() == 0)
			{
				// There are tokens to fill in and checkboxes to disable
				template = OTPUtils.ReplaceToken(template, "|[selectedview]|", OTPUtils.EncodeForHTML(this.viewname));
				template = OTPUtils.SetHTMLCBInactive(template, "|[notificationscb]|");
				// No one is being edited, so the list of names shown is empty.
				template = OTPUtils.ReplaceToken(template, "|[namesshown]|", "");

				// Daily
				template = OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, "30"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailystartcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailyendcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailyattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailykeywordscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailylabelscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailycontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[dailycustomcb]|");

				// Weekly
				template = OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|", OTPUtils.GetHTMLMenu(incrmenu, "30"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklystartcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyendcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklykeywordscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklylabelscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklyweekendscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklycontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[weeklycustomcb]|");
							
				// Monthly
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlystartcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyendcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlykeywordscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlylabelscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlyampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlycontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[monthlycustomcb]|");

				// Planner
				template = OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "8"));
				template = OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "AM"));
				template = OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|", OTPUtils.GetHTMLMenu(hourmenu, "5"));
				template = OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|", OTPUtils.GetHTMLMenu(todmenu, "PM"));
				template = OTPUtils.ReplaceToken(template, "|[numdaysmenu]|", OTPUtils.GetHTMLMenu(daymenu, "5"));
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerstartcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerendcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerattendeescb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerkeywordscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerlabelscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannerampmcb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannercontactscb]|");
				template = OTPUtils.SetHTMLCBInactive(template, "|[plannercustomcb]|");

				// Default view
				template = OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|", OTPUtils.GetHTMLMenu(viewmenu, "Daily"));
			}
			else // Fill tokens with user data
			{
				// The username wins when both fields are set. For example, username "Ann" with
				// groupname "Staff" loads Ann's settings.
				String serverName = OTPServer.GetServer().GetServerName();
				String accessName = (this.username.length() == 0 ? this.groupname : this.username);

				// Handle special case for everyone group
				OTPUser user = null;
				// "Everyone" is not fetched with GetUser. A new OTPUser is built from the name and
				// the server name.
				if (accessName.equals("Everyone"))
				{
					user = (OTPUser) new OTPUser(accessName, serverName);
				}
				else
				{
					user = OTPServer.GetServer().GetUser(accessName, serverName);
				}

				// If the lookup returns null, none of the per-user tokens are filled, and only
				// |[errmsg]| is replaced below.
				if (user != null)
				{
					template = OTPUtils.ReplaceToken(template, "|[selectedview]|", OTPUtils.EncodeForHTML(this.viewname));
				
				// Notifications
					template = OTPUtils.SetHTMLCB(template, "|[notificationscb]|", user.Notify());

				// Daily
					template = OTPUtils.ReplaceToken(template, "|[dailystarthourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetViewStartHour())));
					template = OTPUtils.ReplaceToken(template, "|[dailystarttodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetViewStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[dailyendhourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetViewEndHour())));
					template = OTPUtils.ReplaceToken(template, "|[dailyendtodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetViewEndTOD()));
					template = OTPUtils.ReplaceToken(template, "|[dailytimeincrementmenu]|", 
							OTPUtils.GetHTMLMenu(incrmenu, Integer.toString(user.GetViewIncrement())));
					template = OTPUtils.SetHTMLCB(template, "|[dailyattendeescb]|", user.ShowAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[dailystartcb]|", user.ShowStartTime());
					template = OTPUtils.SetHTMLCB(template, "|[dailyendcb]|", user.ShowEndTime());
					template = OTPUtils.SetHTMLCB(template, "|[dailylabelscb]|", user.ShowLabel());
					template = OTPUtils.SetHTMLCB(template, "|[dailykeywordscb]|", user.ShowKeyword());
					template = OTPUtils.SetHTMLCB(template, "|[dailyampmcb]|", user.ShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[dailycontactscb]|", user.ShowContacts());
					template = OTPUtils.SetHTMLCB(template, "|[dailycustomcb]|", user.ShowCustomFields());
				
				// Weekly
					template = OTPUtils.ReplaceToken(template, "|[weeklystarthourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetWeekViewStartHour())));
					template = OTPUtils.ReplaceToken(template, "|[weeklystarttodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetWeekViewStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[weeklyendhourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetWeekViewEndHour())));
					template = OTPUtils.ReplaceToken(template, "|[weeklyendtodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetWeekViewEndTOD()));
					template = OTPUtils.ReplaceToken(template, "|[weeklytimeincrementmenu]|", 
							OTPUtils.GetHTMLMenu(incrmenu, Integer.toString(user.GetWeekViewIncrement())));
					template = OTPUtils.SetHTMLCB(template, "|[weeklyweekendscb]|", user.ShowWeekends());
					template = OTPUtils.SetHTMLCB(template, "|[weeklyattendeescb]|", user.WeekShowAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[weeklystartcb]|", user.WeekShowStartTime());
					template = OTPUtils.SetHTMLCB(template, "|[weeklyendcb]|", user.WeekShowEndTime());
					template = OTPUtils.SetHTMLCB(template, "|[weeklylabelscb]|", user.WeekShowLabel());
					template = OTPUtils.SetHTMLCB(template, "|[weeklykeywordscb]|", user.WeekShowKeyword());
					template = OTPUtils.SetHTMLCB(template, "|[weeklyampmcb]|", user.WeekShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[weeklycontactscb]|", user.WeekShowContacts());
					template = OTPUtils.SetHTMLCB(template, "|[weeklycustomcb]|", user.WeekShowCustomFields());
				
				// Monthly
					template = OTPUtils.SetHTMLCB(template, "|[monthlyattendeescb]|", user.MonthShowAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[monthlystartcb]|", user.MonthShowStartTime());
					template = OTPUtils.SetHTMLCB(template, "|[monthlyendcb]|", user.MonthShowEndTime());
					template = OTPUtils.SetHTMLCB(template, "|[monthlylabelscb]|", user.MonthShowLabel());
					template = OTPUtils.SetHTMLCB(template, "|[monthlykeywordscb]|", user.MonthShowKeyword());
					template = OTPUtils.SetHTMLCB(template, "|[monthlyampmcb]|", user.MonthShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[monthlycontactscb]|", user.MonthShowContacts());
					template = OTPUtils.SetHTMLCB(template, "|[monthlycustomcb]|", user.MonthShowCustomFields());
				
				// Planner
					template = OTPUtils.ReplaceToken(template, "|[plannerstarthourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetPlannerStartHour())));
					template = OTPUtils.ReplaceToken(template, "|[plannerstarttodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetPlannerStartTOD()));
					template = OTPUtils.ReplaceToken(template, "|[plannerendhourmenu]|", 
							OTPUtils.GetHTMLMenu(hourmenu, Integer.toString(user.GetPlannerEndHour())));
					template = OTPUtils.ReplaceToken(template, "|[plannerendtodmenu]|", 
							OTPUtils.GetHTMLMenu(todmenu, user.GetPlannerEndTOD()));
					// GetPlannerDays already returns a string, so it is passed straight to the
					// menu without conversion.
					template = OTPUtils.ReplaceToken(template, "|[numdaysmenu]|", 
							OTPUtils.GetHTMLMenu(daymenu, user.GetPlannerDays()));
					template = OTPUtils.SetHTMLCB(template, "|[plannerattendeescb]|", user.PlannerShowAttendees());
					template = OTPUtils.SetHTMLCB(template, "|[plannerstartcb]|", user.PlannerShowStartTime());
					template = OTPUtils.SetHTMLCB(template, "|[plannerendcb]|", user.PlannerShowEndTime());
					template = OTPUtils.SetHTMLCB(template, "|[plannerlabelscb]|", user.PlannerShowLabel());
					template = OTPUtils.SetHTMLCB(template, "|[plannerkeywordscb]|", user.PlannerShowKeyword());
					template = OTPUtils.SetHTMLCB(template, "|[plannerampmcb]|", user.PlannerShowAMPM());
					template = OTPUtils.SetHTMLCB(template, "|[plannercontactscb]|", user.PlannerShowContacts());
					template = OTPUtils.SetHTMLCB(template, "|[plannercustomcb]|", user.PlannerShowCustomFields());
				
				// Default view
					template = OTPUtils.ReplaceToken(template, "|[defaultviewmenu]|", 
							OTPUtils.GetHTMLMenu(viewmenu, user.GetDefaultView()));

				// Names shown in view
					Vector viewlist = user.GetNamesInView();
					template = OTPUtils.ReplaceToken(template, "|[namesavailable]|", 
							OTPServer.GetServer().GetViewableNamesMenu(accessName, viewlist));

					StringBuffer viewedMenu = new StringBuffer();

					Enumeration ne = viewlist.elements();
					while (ne.hasMoreElements())
					{
						String viewedUser = (String) ne.nextElement();

						// The "Everyone" entry is left out of the shown list. Every other name is
						// HTML-encoded inside its own OPTION element.
						if (!viewedUser.equals("Everyone"))
						{
							viewedMenu.append("\n<OPTION>"); viewedMenu.append(OTPUtils.EncodeForHTML(viewedUser)); viewedMenu.append("</OPTION>");
						}
					}
					template = OTPUtils.ReplaceToken(template, "|[namesshown]|", viewedMenu.toString());
				}
			}

			template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
			g.append(template);
		} catch (IOException e) {
		} 
		return g;
	}

	/**
	 * Checks in a fixed order. An unregistered server gets the registration page, an inactive web
	 * client gets the unauthorized page, and a busy server gets the busy page. Only if all three
	 * pass is the template rendered, with a blank message. Declared final, so subclasses cannot
	 * change this gating.
	 */
	protected final HtmlGenerator generateForm() {
		if(OTPServer.GetServer().ServerRegistered() == true)
		{
			if(OTPServer.GetServer().WebClientActive() == true)
			{
				if(OTPServer.GetServer().IsBusy() == true)
				{
					return OTPUtils.GenerateBusyReply(getServer(), false);
				}
				return generateForm(" ");
			}
			else // webclient not activated
			{
				return OTPUtils.GetUnathorizedPage(getServer(),"Web Client",
					"You do not have a registered copy of "+OTPServer.GetServer().fAppName+" Web Client.");
			}
		}
		else // server not activated
		{
			return OTPUtils.GetRegistrationPage(getServer(), true);
		}
	}

	/**
	 * Any message is shown through the same template, in place of the |[errmsg]| token.
	 */
	protected HtmlGenerator generateReply(String msg)
	{
		return generateForm(msg);
	}

	protected final HtmlGenerator generateReply() {
		return generateReply(" ");
	}

	/**
	 * Handles GET. It parses the query into the fields, normalizes them, and renders either the
	 * preferences form or one of the gate pages. Every reply is marked no-cache.
	 */
	public synchronized Reply get(Request request)
	{
		Reply   reply = createDefaultReply(request, 200);
		String qString = null;
		
		try 
		{
			qString = request.getQueryString();
			// The query is split on both '=' and '&' and read back in key/value pairs.
			// StringTokenizer skips empty tokens, so with an odd token count the second nextToken
			// throws NoSuchElementException, and the catch below turns it into an error page.
			java.util.StringTokenizer st = new java.util.StringTokenizer(qString == null ? "" : qString, "=&");
			// groupname, selection and viewname are reset on every request before the query is
			// read.
			this.groupname = "";
			this.selection = "-1";
			this.viewname = "daily";

			while (st.hasMoreTokens())
			{
				String tok1 = st.nextToken();
				String tok2 = st.nextToken();
				if (tok1.equals("name"))
					this.username = tok2;
				if (tok1.equals("group"))
					this.groupname = tok2;
				if (tok1.equals("sel"))
					this.selection = tok2;
			}

			// A null username becomes "". Otherwise the value is decoded with DecodeCharacters and
			// trimmed.
			this.username = (this.username == null) ? "" : OTPUtils.DecodeCharacters(this.username).trim();

			// "Select Name" is the menu placeholder, and sel=0 explicitly discards the name. For
			// example, ?name=Ann&group=Staff&sel=0 leaves only "Staff", so the group's settings
			// are shown.
			if (this.username.equals("Select Name") || this.selection.equals("0"))
				this.username = "";

			this.groupname = OTPUtils.DecodeCharacters(this.groupname).trim();

			// sel=1 discards the group in the same way, so the named user's settings are shown.
			if (this.groupname.equals("Select Name") || this.selection.equals("1"))
				this.groupname = "";
	
			// This runs after the fields are normalized, because generateForm reads them.
			reply.setStream(generateForm()); // will send webclientprefs.html if registered otherwise busy/registration page
		}
		catch (Exception e) 
		{
			// Any exception from parsing or rendering becomes a page that contains only the
			// exception's toString text.
			HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName+" Error");
			g.append(e.toString());
			reply.setStream(g);
		}
		reply.setNoCache();
		return reply;
	}

	/**
	 * Handles the POST from the preferences form. It applies every posted setting to one OTPUser
	 * and saves it with ChangeUserPrefs, then replies with the form, a message, or the busy page.
	 */
	public synchronized Reply handle(Request request, URLDecoder data)
	{
		Reply reply = createDefaultReply(request, 200);

		this.username = data.getValue("AssignPrefs");
		this.groupname = data.getValue("AssignPrefsGroup");
		this.viewname = data.getValue("view");

		// Both menus are left on the placeholder, so the blank default form is shown again and
		// nothing is saved.
		if (this.username.equals("Select Name") && this.groupname.equals("Select Name"))
		{
			this.username = "";
			this.groupname = "";
			reply.setStream(generateForm());
		}
		else
		{
			// Get the controls that are connected directly to the user
			String notificationscb = data.getValue("notificationscb");
			// Daily
			String showattendeescb = data.getValue("dailyattendeescb");
			String showstarttimecb = data.getValue("dailystartcb");
			String showendtimecb = data.getValue("dailyendcb");
			String showlabelscb = data.getValue("dailylabelscb");
			String showkeywordscb = data.getValue("dailykeywordscb");
			String showampmcb = data.getValue("dailyampmcb");
			String showcontactscb = data.getValue("dailycontactscb");
			String showcustomfieldscb = data.getValue("dailycustomcb");

			// Weekly
			String showweekendscb = data.getValue("weeklyweekendscb");
			String weekshowattendeescb = data.getValue("weeklyattendeescb");
			String weekshowstarttimecb = data.getValue("weeklystartcb");
			String weekshowendtimecb = data.getValue("weeklyendcb");
			String weekshowlabelscb = data.getValue("weeklylabelscb");
			String weekshowkeywordscb = data.getValue("weeklykeywordscb");
			String weekshowampmcb = data.getValue("weeklyampmcb");
			String weekshowcontactscb = data.getValue("weeklycontactscb");
			String weekshowcustomfieldscb = data.getValue("weeklycustomcb");

			// Monthly
			String monthshowattendeescb = data.getValue("monthlyattendeescb");
			String monthshowstarttimecb = data.getValue("monthlystartcb");
			String monthshowendtimecb = data.getValue("monthlyendcb");
			String monthshowlabelscb = data.getValue("monthlylabelscb");
			String monthshowkeywordscb = data.getValue("monthlykeywordscb");
			String monthshowampmcb = data.getValue("monthlyampmcb");
			String monthshowcontactscb = data.getValue("monthlycontactscb");
			String monthshowcustomfieldscb = data.getValue("monthlycustomcb");

			// Planner
			String plannershowattendeescb = data.getValue("plannerattendeescb");
			String plannershowstarttimecb = data.getValue("plannerstartcb");
			String plannershowendtimecb = data.getValue("plannerendcb");
			String plannershowlabelscb = data.getValue("plannerlabelscb");
			String plannershowkeywordscb = data.getValue("plannerkeywordscb");
			String plannershowampmcb = data.getValue("plannerampmcb");
			String plannershowcontactscb = data.getValue("plannercontactscb");
			String plannershowcustomfieldscb = data.getValue("plannercustomcb");

			String serverName = OTPServer.GetServer().GetServerName();
			OTPUser changedUser;

			// With no user picked, the group is looked up. Otherwise the user takes priority and
			// groupname is cleared. "Everyone" is built directly only on the user path.
			if (this.username.equals("Select Name"))
			{
				changedUser = OTPServer.GetServer().GetUser(this.groupname, serverName);
				this.username = "";
			}
			else
			{
				if (this.username.equals("Everyone"))
				{
					changedUser = (OTPUser) new OTPUser(this.username, serverName);
				}
				else
				{
					changedUser = OTPServer.GetServer().GetUser(this.username, serverName);
				}
				this.groupname = "";
			}
			if (changedUser != null)
			{
				// Get the data from the controls tied to the user
				changedUser.SetNotifications(null != notificationscb);
				// Daily
				String temp = data.getValue("dailystarthour");
				// Converts a 12-hour hour and AM/PM pair to a 24-hour value. 8 PM becomes 20 and
				// 12 AM becomes 0, while 12 PM stays 12. Integer.parseInt throws on a missing or
				// non-numeric hour, and this method does not catch it.
				int hour = Integer.parseInt(temp);
				temp = data.getValue("dailystarttod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				// Daily and weekly times are stored as minutes after midnight. For example, 8 AM
				// gives 480 and 8 PM gives 1200.
				int starttime = hour *60;

				temp = data.getValue("dailyendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("dailyendtod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				int endtime = hour *60;

				int increment = Integer.parseInt(data.getValue("dailyincrement"));

				changedUser.SetViewPrefs(starttime, endtime, increment, null != showstarttimecb, 
										 	 null != showendtimecb, null != showattendeescb, null != showlabelscb,
										 	 null != showkeywordscb, null != showampmcb, null != showcontactscb,
										 	 null != showcustomfieldscb);

				// Weekly
				temp = data.getValue("weeklystarthour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("weeklystarttod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				starttime = hour *60;

				temp = data.getValue("weeklyendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("weeklyendtod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				endtime = hour *60;

				increment = Integer.parseInt(data.getValue("weeklyincrement"));

				// This call takes the weekends checkbox before the other weekly checkboxes, in a
				// different position from the daily call.
				changedUser.SetWeekViewPrefs(starttime, endtime, increment, null != showweekendscb, null != weekshowstarttimecb,
										 	 null != weekshowendtimecb, null != weekshowattendeescb, null != weekshowlabelscb,
										 	 null != weekshowkeywordscb, null != weekshowampmcb, null != weekshowcontactscb,
										 	 null != weekshowcustomfieldscb);

				// Monthly
				changedUser.SetMonthViewPrefs(null != monthshowstarttimecb, null != monthshowendtimecb, null != monthshowattendeescb,
											  null != monthshowlabelscb, null != monthshowkeywordscb, null != monthshowampmcb,
											  null != monthshowcontactscb, null != monthshowcustomfieldscb);

				// Planner
				temp = data.getValue("plannerstarthour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("plannerstarttod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				// Planner times are stored as the plain 24-hour hour, not in minutes. For example,
				// 5 PM gives 17.
				starttime = hour;

				temp = data.getValue("plannerendhour");
				hour = Integer.parseInt(temp);
				temp = data.getValue("plannerendtod");
				if (temp.equals("PM") && hour < 12)
				{
					hour += 12;
				}
				else if (temp.equals("AM") && hour == 12)
				{
					hour = 0;
				}
				endtime = hour;

				// The days value stays a string so that "Full Month" can be passed through
				// unchanged.
				String days = data.getValue("numdays");

				changedUser.SetPlannerPrefs(starttime, endtime, days, null != plannershowstarttimecb, null != plannershowendtimecb,
											null != plannershowattendeescb, null != plannershowlabelscb, null != plannershowkeywordscb,
										 	null != plannershowampmcb, null != plannershowcontactscb, null != plannershowcustomfieldscb);

				String view = data.getValue("defaultview");
				changedUser.SetDefaultView(view);

				// Take care of list of users that can be viewed

				String users = data.getValue("chosennames");

				Vector userList = new Vector();
				// The chosen names arrive as one ';'-separated string. Empty tokens are skipped,
				// and only names that the one-argument GetUser finds are kept. For example,
				// "Ann;Bob;;Zed" keeps Ann and Bob if Zed is unknown.
				java.util.StringTokenizer tokenString = new java.util.StringTokenizer(users, ";", false);

				while (tokenString.hasMoreTokens())
				{
					String username = tokenString.nextToken();
					OTPUser user = OTPServer.GetServer().GetUser(username);
					if (user != null)
					{
						userList.add(username);
					}
				}
				// "Everyone" and groups may be saved with an empty list. An individual user must
				// keep at least one name; otherwise the form is shown again and the method returns
				// before ChangeUserPrefs, so none of the changes made above are saved.
				if (this.username.equals("Everyone") || changedUser.IsGroup() == true)
				{
					changedUser.SetNamesInView(userList);
				}
				else if (userList.size() > 0)
				{
					changedUser.SetNamesInView(userList);
				}
	  			else
				{
					reply.setStream(generateForm("You must select at least one name to view"));
					reply.setNoCache();
					return reply;
				}
			
				// A true result shows the success message. A false result sends the busy page
				// instead.
				if (OTPServer.GetServer().ChangeUserPrefs(changedUser))
				{
					reply.setStream(generateReply("User preferences updated.  Users must log out and log back in to see changes."));
				}
				else
					reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
			}
			else
				reply.setStream(generateReply("User not found in database, user preferences not updated."));
		}
		// Every path that reaches this point marks the reply as no-cache. The early return above
		// sets it on its own.
		reply.setNoCache();
		return reply;
	}

}
