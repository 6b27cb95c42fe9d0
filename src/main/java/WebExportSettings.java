/*
 * Holds web export settings and turns the back and forward month counts into a date window around
 * the start of today. GetExportStart and GetExportEnd build their dates the same way from a
 * calendar in the default time zone. The interval and both directories are only stored and
 * returned.
 */
import com.ibm.icu.util.Calendar;

import java.util.Date;

public class WebExportSettings
{
	int fExportBack;
	int fExportForward;
	int fExportInterval;
	String fExportDirectory;
	String fButtonBarDirectory;
	
	public WebExportSettings(int expBack, int expForward, int expInterval, String exportDirectory, String buttonbarDirectory){
		fExportBack = expBack;
		fExportForward = expForward;
		fExportInterval = expInterval;
		fExportDirectory = exportDirectory;
		fButtonBarDirectory = buttonbarDirectory;
	}

	// returns the date the export starts
	Date GetExportStart(){
		Calendar curCalendar = Calendar.getInstance();
		// Setting hour, minute and second to zero keeps today's date but moves the time to the
		// start of the day.
		curCalendar.set(curCalendar.get(Calendar.YEAR), 
						curCalendar.get(Calendar.MONTH), 
						curCalendar.get(Calendar.DATE), 0, 0, 0);

		// Example: fExportBack 2 on Mar 15 gives Jan 15 at 0:00. A shorter target month clamps the
		// day, so May 31 back 1 gives Apr 30.
		curCalendar.add(Calendar.MONTH, -GetExportBack());
		Date exportStart = curCalendar.getTime();
		return exportStart;
	}
	
	Date GetExportEnd(){
		Calendar curCalendar = Calendar.getInstance();
		curCalendar.set(curCalendar.get(Calendar.YEAR), 
						curCalendar.get(Calendar.MONTH), 
						curCalendar.get(Calendar.DATE), 0, 0, 0);

		// A forward count of 0 ends the window at the start of today.
		curCalendar.add(Calendar.MONTH, GetExportForward());
		Date exportEnd = curCalendar.getTime();
		return exportEnd;
	}
	
	int GetExportBack(){return fExportBack;}
	int GetExportForward(){return fExportForward;}
	String GetExportDirectory(){return fExportDirectory;}
	String GetButtonBarDirectory(){return fButtonBarDirectory;}
	int GetExportInterval(){return fExportInterval;}
}
