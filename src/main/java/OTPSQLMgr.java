/*
 * Holds SQL dialect settings as static strings with built-in defaults, which ReadSettings replaces
 * from a properties file.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class OTPSQLMgr
{
	public static String NumSep = "'"; 
	public static String DateSep = "'";
	public static String BigTextType = "LONGVARCHAR";
	public static String LongType = "BIGINT";
	public static String TableType = "";
	OTPSQLMgr()
	{
	}
	public static void ReadSettings(File inf)
	{
		try
		{
			FileInputStream instream = new FileInputStream(inf);
			
			Properties jdbcProperties =  new Properties();
			// If opening or loading the file fails, all five defaults stay as they were. A key
			// missing from a loaded file sets its field to null.
			jdbcProperties.load(instream);
			instream.close();
			NumSep = jdbcProperties.getProperty("numbersep");
			DateSep = jdbcProperties.getProperty("datesep");
			BigTextType = jdbcProperties.getProperty("bigtexttype");
			LongType = jdbcProperties.getProperty("longtype");
			TableType = jdbcProperties.getProperty("tabletype");
		}
		catch (Exception ex)
			{
			}
	}
}
