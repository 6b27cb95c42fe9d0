/*
 * Serves a form for bulk-deleting contacts and carries out the deletion when it is submitted. A
 * GET goes through get to the gated generateForm(), which checks registration, the contacts
 * licence and the busy flag before it fills the deletecontacts.html template with owner and
 * category menus. A POST goes to handle, which parses optional MM/dd/yy dates into startDate and
 * endDate and reads the owner and category fields. It logs the request and asks the shared
 * OTPServer to delete the matching contacts. A negative count from the server produces the busy
 * page instead of the result page.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPDeleteContacts extends PostableFrame {

  /**
   * Holds the index that AttributeRegistry returns when the static block registers the "name"
   * attribute, and stays -1 until that happens.
   */
  protected static int ATTR_NAME = -1;

  protected String username;

  static {
    Class cls = null;
    Attribute attr = null;
    try {
      // The unqualified name only resolves while the class is in the default package; if the
      // lookup fails, the JVM exits, because the attribute cannot be registered without the class
      // object.
      cls = Class.forName("OTPDeleteContacts");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(1);
    }
    attr = new StringAttribute("name", null, 2);
    ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
  }

  /**
   * Both dates are null when no date filter applies; handle sets them just before they are passed
   * to DeleteContacts.
   */
  Date startDate;
  Date endDate;   
  String owner;
  String category;
  
  protected HtmlGenerator generateForm(String msg) {
    OTPHtmlGenerator generator = new OTPHtmlGenerator("Delete Contacts");
    generator.emitBODYTag(false);

    byte content[] = null;

    try {
      // The template is resolved against the server root; an IOException is swallowed, so the page
      // then holds only the body tag.
      File templateFile = new File(getServer().getRootDirectory(), "WWW/Milum/deletecontacts.html");
      String s = OTPUtils.StringFromFile(templateFile);
      s = OTPUtils.ReplaceToken(s, "|[namesmenu]|", OTPServer.GetServer().GetExportMenu());
      s = OTPUtils.ReplaceToken(s, "|[categoriesmenu]|", OTPServer.GetServer().GetCategoryMenu(false));
      // The date inputs are blanked every time, so a form shown again after a date error does not
      // keep what the user typed.
      s = OTPUtils.ReplaceToken(s, "|[startdate]|", "");
      s = OTPUtils.ReplaceToken(s, "|[enddate]|", "");
      s = OTPUtils.ReplaceToken(s, "|[updatemsg]|", msg);
      s = OTPUtils.ReplaceToken(s, "|[appname]|", OTPServer.GetServer().fAppName);
      generator.append(s);
    } catch (IOException ex) {;}
    
    return generator;
  }
  
  /**
   * Checks run in order: unregistered server gives the registration page, contacts not active
   * gives the unauthorized page, a busy server gives the busy page, and only then is the empty
   * form built.
   */
  final protected HtmlGenerator generateForm() {
    if (OTPServer.GetServer().ServerRegistered()) {
      if (OTPServer.GetServer().ContactsActive()) {
        if (OTPServer.GetServer().IsBusy())
          return OTPUtils.GenerateBusyReply(getServer(), false);
        return generateForm("");
      }
      else
        return OTPUtils.GetUnathorizedPage(getServer(), OTPServer.GetServer().fAppName + " Contacts", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Contacts.");
      
    }
    else
      return OTPUtils.GetRegistrationPage(getServer(), true);
  }

  /**
   * msg is not used here; the result template is always filled with the item name "contacts".
   */
  protected HtmlGenerator generateReply(String msg) {
    OTPHtmlGenerator generator = new OTPHtmlGenerator("Delete Results");
    generator.emitBODYTag(false);

    byte content[] = null;

    try {
      File templateFile = new File(getServer().getRootDirectory(), "WWW/Milum/deleteresult.html");
      String s = OTPUtils.StringFromFile(templateFile);
      s = OTPUtils.ReplaceToken(s, "|[itemname]|", "contacts");
      s = OTPUtils.ReplaceToken(s, "|[appname]|", OTPServer.GetServer().fAppName);
      generator.append(s);
    } catch (IOException ex) {;}
    
    return generator;
  }

  final protected HtmlGenerator generateReply() {
    return generateReply(null);
  }

  /*
  ** Methods from the parent class
  */
  public Reply get(Request request) {
    Reply reply = createDefaultReply(request, 200);
    try {
      reply.setStream(generateForm());
    } catch (Exception ex) {
      // Any failure while building the form becomes an error page carrying the exception text,
      // still sent with status 200.
      HtmlGenerator generator = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      generator.append(ex.toString());
      reply.setStream(generator);
    }
    // No-cache makes the browser fetch the menus again rather than reuse a stale form.
    reply.setNoCache();
    return reply;
  }

  public Reply handle(Request request, URLDecoder decoder) {
    Reply reply = createDefaultReply(request, 200);
    
    String start = decoder.getValue("fromDate");
    String end = decoder.getValue("toDate");
    // Dates must be month/day/two-digit year with slashes; input in other shapes throws
    // ParseException.
    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy");

    // Date filtering turns on only when a start date is given; an end date without a start is
    // ignored and both bounds become null.
    if (start.length() > 0) {
      try {
        startDate = df.parse(start);
        
        if (end.length() > 0) {
          endDate = df.parse(end);
          Calendar cal = Calendar.getInstance();
          cal.setTime(endDate);
          // The entered end date is moved forward one calendar day, so a range ending on day D
          // reaches the start of D+1 and the whole last day is covered.
          cal.add(Calendar.DATE,1);
          endDate = cal.getTime();
        }
        else {
          // With no end date, the upper bound is now plus one day, which takes in everything up to
          // the current moment.
          Calendar cal = Calendar.getInstance();
          cal.add(Calendar.DATE,1);
          endDate = cal.getTime();
        }
        
      } catch (ParseException e) {
        // A bad date returns the form with the message and skips the deletion and the log entry.
        reply.setStream(generateForm("Error in date format"));
        return reply;
      }
    }
    else {
      startDate = null;
      endDate = null;
    }

    owner = decoder.getValue("owners");
    category = decoder.getValue("categories");
    
    StringBuffer logString = new StringBuffer();
    // Owner "A" and category "B" give "Deleting A's contacts in B category"; owner "All" and
    // category "All" give "Deleting All contacts in All categories".
    logString.append("Deleting " + owner + (owner.equals("All") ? "" : "'s") + " contacts in " + category + (category.equals("All") ? " categories" : " category"));
    if (startDate != null)
      logString.append(" from " + startDate + " to " + endDate);
    OTPUtils.Log(logString.toString());
     
    // The server applies all four filters; a negative return is treated as the server being busy.
    int numDeleted = OTPServer.GetServer().DeleteContacts(startDate, endDate, owner, category);

    if (numDeleted >= 0)
      reply.setStream(generateReply());
    else
      reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
    reply.setNoCache();
    return reply;
  }
}
