/*
 * Wraps a DOM element so that values can be written as attributes and read back as typed values.
 * Strings are stored with characters not allowed in XML 1.0 replaced by '?'. Dates are written
 * with an ICU format built from the static defaults at construction time. Reading a date tries the
 * old java.text format if one was set, otherwise the current format, and then falls through a
 * chain of fallbacks that ends at the current time. Numeric getters return 0 for missing or
 * unparsable text.
 */
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.TimeZone;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;

public class XMLElement
{
    private Element	m_element;
    private DateFormat	m_DateFormat;
	private java.text.DateFormat m_OldDateFormat;

	/**
	 * Class-wide defaults shared by every instance; the constructor and the two-argument
	 * SetDateFormat read them.
	 */
	private static Locale	m_defaultLocale = java.util.Locale.getDefault();
	private static TimeZone	m_defaultTimeZone = TimeZone.getDefault();
    private static int m_dateStyle = DateFormat.MEDIUM;
    private static int m_timeStyle = DateFormat.SHORT;

	/**
	 * Affects only XMLElements created afterwards, since each instance builds its own format in
	 * the constructor.
	 */
	public static void SetDefaultDateFormat(int dateStyle, int timeStyle, Locale alocale, String timezone)
	{
		m_defaultLocale = alocale;
		TimeZone tz = TimeZone.getTimeZone(timezone);
		m_defaultTimeZone = tz;
		m_dateStyle = dateStyle;
		m_timeStyle = timeStyle;
	}

	// static methods to check locale and timezone of old XML files
	public static String GetDefaultLocaleName()
	{
		// the display name includes both language and country
		return m_defaultLocale.getDisplayName();
	}
	public static String GetDefaultTimeZoneID()
	{
		return OTPUtils.GetTimezoneID(m_defaultTimeZone);
	}
	
    XMLElement(Element element)
    {
		m_element = element;
		// Non-lenient, so parsing rejects out-of-range fields instead of rolling them over.
		m_DateFormat = DateFormat.getDateTimeInstance(m_dateStyle, m_timeStyle, m_defaultLocale);
		m_DateFormat.setTimeZone(m_defaultTimeZone);
		m_DateFormat.setLenient(false);
		// While this is null, GetAttributeAsDate parses with m_DateFormat.
		m_OldDateFormat = null;
    }

   	/**
   	 * Scans the available locales from last to first, comparing display names in the JVM's default
   	 * display locale. Setting numLocales to 0 ends the loop at the first match; returns null when
   	 * nothing matches.
   	 */
   	public Locale GetLocale(String localeName)
	{
		Locale newLocale = null;
		Locale[] locales = Locale.getAvailableLocales();
		
		int numLocales = locales.length;
		while(numLocales > 0)
		{
			--numLocales;
			Locale testLocale = locales[numLocales];
			if(testLocale.getDisplayName().equals(localeName))
			{
				newLocale = testLocale;
				numLocales = 0;
			}
		}
		return newLocale;
	}

	public void SetDateFormat(DateFormat otherFormat)
	{
		m_DateFormat = otherFormat;
	}

	public DateFormat GetDateFormat()
	{
		return m_DateFormat;
	}
	
	/**
	 * The format set here is used only when parsing; SetAttribute(Date) still writes with
	 * m_DateFormat. An unmatched locale name leaves the previous setting in place.
	 */
	public void SetOldDateFormat(int dateStyle, int timeStyle, String localeName, String timeZoneID)
	{
		Locale newLocale = GetLocale(localeName);
		java.util.TimeZone newZone = java.util.TimeZone.getTimeZone(timeZoneID);
		if (newLocale != null && newZone != null)
		{
            m_OldDateFormat = java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle, newLocale);
			m_OldDateFormat.setTimeZone(newZone);
			m_OldDateFormat.setLenient(false);
		}
	}

    /**
     * Replaces the write-and-parse format only when the locale name resolves.
     */
    public void SetDateFormat(int dateStyle, int timeStyle, String localeName, String timeZoneID)
	{
		Locale newLocale = GetLocale(localeName);
		TimeZone newZone = TimeZone.getTimeZone(timeZoneID);
		if (newLocale != null && newZone != null)
        {
			m_DateFormat = DateFormat.getDateTimeInstance(dateStyle, timeStyle, newLocale);
            m_DateFormat.setTimeZone(newZone);
		    m_DateFormat.setLenient(false);
		}
	}
	
		// could cause problems when setting the date if the other dates are parsed wrong
	public void SetDateFormat(String localeName, String timeZoneID)
	{
		// Empty arguments keep the current format.
		if (localeName.length() <= 0 || timeZoneID.length() <= 0)
			return;
		
		String defaultLocaleName = m_defaultLocale.getDisplayName();
		String defaultTimeZoneID = GetDefaultTimeZoneID();
		
		// Matching the defaults means the constructor's format already fits, so nothing is
		// rebuilt.
		if (localeName.equals(defaultLocaleName) && timeZoneID.equals(defaultTimeZoneID))
			return;
		
		Locale newLocale = GetLocale(localeName);
		TimeZone newZone = TimeZone.getTimeZone(timeZoneID);
		if (newLocale != null && newZone != null)
		{
			// Keeps the default date and time styles and swaps only the locale and zone.
			m_DateFormat = DateFormat.getDateTimeInstance(m_dateStyle,m_timeStyle,newLocale);
            m_DateFormat.setTimeZone(newZone);
            m_DateFormat.setLenient(false);
		}
	}

    public Element GetElement()
    {
	return m_element;
    }

    public void SetElement(Element element)
    {
	m_element = element;
    }

	private String ReplaceInvalidXMLChars(String value)
	{
		StringBuffer correctedString = new StringBuffer(value.length());
		
		for(int i = 0; i < value.length(); ++i)
		{
			char testChar = value.charAt(i);
			
			// Keeps only the characters allowed in XML 1.0 and puts '?' in place of the rest. A
			// char cannot exceed 0xFFFF, so the last range never matches; a valid surrogate pair
			// is kept whole and a lone surrogate half becomes '?'.
			if(Character.isHighSurrogate(testChar) && i + 1 < value.length() &&
			   Character.isLowSurrogate(value.charAt(i + 1)))
			{
				correctedString.append(testChar);
				correctedString.append(value.charAt(++i));
			}
			else if(testChar == 0x09 /* tab */ ||
			   testChar == 0x0A /* new line */ ||
			   testChar == 0x0D /* carriage return */ ||
			   (testChar >= 0x20 && testChar <= 0xD7FF) ||
			   (testChar >= 0xE000 && testChar <= 0xFFFD) ||
			   (testChar >= 0x10000 && testChar <= 0x10FFFF))
			{
				correctedString.append(testChar);
			}
			else
			{
				correctedString.append('?');
			}
		}
		
		return correctedString.toString();
	}
	
	public void SetAttribute(String key, String value)
	{
		// A null or empty value goes to the element unchanged.
		if(value != null && value.length() > 0)
		value = ReplaceInvalidXMLChars(value);
		m_element.setAttribute(key, value);
	}

	public void SetAttribute(String key, int value)
	{
		SetAttribute(key, new Integer(value).toString());
	}

	public void SetAttribute(String key, boolean value)
	{
		SetAttribute(key, new Boolean(value).toString());
	}

	public void SetAttribute(String key, short value)
	{
		SetAttribute(key, new Short(value).toString());
	}

	public void SetAttribute(String key, long value)
	{
		SetAttribute(key, new Long(value).toString());
	}

	public void SetAttribute(String key, Date value)
	{
		// Always formats with m_DateFormat, so the locale and zone set by SetDateFormat decide the
		// written text.
		SetAttribute(key, m_DateFormat.format(value));
	}

	public String GetAttribute(String name)
	{
		return m_element.getAttribute(name);
	}

	public boolean GetAttributeAsBoolean(String key)
	{
		boolean result = false;
		String vStr = GetAttribute(key);
		// Only the exact lowercase "true" yields true; "TRUE" or an absent attribute (DOM returns
		// an empty string) yields false.
		result = vStr.equals("true");
		return result;
	}

	public short GetAttributeAsShort(String key)
    {
		short nResult;
		try
		{
			// An absent attribute gives an empty string, which throws and becomes 0, as does an
			// out-of-range value such as "40000".
			nResult = (short) Short.parseShort(GetAttribute(key));
		}
		catch(NumberFormatException e)
		{
			nResult = 0;
		}
		return nResult;
	}

    public long GetAttributeAsLong(String key)
    {
		long lResult;
		try
		{
			lResult = (long) Long.parseLong(GetAttribute(key));
		}
		catch(NumberFormatException e)
		{
			lResult = 0;
		}
		return lResult;
	}

	public int GetAttributeAsInteger(String key)
	{
		int nResult;
		try
		{
			nResult = (int) Integer.parseInt(GetAttribute(key));
		}
		catch(NumberFormatException e)
		{
			nResult = 0;
		}
		return nResult;
	}

	// parse a date attribute, falling back to other formats when parsing fails
	public Date GetAttributeAsDate(String key)
	{
		// Attempts run in order, and each runs only if the previous one threw ParseException: the
		// primary format, then ICU short style, then java.text short style, then the Date(String)
		// constructor, then the current time.
		Date result = null;
		String dateString = GetAttribute(key);
		try
		{
			if (m_OldDateFormat != null)
				result = m_OldDateFormat.parse(dateString);
			else
				result = m_DateFormat.parse(dateString);
			if (result == null)
				OTPUtils.Log("Null date returned from parsing date string: " + dateString);
		}
		catch (ParseException e)
		{
			try
			{
				OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with short date style");
				// Reuses m_DateFormat's calendar, and so its time zone, but uses short date and
				// time styles in the default locale.
				result = DateFormat.getDateTimeInstance(m_DateFormat.getCalendar(),DateFormat.SHORT, DateFormat.SHORT,m_defaultLocale).parse(dateString);
			}
			catch (ParseException e1)
			{
				try
				{
					OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with java date format in short date style");
					// Uses the default locale and the default zone, looked up again by its ID for
					// java.text.
					java.text.DateFormat oldFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT,java.text.DateFormat.SHORT,m_defaultLocale);
					java.util.TimeZone theZone = java.util.TimeZone.getTimeZone(GetDefaultTimeZoneID());
					oldFormat.setTimeZone(theZone);
					result = oldFormat.parse(dateString);
				}
				catch (ParseException e2)
				{
					try 
					{
						OTPUtils.Log("ParseException caught during date processing: " + dateString + "-attempting to parse with old date style");
						// Date(String) throws IllegalArgumentException on text it cannot read; the
						// catch below turns that into the current time.
						result = new Date(dateString);
					}
					catch (Exception e3)
					{
						result = new Date();
						OTPUtils.Log("Exception caught during date processing while attempting to parse with old date style: " + dateString + "-using current date/time");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Reached for exceptions other than ParseException from the first attempt; no fallback
			// parser is tried.
			result = new Date();
			OTPUtils.Log("Exception caught during date processing while attempting to parse with DateFormat: " + dateString+
            "-using current date/time");
		}
		return result;
	}

}
