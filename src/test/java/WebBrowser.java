import static org.junit.Assert.*;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser for the web client tests: fetches pages, sends their forms as they stand and follows their links. */
public class WebBrowser
{
	static OTPServer server;
	/**
	 * The day format used for links, forms and parsing, e.g. "Jan 05, 2027".
	 */
	static final SimpleDateFormat DAY = new SimpleDateFormat("MMM dd, yyyy");

	/** A trial server with the group Sales (alice, bob), carol, erin, frank and gina, and dave without a password, added on the admin pages. */
	static OTPServer startWithNames() throws Exception
	{
		OTPServer s = ServerFixture.start();
		// Waits for the server to be idle, without a limit, before the trial is entered.
		while (s.IsBusy())
			Thread.sleep(100);
		ServerFixture.startTrial();
		ServerFixture.post("/Milum/OTPAddGroup", "username=Sales&notes=");
		// dave gets an empty password. The others get "pw-" plus their name, which login() relies
		// on.
		for (String n : new String[] { "alice", "bob", "carol", "erin", "frank", "gina", "dave" })
			ServerFixture.post("/Milum/OTPAddName", "username=" + n + "&nametype=Person&email=" + n + "%40example.org&notes=&group="
				+ (n.equals("alice") || n.equals("bob") ? "Sales" : "None") + "&password=" + (n.equals("dave") ? "" : "pw-" + n));
		assertTrue(s.GetUser("bob").InGroup());
		return s;
	}

	/** GET (form null) or form POST without credentials; the reply must be 200. */
	static String web(String path, String form) throws Exception
	{
		String r = ServerFixture.request(path, form, null);
		// Cuts the four characters "200\n" so that callers get the body alone.
		assertTrue(r, r.startsWith("200\n"));
		return r.substring(4);
	}

	static String enc(String s) throws Exception
	{
		return URLEncoder.encode(s, "ISO-8859-1");
	}

	static String unescape(String s)
	{
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/** An attribute of a tag's text, "on" for a bare one, null when absent. */
	static String attr(String tag, String name)
	{
		// The name must follow whitespace and be followed by whitespace, '>', '/' or the end, so
		// "name" does not match inside "username". Only double-quoted values are read.
		Matcher m = Pattern.compile("\\s" + name + "(?:=\"([^\"]*)\")?(?=[\\s>/]|$)").matcher(tag);
		return !m.find() ? null : m.group(1) == null ? "on" : unescape(m.group(1));
	}

	/** The first link (href or frame src) holding the given text. */
	static String link(String page, String part)
	{
		// Links are compared unescaped, so "&amp;" in the page matches "&" in part.
		Matcher m = Pattern.compile("(?:href|src)=\"([^\"]*)\"").matcher(page);
		while (m.find())
			if (unescape(m.group(1)).contains(part))
				return unescape(m.group(1));
		throw new AssertionError("no link with " + part + " in " + page);
	}

	/** The view's link to the next (&gt;&gt;) or previous (&lt;&lt;) period. */
	static String move(String page, String arrow)
	{
		// arrow is written as it stands in the page, "&gt;&gt;" or "&lt;&lt;".
		Matcher m = Pattern.compile("href=\"([^\"]*)\">" + arrow + "</a>").matcher(page);
		assertTrue(page, m.find());
		return unescape(m.group(1));
	}

	/** Sends the page's form as a browser would, after the changes (name, value; a null value leaves the field out). */
	static String submit(String page, String... changes) throws Exception
	{
		// Fields keep page order. A later field with the same name replaces the value but keeps
		// the first position.
		Map<String, String> f = new LinkedHashMap<String, String>();
		// DOTALL lets select and textarea contents span lines. Fields are taken from the whole
		// page, but only the first form's action and method are used.
		Matcher m = Pattern.compile("<input([^>]*)>|<select([^>]*)>(.*?)</select>|<textarea([^>]*)>(.*?)</textarea>", Pattern.DOTALL).matcher(page);
		while (m.find())
		{
			if (m.group(1) != null)
			{
				String type = attr(m.group(1), "type"), value = attr(m.group(1), "value");
				// Unchecked boxes and radios are left out, as a browser does. A checked one
				// without a value sends "on".
				boolean box = "checkbox".equals(type) || "radio".equals(type);
				if (attr(m.group(1), "name") != null && !"submit".equals(type) && (!box || attr(m.group(1), "checked") != null))
					f.put(attr(m.group(1), "name"), value == null ? (box ? "on" : "") : value);
			}
			else if (m.group(2) != null)
			{
				Matcher o = Pattern.compile("<option([^>]*)>([^<]*)").matcher(m.group(3));
				String value = null;
				// The first option is the default and a later selected one overrides it. An
				// option's value is used, or its text when it has none.
				while (o.find())
					if (value == null || attr(o.group(1), "selected") != null)
						value = attr(o.group(1), "value") != null ? attr(o.group(1), "value") : unescape(o.group(2));
				f.put(attr(m.group(2), "name"), value);
			}
			else
				f.put(attr(m.group(4), "name"), unescape(m.group(5)));
		}
		// Changes may add fields the page lacks. A null value keeps the field out of the body.
		for (int i = 0; i < changes.length; i += 2)
			f.put(changes[i], changes[i + 1]);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet())
			if (e.getValue() != null)
				body.append(body.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(enc(e.getValue()));
		Matcher form = Pattern.compile("<form([^>]*)>").matcher(page);
		assertTrue(page, form.find());
		String action = attr(form.group(1), "action");
		// Only a method of exactly "get" puts the fields in the query string. Anything else is a
		// POST to the action.
		return "get".equals(attr(form.group(1), "method")) ? web(action + "?" + body, null) : web(action, body.toString());
	}

	/** The value of the option shown as display in the select named name. */
	static String option(String page, String name, String display)
	{
		// display goes into the pattern unquoted, and the select must read exactly <select
		// name="...">.
		Matcher m = Pattern.compile("<select name=\"" + name + "\">.*?<option value=\"([^\"]*)\"[^>]*>" + display + "<", Pattern.DOTALL).matcher(page);
		assertTrue(m.find());
		return m.group(1);
	}

	/** Logs in on the login page; returns the session the page hands on to the schedule. */
	static String login(String name) throws Exception
	{
		// The password must be the "pw-" plus name that startWithNames set.
		String page = submit(web("/otweb/OTPClientLogin", null), "login", name, "password", "pw-" + name, "uid", "uid-" + name);
		// The session the page passes on is 13 digits.
		Matcher m = Pattern.compile("OTPClientSchedule\\?session=(\\d{13})").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	static String day(int days)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return DAY.format(c.getTime());
	}

	static String view(String frame, String s, String date) throws Exception
	{
		return web("/otweb/" + frame + "?session=" + s + "&width=800&height=600&numdays=same&date=" + enc(date), null);
	}

	/** Opens the new-event dialog from the day view's slot for user at time, and saves it after the changes. */
	static String newEvent(String s, String date, String time, String user, String... changes) throws Exception
	{
		// The slot is found by its query, with spaces in the time as '+': "10:00 AM" gives
		// "time=10:00+AM&increment=30&user=alice".
		String dialog = web(link(view("OTPClientDay", s, date), "time=" + time.replace(' ', '+') + "&increment=30&user=" + user), null);
		assertTrue(dialog, dialog.contains("New Event"));
		return submit(dialog, changes);
	}

	static Vector<OTPEvent> events(String date, String names) throws Exception
	{
		Date d = DAY.parse(date);
		// Events from midnight of date to 86400000 ms later.
		return server.GetEvents(d, new Date(d.getTime() + 86400000L), names, false);
	}

	static OTPEvent event(String date, String names, String name) throws Exception
	{
		for (OTPEvent e : events(date, names))
			if (e.GetEventName().equals(name))
				return e;
		return null;
	}

	/** What the view's script opens: the value it sets in var name. */
	static String script(String page, String name)
	{
		// The name must follow a space or comma, so a shorter name does not match the end of a
		// longer one.
		Matcher m = Pattern.compile("[ ,]" + name + "='([^']*)'").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** The first tag opening with start that holds part. */
	static String tag(String page, String start, String part)
	{
		// start is a pattern, while part is matched literally.
		Matcher m = Pattern.compile(start + "[^>]*" + Pattern.quote(part) + "[^>]*>").matcher(page);
		assertTrue(page, m.find());
		return m.group();
	}

	/** Drops the view's event (a text of its link) on a cell (a text of its td) as the view's script does; returns the reply. */
	static String drop(String page, String event, String cell) throws Exception
	{
		String e = tag(page, "<a ", event), c = tag(page, "<td ", cell), u = attr(c, "data-user");
		String[] start = attr(e, "data-start").split("T");
		SimpleDateFormat time = new SimpleDateFormat("hh:mm a");
		// Rounding the day count absorbs a 23- or 25-hour day: Mar 07 to Mar 09 gives 2.
		long days = Math.round((DAY.parse(attr(c, "data-date")).getTime() - DAY.parse(start[0]).getTime()) / 86400000.0);
		// Minutes from the event's start to the cell's time, e.g. 02:00 PM to 03:00 PM gives 60. A
		// cell without a time, such as a planner day, gives 0.
		long minutes = attr(c, "data-time") == null ? 0 : (time.parse(attr(c, "data-time")).getTime() - time.parse(start[1]).getTime()) / 60000;
		// An event with data-rep above 0 goes through the question about which occurrences to
		// change. Otherwise the change goes to all at once. A cell without a user keeps the
		// event's own user.
		return web("/otweb/" + (Integer.parseInt(attr(e, "data-rep")) > 0 ? "OTPClientAskRecurring?" : "OTPClientChangeEvent?recurcode=all&")
			+ "session=" + script(page, "S") + "&id=" + enc(attr(e, "data-id")) + "&date=" + enc(start[0]) + "&startoffset=" + minutes
			+ "&lengthoffset=0&dayoffset=" + days + "&olduser=" + enc(attr(e, "data-user")) + "&newuser=" + enc(u == null || u.isEmpty() ? attr(e, "data-user") : u), null);
	}

	/**
	 * Every field is sent in this order, blank unless given.
	 */
	static final String[] CONTACT_FIELDS = ("prefix firstname middleinitial lastname company title business home mobile fax email web "
		+ "address address2 city state country zip addressalt address2alt cityalt statealt countryalt zipalt status notes number info date "
		+ "custom1 custom2 custom3 custom4 custom5 custom6 custom7 custom8 custom9 custom10").split(" ");

	/** Saves a contact as the contact page's script does, with every field (blank unless given); returns the reply. */
	static String saveContact(String s, String id, String... fields) throws Exception
	{
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String n : CONTACT_FIELDS)
			f.put(n, "");
		f.put("category", "None");
		for (int i = 0; i < fields.length; i += 2)
			f.put(fields[i], fields[i + 1]);
		// The contact is always sent with private=false.
		StringBuilder body = new StringBuilder("session=" + s + "&id=" + enc(id) + "&private=false");
		for (Map.Entry<String, String> e : f.entrySet())
			body.append('&').append(e.getKey()).append('=').append(enc(e.getValue()));
		return web("/otweb/OTPClientSaveContact", body.toString());
	}

	static String contactId(String reply)
	{
		Matcher m = Pattern.compile("<uniqueid>([^<]+)</uniqueid>").matcher(reply);
		assertTrue(reply, m.find());
		return m.group(1);
	}
}
