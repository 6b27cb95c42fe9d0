/**
 * Holds a backup start hour, a backup interval and a backup directory, all set in the constructor;
 * after that only the directory can be replaced.
 */
public class BackupSettings
{
	int fBackupStartHour;
	int fBackupInterval;
	String fBackupDirectory;

	public BackupSettings(int backupStartHour, int backupInterval, String backupDirectory )
	{
		fBackupStartHour = backupStartHour;
		fBackupInterval = backupInterval;
		fBackupDirectory = backupDirectory;
	}

	int GetBackupStartHour()
	{
		return fBackupStartHour;
	}

	String GetBackupDirectory()
	{
		return fBackupDirectory;
	}

	void SetBackupDirectory( String newDir )
	{
		fBackupDirectory = newDir;
	}

	int GetBackupInterval()
	{
		return fBackupInterval;
	}
}
