/*
 * Runs a background loop of periodic server housekeeping until the server reports it is done or an
 * exception escapes. The loop saves changed settings and, on each new minute, drops idle
 * connections and web sessions. It refreshes the user count every eight hours and deactivates
 * sockets and the web viewer when registration fails. When the day changes it rotates the logger
 * and idles the database, and on each pass it runs scheduled backups and web exports. Each pass
 * waits up to ten seconds on the server's signal object, so a notify on it ends the pause early.
 * The constructor computes the first backup time and file, and each backup then advances the time
 * by the configured interval and picks the next file.
 */
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;

import java.io.File;
import java.util.Date;

public class OTPIdler extends Thread
{
	private OTPServer fServer;
	/**
	 * Day of week (Sunday is 1) and minute last seen; a change in either triggers the daily or
	 * per-minute work.
	 */
	private int fCurrentDay;
	private int fCurrentMinute;
    private Date fNextExportTime;
    private Date fNextBackupTime;
    private String fBackupFileName;

    /**
     * Backups that are not at the start hour alternate between these two files, each time
     * overwriting the older one.
     */
    private static final String fBackupFileA = "OTDATABackupA.xml";
    private static final String fBackupFileB = "OTDATABackupB.xml";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
     */
    private static final String dows[] =
    {
        "Sun",
        "Mon",
        "Tue",
        "Wed",
        "Thu",
        "Fri",
        "Sat"
    };
    
	public OTPIdler(OTPServer serv)
	{
		fServer = serv;
		Calendar today = Calendar.getInstance();
		fCurrentDay = today.get(Calendar.DAY_OF_WEEK);
		fCurrentMinute = today.get(Calendar.MINUTE);
        // Starting at now means the first web export runs on the first pass after export becomes
        // enabled.
        fNextExportTime = new Date();
        InitBackupInfo();
	}
	
	public void run()
	{
		try
		{
			while (!fServer.Done())
			{
                if (fServer.SettingsDirty() && !fServer.Done())
                    fServer.WriteSettings();
                            
				Calendar today = Calendar.getInstance();
				
				if (today.get(Calendar.MINUTE) != fCurrentMinute && !fServer.Done())
				{
					fServer.DropInactiveConnections();
					fServer.DropInactiveWebSessions();
					fCurrentMinute = today.get(Calendar.MINUTE);
				}
				
				// Fires on a pass whose hour equals the stored refresh hour, then moves that hour
				// eight hours on. At 14:xx the next refresh becomes 22, and Calendar wraps past
				// midnight, so 20 gives 4.
				if (today.get(Calendar.HOUR_OF_DAY) == fServer.GetNextUserCountRefresh() && !fServer.Done())
				{
					fServer.ClearInactiveConnections();
					Calendar now = Calendar.getInstance();
					now.add(Calendar.HOUR_OF_DAY, 8);
					fServer.SetNextUserCountRefresh(now.get(Calendar.HOUR_OF_DAY));
				}
				// Check registration
				if (today.get(Calendar.HOUR_OF_DAY) > fServer.GetLastRegCheck() && !fServer.Done())
				{
					if (!fServer.ServerRegistered())
					{
						fServer.DeactivateSockets();
                        fServer.DeactivateWebViewer();
					}
				}
				if (today.get(Calendar.DAY_OF_WEEK) != fCurrentDay && !fServer.Done())
				{
					// Swapping under fLogLock means code that also locks it never sees the logger
					// between shutdown and replacement.
					synchronized(fServer.fLogLock)
					{
						// Close the current logger
						OTPLogger logger = fServer.GetLogger();
						logger.shutdown();
						// Make a new logger
						logger = new OTPLogger();
						logger.initialize(fServer.GetJigsawServer(), true);
						fServer.SetLogger(logger);
					}
					
					fCurrentDay = today.get(Calendar.DAY_OF_WEEK);
					if (!fServer.Done())
						fServer.GetDBAccess().Idle();
				}
                
                DoAutomatedBackup();

                // do web export if needed
                if (fServer.WebViewerActive())
                {
                    Date todayDate = new Date();
                    today.setTime(todayDate);
                    WebExportSettings webexpsettings = fServer.GetWebExportSettings();
                    if (webexpsettings != null && webexpsettings.GetExportInterval() > 0)
                    {
                        if ( todayDate.after(fNextExportTime) &&
                             ! fServer.Done() &&
                             ! fServer.IsBusy() )
                        {
                            fNextExportTime = todayDate;

                            fServer.ExportEventData();

                            // The next export is measured from the start of this one, so an
                            // interval of 15 that begins at 10:00 schedules 10:15, however long
                            // ExportEventData took.
                            today.add(Calendar.MINUTE,
                                webexpsettings.GetExportInterval());
                            fNextExportTime = today.getTime();
                            
                            SimpleDateFormat theFormat = new SimpleDateFormat();
                            fServer.Log("Next web export at: "+theFormat.format(fNextExportTime).toString());
                        }
                    }
                }
				if (!fServer.Done())
				{
					synchronized (fServer.fSignal)
					{
						// Waiting on fSignal instead of sleeping lets another thread notify it to
						// end the pause early.
						fServer.fSignal.wait(10 * 1000); // wake up every ten seconds
					}
				}
			}
			
			fServer.CloseDB();
		}
		catch (Exception e)
		{
			fServer.Log("Exception in Idle thread: "+e.toString());
		}
	}

    /**
     * Synchronized like DoAutomatedBackup, so recomputing the schedule from another thread cannot
     * interleave with a backup in progress.
     */
    public synchronized void InitBackupInfo()
    {
        Calendar nextBackup = Calendar.getInstance();
        Date now = new Date();

        BackupSettings backupInfo = fServer.GetBackupSettings();

        // Builds today's date at the configured start hour, with minutes and seconds zeroed.
        nextBackup.set(nextBackup.get(Calendar.YEAR),
                       nextBackup.get(Calendar.MONTH),
                       nextBackup.get(Calendar.DAY_OF_MONTH),
                       backupInfo.GetBackupStartHour(), 0, 0);
        fNextBackupTime = nextBackup.getTime();

        // Handles the case where the start hour has already passed today. If the weekday file was
        // not written today, the time stays at today's start hour in the past, so the first loop
        // pass backs up at once.
        if (now.after(fNextBackupTime))
        {
            String dow = dows[fCurrentDay-1];
            // This name only serves the existence check below; SetBackupFile picks the final name
            // from the resulting time.
            fBackupFileName = new StringBuffer("OTDATA").append(dow).append(".xml").toString();
            
            try
            {
                File backupFile = new File(fServer.GetBackupDirectory(), fBackupFileName);
                if (backupFile.exists())
                {
                    // Check this file to see if it has been backed up
                    // today. If last modified was today with same
                    // nextTime then file has been backed up. We think.
                    Calendar lastMod = Calendar.getInstance();
                    lastMod.setTime(new Date(backupFile.lastModified()));

                    if (lastMod.get(Calendar.YEAR) == nextBackup.get(Calendar.YEAR) &&
                        lastMod.get(Calendar.MONTH) == nextBackup.get(Calendar.MONTH) &&
                        lastMod.get(Calendar.DAY_OF_MONTH) == nextBackup.get(Calendar.DAY_OF_MONTH))
                        UpdateBackupTime(backupInfo);
                }
            }
            catch (SecurityException ex) {} // File Security
        }
        else // not after so we need to figure the nextTime
        {
            Calendar today = Calendar.getInstance();
            // Steps back from the start hour by the whole intervals that still lie ahead. With
            // start 22, now 9 and interval 6, the difference is 13 and timeSub is 12, so the next
            // backup is at 10:00.
            int timeDiff = nextBackup.get(Calendar.HOUR_OF_DAY) - today.get(Calendar.HOUR_OF_DAY);
            int timeSub = timeDiff / backupInfo.GetBackupInterval() * backupInfo.GetBackupInterval();
            nextBackup.add(Calendar.HOUR, -timeSub);
            fNextBackupTime= nextBackup.getTime();
        }
        SetBackupFile(backupInfo);
        SimpleDateFormat theFormat = new SimpleDateFormat();
        fServer.Log("Next backup to: "+fBackupFileName+" at: "+theFormat.format(fNextBackupTime).toString());
    }

    private void UpdateBackupTime(BackupSettings backupInfo)
    {
        Date now = new Date();
        Calendar backupTime = Calendar.getInstance();
        backupTime.setTime(fNextBackupTime);

        // Adds whole intervals until the time is no longer before now. From 22:00 with interval 6
        // at 09:30 the next day, it steps to 04:00 and then to 10:00.
        while (now.after(fNextBackupTime))
        {
            backupTime.add(Calendar.HOUR, backupInfo.GetBackupInterval());
            fNextBackupTime = backupTime.getTime();
        }
    }

    private void SetBackupFile(BackupSettings backupInfo)
    {
        Calendar backupTime = Calendar.getInstance();
        backupTime.setTime(fNextBackupTime);
        
        // A time that lands on the start hour uses that weekday's file, for example OTDATAMon.xml,
        // so each weekday keeps its own copy.
        if (backupTime.get(Calendar.HOUR_OF_DAY) == backupInfo.GetBackupStartHour())
        {
            String dow = dows[backupTime.get(Calendar.DAY_OF_WEEK)-1];
            fBackupFileName = new StringBuffer("OTDATA").append(dow).append(".xml").toString();
        }
        else // we need to use the A/B file idea
        {
            File backupFileA = new File(fServer.GetBackupDirectory(), fBackupFileA);
            File backupFileB = new File(fServer.GetBackupDirectory(), fBackupFileB);
            // Writes over the file modified less recently. File.lastModified gives 0 for a missing
            // file, so A is used when neither exists and B when only A does.
            if (backupFileA.lastModified() > backupFileB.lastModified())
                fBackupFileName = fBackupFileB;
            else
                fBackupFileName = fBackupFileA;
        }
    }
    
    private synchronized void DoAutomatedBackup()
    {
        Date todayDate = new Date();
        Calendar today = Calendar.getInstance();

        // Runs only when the backup is due, enabled, and the server is neither done nor busy. A
        // skipped due backup is retried on later passes because the time is not advanced.
        if (todayDate.after(fNextBackupTime) &&
            fServer.DoAutoBackup() &&
            !fServer.Done() &&
            !fServer.IsBusy() )
        {
            fServer.BackupDB(fBackupFileName);
            BackupSettings backupInfo = fServer.GetBackupSettings();
            // The time is advanced before the file is chosen, since the file depends on whether
            // the new time falls on the start hour.
            UpdateBackupTime(backupInfo);
            SetBackupFile(backupInfo);
            SimpleDateFormat theFormat = new SimpleDateFormat();
            fServer.Log("Next backup to: "+fBackupFileName+" at: "+theFormat.format(fNextBackupTime).toString());
        }
    }
}
