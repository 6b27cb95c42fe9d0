/*
 * Serves a web page for deleting events in a date range. A GET returns a form built from a
 * template, filled with a names menu and default start and end dates; a POST reads the chosen
 * dates and attendees and asks the server to delete matching events. The form is built only when
 * the server is registered and not busy; otherwise a registration or busy page is sent. After the
 * delete, a negative count from the server yields the busy page, and any other count yields the
 * result page.
 */
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPDelete extends PostableFrame
{
  protected String username;
  Date startDate;
  Date endDate;
  String attendees;
  /**
   * Holds the index returned when the "name" string attribute is registered for this class in the
   * static block below; it stays -1 until then.
   */
  static protected int ATTR_NAME = -1;

  static {
    Class c = null;
    Object obj = null;

    // Registration needs the Class object, so if the class cannot be loaded by name the stack
    // trace is printed and the process exits.
    try {
      c = Class.forName("OTPDelete");
    } catch ( Exception e ) {
      e.printStackTrace();
      System.exit(1);
    }
    ATTR_NAME = AttributeRegistry.registerAttribute(c,
        new StringAttribute("name", null, 2));
  }

  protected HtmlGenerator generateForm(String msg)
  {
    OTPHtmlGenerator hgen = new OTPHtmlGenerator("Delete Data");
    hgen.emitBODYTag(false);
    
    try {
      File formFile = new File( getServer().getRootDirectory(), "WWW/Milum/delete.html" );
      String formText = OTPUtils.StringFromFile( formFile );
      formText = OTPUtils.ReplaceToken( formText, "|[namesmenu]|", OTPServer.GetServer().GetExportMenu() );
      
      // Setup Date Default
      Date      dtBefore        = new Date(90,0,1);
      Date      dtDefault       = new Date();
      // dtAfter is the same object as dtDefault, not a copy, so the next setDate moves both to the
      // same time tomorrow.
      Date      dtAfter         = dtDefault;
      Calendar  calDefault      = Calendar.getInstance();
      Calendar  calAfter        = Calendar.getInstance();
      
      // setDate is lenient, so adding one to the last day of a month rolls over into the next
      // month.
      dtAfter.setDate(dtAfter.getDate() + 1);
      calDefault.setTime(dtBefore);
      calAfter.setTime(dtAfter);
      
      // Calendar.MONTH is zero-based, hence the +1; the fields are not zero-padded, giving
      // month/day/year text.
      String strDefaultDate = new 
        String(String.valueOf(calDefault.get( Calendar.MONTH )+1) + "/" + 
        String.valueOf(calDefault.get( Calendar.DATE ))    + "/" + 
        String.valueOf(calDefault.get( Calendar.YEAR )));
      
      String strDefaultDateAfter = new 
        String(String.valueOf(calAfter.get( Calendar.MONTH )+1) + "/" + 
        String.valueOf(calAfter.get( Calendar.DATE ))    + "/" + 
        String.valueOf(calAfter.get( Calendar.YEAR )));
      
      formText = OTPUtils.ReplaceToken( formText, "|[startdate]|", strDefaultDate );
      formText = OTPUtils.ReplaceToken( formText, "|[enddate]|", strDefaultDateAfter );
      // Done with the date

      formText = OTPUtils.ReplaceToken( formText, "|[appname]|", OTPServer.GetServer().fAppName );
      // Reached only if the template was read; on IOException the generator keeps just the body
      // tag.
      hgen.append( formText );
    }
    catch( IOException exc ) {
    }

    return (hgen);
  }
  /**
   * Registration is checked before busy, so an unregistered server shows the registration page
   * even while busy.
   */
  protected final HtmlGenerator generateForm()
  {
    if (OTPServer.GetServer().ServerRegistered())
    {
      if (OTPServer.GetServer().IsBusy()) {
        return(OTPUtils.GenerateBusyReply(getServer(), false));
      } else {
        return(generateForm(null));
      }
    } else {
      return(OTPUtils.GetRegistrationPage(getServer(), true));
    }
  }

  protected HtmlGenerator generateReply(String msg)
  {
    OTPHtmlGenerator hgen = new OTPHtmlGenerator("Delete Results");
    hgen.emitBODYTag(false);

    try {
      File formFile = new File( getServer().getRootDirectory(), "WWW/Milum/deleteresult.html" );
      String formText = OTPUtils.StringFromFile( formFile );
      formText = OTPUtils.ReplaceToken( formText, "|[itemname]|", "events" );
      formText = OTPUtils.ReplaceToken( formText, "|[appname]|", OTPServer.GetServer().fAppName );
      hgen.append( formText );
    }
    catch( IOException exc ) {
    }

    return (hgen);
  }

  protected final HtmlGenerator generateReply()
  {
    return(generateReply(null));
  }

  public Reply get(Request request) {
   Reply reply = createDefaultReply(request, 
                            200);
    // Any exception while building the form becomes a 200 reply whose body is the exception text.
    try {
      reply.setStream(generateForm());
    } catch ( Exception ex) { 
      HtmlGenerator hgen = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      hgen.append(ex.toString());
      reply.setStream(hgen);
    }
    reply.setNoCache();
    return reply;    
  }

  public Reply handle(Request request, 
                      URLDecoder data) {
    // Get posted info
    Date startDate = new Date(data.getValue( "fromDate" ));    
    // Date(String) parses with the deprecated Date.parse, so posted text it cannot read makes the
    // constructor throw.
    Date endDate = new Date(data.getValue( "toDate" ));    
    // Pushes the end one day past the entered date, so the range ends at the start of the
    // following day.
    endDate.setDate(endDate.getDate()+1);
    String attendees = data.getValue( "attendees" );
    
    Reply reply = createDefaultReply(request,200);
    // The case-insensitive "All" test only picks the log wording; the same delete call follows
    // either way.
    if (attendees.compareToIgnoreCase("All") == 0) {
      OTPUtils.Log( "Deleting events from "+startDate+" to "+endDate+" for "+attendees );
    } else {
      OTPUtils.Log( "Deleting/Updating events from "+startDate+" to "+endDate+" for "+attendees );
    }
    int numdeleted = OTPServer.GetServer().DeleteEvents( startDate, endDate, attendees );
    // Only a negative count is treated as busy; zero deletions still shows the result page.
    if (numdeleted >= 0)
    {
      reply.setStream(generateReply());
    }
    else
    {
      reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
    }
    reply.setNoCache();
    return reply;
  }
}
