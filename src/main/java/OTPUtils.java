import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.tools.resources.ServerInterface;

// utility functions

public class OTPUtils
{
	//const

	public static final long kOneDay = 60 * 60 * 24;
	/**
	 * Both constants count seconds, not milliseconds: one day is 86400 and one week is 604800.
	 */
	public static final long kOneWeek = 60 * 60 * 24 * 7;



	// static methods for registration
	// note: think of serial number as base date and offset
	//  instead of just a serial number

	public static String EncodeRegistrationDate(long base, int offset)
	{
		String	str, out;
		int		i;
		char	newChars[] = new char[11];

		// shifts every digit by 17 and scrambles the first eleven characters

		str = Long.toString(base/1000);
		// The offset digits are simply appended after the seconds. The code assumes at least
		// eleven digits in all, or the charAt calls below throw StringIndexOutOfBoundsException.
		str = str + Integer.toString(offset);
		StringBuffer buf = new StringBuffer();
		for(i=0;i<str.length();i++)
			buf.append((char)(17+(int)str.charAt(i)));
		out = buf.toString();
		// Only the first eleven shifted characters are kept, in permuted order. Any offset digits
		// past that are dropped, and DecodeRegistrationDate reads positions from exactly this
		// order.
		newChars[0]=out.charAt(2);
		newChars[1]=out.charAt(5);
		newChars[2]=out.charAt(10);
		newChars[3]=out.charAt(6);
		newChars[4]=out.charAt(0);
		newChars[5]=out.charAt(9);
		newChars[6]=out.charAt(1);
		newChars[7]=out.charAt(8);
		newChars[8]=out.charAt(3);
		newChars[9]=out.charAt(7);
		newChars[10]=out.charAt(4);
		out = new String(newChars);
		return out;
	}




	/**
	 * Returns the base in milliseconds, truncated to whole seconds, or 0 if the decoded text is
	 * not a number. The input needs at least eleven characters, or charAt throws.
	 */
	public static long DecodeRegistrationDate(String string)
	{
		// the inverse of EncodeRegistrationDate() for the base date part

		String	str, out;
		int		i;
		long regDate;
		char	newChars[] = new char[10];

		// Each position here undoes the encode permutation, so encode and decode must be changed
		// together. For example, encoded index 4 holds the original character 0.
		newChars[0]=string.charAt(4);
		newChars[1]=string.charAt(6);
		newChars[2]=string.charAt(0);
		newChars[3]=string.charAt(8);
		newChars[4]=string.charAt(10);
		newChars[5]=string.charAt(1);
		newChars[6]=string.charAt(3);
		newChars[7]=string.charAt(9);
		newChars[8]=string.charAt(7);
		newChars[9]=string.charAt(5);
		out = new String(newChars);

		StringBuffer buf = new StringBuffer();
		for(i=0;i<out.length();i++)
			buf.append((char)((int)out.charAt(i)-17));

		try
		{
			str = buf.toString();
			// Ten characters are parsed as the seconds value, so this round-trips only when the
			// base has exactly ten digits of seconds.
			regDate = Long.parseLong(str);
			regDate*=1000;
		}
		catch(NumberFormatException e)
		{
			regDate = 0;
		}

		return(regDate);
	}




	/**
	 * Input of fewer than three characters throws StringIndexOutOfBoundsException rather than
	 * returning the default.
	 */
	public static int DecodeRegistrationAmount(String string)
	{
		// the purchase amount is the digit stored in the third character

		int purchaseAmount;
		String str;

		try
		{
			// Encoded index 2 holds original character 10, which is the first character after a
			// ten-digit seconds value, so the first offset digit.
			str = String.valueOf((char)((int)string.charAt(2)-17));
			purchaseAmount = Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			// A character that does not decode to a digit falls back to an amount of 1.
			purchaseAmount = 1;
		}

		return(purchaseAmount);
	}


	/**
	 * Shows no caution layer, an empty license message and an empty update message. The " " passed
	 * as strLics replaces |[updatemsg]| with a single space.
	 */
	static public HtmlGenerator GetRegistrationPage(ServerInterface server,
													boolean noRedir)
	{
		return(GetRegistrationPage( server,
									noRedir,
									false, " ", ""));
	}


	/**
	 * Loads the registration template and fills its |[...]| tokens from the server state. Demo
	 * expired is checked first, then registered, then the expired branch. Any exception becomes an
	 * error page, so callers never receive null.
	 */
	static public HtmlGenerator GetRegistrationPage(	ServerInterface server,
														boolean noRedir,
														boolean bNoDemo,
														String strLics,
														String sregLic)
	{
		try
		{
			OTPHtmlGenerator	html = new OTPHtmlGenerator("Server Admin");
			File				filename;
			String				retString;

			html.emitBODYTag(false);

			filename = new File(server.getRootDirectory(), "WWW/Milum/otserial.html");
			retString = StringFromFile(filename);						//read in the html
			if(bNoDemo)
				retString = OTPUtils.ReplaceToken(retString, "|[cautionlayer]|", "visible");
			else
				retString = OTPUtils.ReplaceToken(retString, "|[cautionlayer]|", "hidden");

			retString = OTPUtils.ReplaceToken(retString, "|[appname]|", OTPServer.GetServer().fAppName);
			retString = OTPUtils.ReplaceToken(retString, "|[servername]|", OTPServer.GetServer().GetServerName());	//set server name
			retString = OTPUtils.ReplaceToken(retString, "|[serialnumber]|", OTPServer.GetServer().GetSerialNumber());	//set serial number

			// Every branch below must replace both |[demomessage]| and |[annuallicense]|, or the
			// raw token stays in the page.
			if(OTPServer.GetServer().WasDemo())
			{
				String msgd;
				if(OTPServer.GetServer().OEMVersion())
					msgd = "<B>Demo expired</B>.";
				else
					msgd = "<B>Demo expired</B>." +
							" Contact Example Vendor Inc. to obtain a license." +
							"<br/>Call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
				retString = OTPUtils.ReplaceToken(retString, "|[demomessage]|", msgd);
				retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", "");
			}
			else if(OTPServer.GetServer().ServerRegistered())
			{
				String msgd;
				if(OTPServer.GetServer().IsDemo())
				{
					if(OTPServer.GetServer().OEMVersion())
						msgd = "Server is running in demo mode.";
					else
						msgd = "Server is running in demo mode." +
								" Contact Example Vendor Inc. to obtain a license." +
								"<br/>Call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					retString = OTPUtils.ReplaceToken(retString, "|[demomessage]|", msgd);
					retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", "");
				}
				else	//!IsDemo()
				{
					if(OTPServer.GetServer().OEMVersion())
						msgd = "Server is registered.";
					else
						msgd = "Server is registered. To "+(OTPServer.GetServer().AnnualFee()?"renew your annual license or ":"")+"purchase add-ons for Office Tracker," +
								"<br/>call toll-free: 800-555-0199, click the Buy Now button below or visit our website: <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					retString = OTPUtils.ReplaceToken(retString, "|[demomessage]|", msgd);
					if(OTPServer.GetServer().AnnualFee())
					{
						int annualDaysLeft = OTPServer.GetServer().AnnualDaysLeft();

						msgd = "<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\">" +
								"<strong>License Code:</strong></td>" +
								"<td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\"" +
								OTPServer.GetServer().GetAnnualCode()+"\"" + " size=\"30\">&nbsp;<b>"+
								( (sregLic.length()>0)?sregLic:"This license expires in "+annualDaysLeft+(annualDaysLeft==1?" day.":" days."))
								+"</b></td></tr>";
						retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", msgd);
					}
					else
						retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", "");
				}
			}
			else	//Registration has expired.... so purchase another
			{
				String msgd;
				if(OTPServer.GetServer().AnnualExpired())
				{
					if(OTPServer.GetServer().OEMVersion())
						msgd = "You must renew your license. "+
								" Note the Annual License Code above and contact technical support.";
					else
						msgd = "To renew your license, copy your Annual License Code above and "+
								"contact Example Vendor Inc. toll-free at 800-555-0199 or click the Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a>";
					retString = OTPUtils.ReplaceToken(retString, "|[demomessage]|", msgd);

					msgd = "<tr><td width=\"20%\" align=\"right\" nowrap bgcolor=\"#FFFFFF\" class=\"borderrighttop\">" +
							"<strong>Annual License Code:</strong></td>" +
							"<td width=\"80%\" class=\"bordertop\" nowrap><input name=\"license_code\" type=\"text\" class=\"adminfonts\" value=\"" +
							OTPServer.GetServer().GetAnnualCode()+"\"" + " size=\"30\">&nbsp;<b>"+
							((sregLic.length()>0)?sregLic:"This license has expired.")+"</b></td></tr>";
					retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", msgd);
				}
				else
				{
					if(OTPServer.GetServer().OEMVersion())
						msgd = "This serial number is not valid.  Please enter a vaild serial number.";
					else
						msgd = "This serial number is no longer valid. "+
								"Contact Example Vendor Inc. toll-free at 800-555-0199 or click the Buy Now button below to visit us online at <a href=\"http://www.vendor.example\">www.vendor.example.</a> for a valid serial number.";
					retString = OTPUtils.ReplaceToken(retString, "|[demomessage]|", msgd);
					retString = OTPUtils.ReplaceToken(retString, "|[annuallicense]|", "");
				}
			}

			// Passing null for strLics gives an empty string, because ReplaceToken turns a null
			// replacement into "".
			retString = OTPUtils.ReplaceToken(retString, "|[updatemsg]|", strLics);
			if(noRedir)
				retString = OTPUtils.ReplaceToken(retString, "|[forcereg]|", "yes");
			else
				retString = OTPUtils.ReplaceToken(retString, "|[forcereg]|", "no");

			html.append(retString);

			return(html);
		}
		catch(Exception e)
		{
			HtmlGenerator html = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
			html.append( "Error in OTPUtils.GetRegistrationPage. " );
			html.append( e.toString() );
			return( html );
		}
	}

	/**
	 * Only the OEM template gets |[appname]| replaced. In the other template that token, if
	 * present, is left as it is.
	 */
	static public HtmlGenerator GetUnathorizedPage(ServerInterface server, String name, String msg)
	{
		try
		{
			OTPHtmlGenerator	html = new OTPHtmlGenerator("Add-ons");
			File				filename;
			String				retString;

			html.emitBODYTag(false);

			if (OTPServer.GetServer().OEMVersion())
				filename = new File(server.getRootDirectory(), "WWW/Milum/otoemaddons.html");
			else
				filename = new File(server.getRootDirectory(), "WWW/Milum/otaddons.html");

			retString = StringFromFile(filename);						//read in the html
			if (OTPServer.GetServer().OEMVersion())
				retString = OTPUtils.ReplaceToken(retString, "|[appname]|", OTPServer.GetServer().fAppName);
			retString = OTPUtils.ReplaceToken(retString, "|[name]|", name);	//set server name
			retString = OTPUtils.ReplaceToken(retString, "|[updatemsg]|", msg);

			html.append( retString );
			return( html );
		}
		catch(Exception e)
		{
			HtmlGenerator html = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
			html.append( "Error in OTPUtils.GetUnauthorizedPage. " );
			html.append( e.toString() );
			return( html );
		}
	}

	/**
	 * The web client and the admin UI read different busy pages.
	 */
	static public HtmlGenerator GenerateBusyReply(ServerInterface server, boolean webClient)
	{
		try
		{
			OTPHtmlGenerator	html = new OTPHtmlGenerator("Server Busy");
			File				filename;

			html.emitBODYTag(false);
			if(webClient)
				filename = new File(server.getRootDirectory(), "WWW/otweb/busy.html");
			else
				filename = new File(server.getRootDirectory(), "WWW/Milum/busy.html");

			html.append(StringFromFile(filename));
			return(html);
		}
		catch(IOException e)
		{
			HtmlGenerator html = new HtmlGenerator( OTPServer.GetServer().fAppName + " Error" );
			html.append( "Error in OTPUtils.GenerateBusyReply. " );
			html.append( e.toString() );
			return( html );
		}
	}




	/**
	 * Reads busyFileName as a template and always writes the result to WWW/Milum/busy.html, the
	 * page GenerateBusyReply serves for non-web clients. The tokens are replaced in order:
	 * appname, supportphone, then id.
	 */
	static public void UpdateBusyReply(String busyFileName, String id, String value)
	{
		String		str;
		FileOutputStream stream = null;

		try
		{
			File	filename;

			filename = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), busyFileName);

			//need to read in a string to write out... first post includes errcount
			str = StringFromFile(filename);						//read in the file
			str = ReplaceToken(str, "|[appname]|",    OTPServer.GetServer().fAppName);
			str = ReplaceToken(str, "|[supportphone]|", OTPServer.GetServer().fSupportPh);
			str = ReplaceToken(str, id, value);									//set the errCount value
			filename = new File(OTPServer.GetServer().GetJigsawServer().getRootDirectory(), "WWW/Milum/busy.html");
			stream = new FileOutputStream(filename);
			// The deprecated getBytes(int,int,byte[],int) keeps only the low byte of each char.
			// This is the reverse of how StringFromFile reads, so the file round-trips byte for
			// byte.
			byte[] bytes = new byte[str.length()];
			str.getBytes(0, str.length(), bytes, 0);
			stream.write(bytes);
			// If write throws, the stream is not closed on this path. The exception is only
			// logged.
			stream.close();
			stream = null;
		}
		catch(IOException e)
		{
			Log("Error updating busy file.");
		}
	}

	static public void UpdateBusyReply(String busyFileName)
	{
		// Clears the errcount token.
		UpdateBusyReply(busyFileName, "|[errcount]|", "");
	}


	static public String GetWebClientSessionExpiredPage(ServerInterface server)
	{
		try
		{
			File				filename;

			filename = new File(server.getRootDirectory(), "WWW/otweb/sessionexpired.html");

			return(OTPUtils.StringFromFile(filename));
		}
		catch(Exception e)
		{
			// The message names GetRegistrationPage even though the failure happened here.
			return("Error in OTPUtils.GetRegistrationPage: " + e.toString());
		}
	}


	//search in source, replace all occurances of find with repl, return replaced string
	static public String ReplaceToken(String source, String find, String repl)
	{
		// Replaces every non-overlapping match, scanning left to right. Replaced text is never
		// scanned again, so a replacement containing find does not loop. An empty find makes
		// indexOf keep returning fromInd, so the loop never ends. A null source or find throws.
		StringBuffer buf;
		int ind, fromInd=0;

		if(repl == null)
			repl = "";

		buf = new StringBuffer(source.length());

		for(ind=source.indexOf(find, fromInd); ind>=0; ind=source.indexOf(find, fromInd))
		{
			buf.append(source.substring(fromInd, ind));
			buf.append(repl);
			fromInd = ind + find.length();
		}

		buf.append(source.substring(fromInd, source.length()));

		return(buf.toString());
	}




	// replaces only the first occurance of find
	static public String ReplaceSingleToken(String source, String find, String repl)
	{
		// Same rules as ReplaceToken, but only the first match is replaced.
		StringBuffer buf;
		int ind, fromInd=0;

		if(repl == null)
			repl = "";

		buf = new StringBuffer(source.length());

		ind=source.indexOf(find, fromInd);
		if(ind>=0)
		{
			buf.append(source.substring(fromInd, ind));
			buf.append(repl);
			fromInd = ind + find.length();
		}

		buf.append(source.substring(fromInd, source.length()));

		return(buf.toString());
	}




	//returns conents of the given file as a string
	static public String StringFromFile(File filename) throws IOException
	{
		FileInputStream stream = null;
		String str;
		int filLen;
		byte[] tmpBuf;

		stream = new FileInputStream(filename);
		filLen = (int)filename.length();
		tmpBuf = new byte[filLen];
		stream.read(tmpBuf);
		// This is a byte-per-char decoding, not a charset decoding. Multi-byte text is turned into
		// one char per byte.
		str = new String(tmpBuf, 0); //each byte becomes one character with a zero high byte

		stream.close();
		stream = null;
		return(str);
	}


	//copies dstFile to srcFile, returns true if copy was successful (false on error)
	static public boolean CopyFile(File dstFile, File srcFile)
	{
		byte[] tmpBuf;
		FileOutputStream outStream = null;
		FileInputStream inStream = null;
		boolean success = true;

		try
		{
			// read in source file
			inStream = new FileInputStream(dstFile);
			tmpBuf = new byte[(int)dstFile.length()];
			inStream.read(tmpBuf);
			inStream.close();
			inStream = null;

			// write out to destination file
			outStream = new FileOutputStream(srcFile,false);
			outStream.write(tmpBuf);
			outStream.close();
			outStream = null;
		}
		catch(FileNotFoundException e)
		{
			success = false;
		}
		catch(IOException e)
		{
			success = false;
		}
		return(success);
	}




	// returns true if test write is successful
	static public boolean TestWriteDir(File curDir)
	{
		File tempFile = null;
		boolean success = true;

		if(curDir.isDirectory())
		{
			try
			{
				// create file
				tempFile = File.createTempFile("otp", ".tmp", curDir);

				try
				{
					if(!tempFile.canWrite())
					{
						Log("Unable to write to file in directory " + curDir.getAbsolutePath());
						success = false;
					}
				}
				catch(SecurityException e)
				{
					Log("No access to write to file in directory " + curDir.getAbsolutePath());
					success = false;
				}

				// delete file
				tempFile.delete();
			}
			catch(SecurityException e)
			{
				Log("No access to create file in directory " + curDir.getAbsolutePath());
				success = false;
			}
			catch(IOException e)
			{
				Log("Unable to create file in directory " + curDir.getAbsolutePath());
				success = false;
			}
			catch(Exception e)
			{
				Log("Error while attempting to create file in directory " + curDir.getAbsolutePath());
				success = false;
			}
		}
		else
		{
			Log("Invalid directory " + curDir.getAbsolutePath());
			success = false;
		}
		return(success);
	}




	/////////////    -----------------------------------------
	//// HTML Replacement routines
	/////////////    -----------------------------------------

	//--------------------------------------------------------
	// set pass in TEXT and and CHECKED or " "
	// checked says whether box is checked or not
	static String SetHTMLCB(String str, String val, boolean checked)
	{
		String ret;

		if(checked)
			ret = ReplaceToken( str, val, "CHECKED");
		else
			ret = ReplaceToken( str, val, " ");
		return(ret);
	}


	//--------------------------------------------------------
	// set pass in TEXT and val=ID to show inactive
	static String SetHTMLCBInactive(String str, String val)
	{
		String ret;

		ret = ReplaceToken( str, val, "DISABLED");
		return(ret);
	}


	//--------------------------------------------------------
	// get HTML menu item to select one from a given string of options
	static String GetHTMLMenu(String ret, String sel)
	{
		// Marks only the first option whose text starts with sel. A prefix also matches, so sel
		// "1" selects "<OPTION>1" even when "<OPTION>10" exists.
		return(ReplaceSingleToken(ret, new String("<OPTION>"+sel), new String("<OPTION SELECTED>"+sel)));
	}



	//--------------------------------------------------------
	// get HTML menu items containing twelve hours for selection
	static String GetHourMenu()
	{
		StringBuffer out = new StringBuffer();
		for(int i=1; i<=12; i++)
		{
			out.append("<OPTION>");
			out.append(Integer.toString(i));
			out.append("\n");
		}
		return(out.toString());
	}



	//--------------------------------------------------------
	// get HTML menu items containing 12 5 minute increments in an hour
	static String GetMinuteMenu()
	{
		StringBuffer out = new StringBuffer();
		for(int i=0; i<12; i++)
		{
			out.append("<OPTION>");
			// Pads only 0 and 5 to two digits, giving 00, 05, 10 … 55.
			if(i<2)
				out.append("0");
			out.append(Integer.toString(i*5));
			out.append("\n");
		}
		return(out.toString());
	}



	//--------------------------------------------------------
	// get HTML menu items containing TOD (time of day) of "am" and "pm"
	static String GetTODMenu()
	{
		String out = "<OPTION>AM\n<OPTION>PM\n";
		return(out);
	}



	/////////////    -----------------------------------------
	//// Miscellaneous Utility routines for Server-to-Server communication
	/////////////    -----------------------------------------

	//--------------------------------------------------------
	// Encode non-ANSI characters and whitespace including space, the ampersand, and equals
	//  character to simplify parsing.  In particular, this allows us to use the ampersand to
	//  be treated as the field seperator later in parsing, which is helpful since string
	//  fields can include spaces.
	static String EncodeCharacters(String string)
	{
		String newString = string;
			// Uses the platform default charset of the deprecated URLEncoder.encode. Spaces become
			// '+', and '&' and '=' are percent-escaped.
			newString = URLEncoder.encode(string);
		return(newString);
	}



	//--------------------------------------------------------
	static String DecodeCharacters(String string)
	{
	    String newString = string;
	    newString = URLDecoder.decode(string);
		return(newString);
	}



	//--------------------------------------------------------
	// Encode non-ANSI characters and whitespace including space, the ampersand, and equals
	//  character to simplify parsing.  In particular, this allows us to use the ampersand to
	//  be treated as the field seperator later in parsing, which is helpful since string
	//  fields can include spaces.  Also, HTML specific characters are encoded.
	static String EncodeForHTML(String string)
	{
		// The '&' is escaped first. If it were escaped later, the '&' of the entities added
		// afterward would be escaped again.
		string = ReplaceToken(string, "&", "&amp;");
		string = ReplaceToken(string, "\"", "&quot;");
		string = ReplaceToken(string, "<", "&lt;");
		string = ReplaceToken(string, ">", "&gt;");

		//change from "Carraig return linefeed" to "Break".
		string = ReplaceToken(string, "\r\n", "<BR/>");

		return(string);
	}



	//--------------------------------------------------------
	// Encode line feed and carriage returns so that they can
	// be saved in a server side database.
	static String EncodeLineEndings(String string)
	{
		string = ReplaceToken(string, "\t", "%09");
		string = ReplaceToken(string, "\r", "%0D");
		string = ReplaceToken(string, "\n", "%0A");
		return(string);
	}



	//--------------------------------------------------------
	// Decode line feed and carriage returns so that they can
	// be saved in a server side database.
	static String DecodeLineEndings(String string)
	{
		// A literal "%09", "%0D" or "%0A" in the original text is not escaped on encode, so it
		// decodes into a control character.
		string = ReplaceToken(string, "%09", "\t");
		string = ReplaceToken(string, "%0D", "\r");
		string = ReplaceToken(string, "%0A", "\n");
		return(string);
	}



	//--------------------------------------------------------
	// Escape characters in strings for MySQL using
	// symantic equivilents, as follows:
	// Percent as %25
	// Apostrophe as %27
	// Backslash as %5C
	// Ampersand as %26
	// Carriage return as %0D
	// Line feed as %0A
	static String EncodeCharactersForSQL(String result)
	{
		// '%' must be escaped first. Otherwise the '%' of the escapes added afterward would be
		// escaped again.
		result = ReplaceToken(result, "%", "%25");
		result = ReplaceToken(result, "'", "%27");
		result = ReplaceToken(result, "\\", "%5C");
		result = ReplaceToken(result, "&", "%26");
		result = ReplaceToken(result, "\r", "%0D");
		result = ReplaceToken(result, "\n", "%0A");

		return(result);
	}



	//--------------------------------------------------------
	// Decodes properly escaped MySQL strings back into C
	// strings
	static String DecodeCharactersForSQL(String result)
	{
		result = ReplaceToken(result, "%26", "&");
		result = ReplaceToken(result, "%5C", "\\");
		result = ReplaceToken(result, "%0D", "\r");
		result = ReplaceToken(result, "%0A", "\n");
		result = ReplaceToken(result, "%27", "'");
		// "%25" must be decoded last. For example, an original "%27" encodes to "%2527", and
		// decoding that last gives back "%27" instead of "'".
		result = ReplaceToken(result, "%25", "%");
		return(result);
	}



	////////////////////////////////////////////////////////////////////////
	// generic functions
	////

	static long Int2ULong(int i)
	{
		long l;

		// The mask is 0xFFFFFFFF, so -1 gives 4294967295.
		l = i & (0x7fffffffL + 0x7fffffffL + 1L);
		return(l);
	}



	static int Short2UInt(short s)
	{
		int i;

		// The mask built here is 0xFFFF, so (short)-1 gives 65535.
		i = 0x7fff;
		i = i + 0x7fff;
		i++;
		return(s & i);
	}



	static Date DateFromClientTime( int datetime )
	{
		// Widening to long before multiplying keeps int overflow out of the millisecond value. A
		// negative int still stays negative.
		long	utcTime = datetime;	//have to convert from int since sign extension won't work
		utcTime *= 1000;			//convert from seconds-since-1970 (Unix Server) to milliseconds-since-1970 (Java)
		return(new Date(utcTime));
	}

	static Date DateFromClientTime(long datetime)
	{
		long utcTime;

		utcTime = datetime * 1000; //convert from seconds-since-1970 (Unix Server) to milliseconds-since-1970 (Java)
		return(new Date(utcTime));
	}


	static Date AdjustClientDateForDST(Date serverDate, TimeZone sTz, boolean clientIsOnDST)
	{
		Date 	clientDate;

		clientDate = new Date(serverDate.getTime());

		// Only dates inside sTz's daylight time are moved, by one hour in either direction.
		if(sTz.inDaylightTime(clientDate))
		{
			long time = clientDate.getTime();
            if (clientIsOnDST)
                time += 1000 * 60 * 60;    //add an hour
            else
                time -= 1000 * 60 * 60;    //subtract an hour
            clientDate.setTime(time);
		}
		return(clientDate);
	}




	static int IntClientTimeFromDate(Date date)
	{
		int secTime;

		// Dates after early 2038 overflow the int seconds value.
		secTime = (int)(date.getTime() / 1000);
		return(secTime);
	}




	static long LongClientTimeFromDate(Date date)
	{
		long secTime;

		secTime = date.getTime() / 1000;
		return(secTime);
	}



	// Returns the local time converted from the gmt time, given a
	// specified time zone.
	static long GMTToLocal(long gmtSecTime, TimeZone tz)
	{
		int[] offsets;
		offsets = new int[2];       //receives the raw and the DST offset
		long localSecTime;       //The timezone offset is *added* to gmt time

		// Passing false treats the millisecond value as GMT. The offset is the raw offset plus the
		// DST offset, in milliseconds. For example, -5h plus 1h gives -14400 s.
		tz.getOffset(gmtSecTime * 1000, false, offsets);
		localSecTime = gmtSecTime + ((offsets[0] + offsets[1]) / 1000);
		return(localSecTime);
	}


	// Returns the gmt time converted from the local time, given a
	// specified time zone.
	static long LocalToGMT(long localSecTime, TimeZone tz)
	{
		int[] offsets;
		offsets = new int[2];       //receives the raw and the DST offset
		long gmtSecTime;         //The timezone offset is *subtracted* from local time

		// Passing true treats the value as local wall time when choosing the DST offset.
		tz.getOffset(localSecTime * 1000, true, offsets);
		gmtSecTime = localSecTime - ((offsets[0] + offsets[1]) / 1000);
		return(gmtSecTime);
	}


	/**
	 * For countries with multiple time zones, they can have the same offset
	 * from GMT at the same time in the same year but be in different time
	 * zones. Explicitly check for this, and return the zone's display name instead.
	 */
	static String GetTimezoneID(TimeZone tz)
	{
		String tid = tz.getID();
		TimeZone ttz = TimeZone.getTimeZone(tid);
		// The ID differs only when the lookup did not resolve to this ID. In that case the short
		// display name for the current daylight state is used.
		if(!tid.equals(ttz.getID()))	//Two TimeZones can't have the same ID
		{
			Date 		now;

			now = Calendar.getInstance().getTime();

			tid = tz.getDisplayName(tz.inDaylightTime(now), 0);
		}
		return(tid);
	}





	static String GetSQLDate(Date now)
	{
		Calendar cal;
		String	ret;

		cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0:0"), Locale.getDefault());
		cal.setTime(now);

		// Uses GMT, so near midnight the date can differ from the local date. Month and day are
		// not zero-padded, for example 2024-3-5.
		ret = new String(cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH));
		return(ret);
	}

	static long Max(long a, long b)
	{
		if(a > b)
			return(a);
		return(b);
	}


	static long Min(long a, long b)
	{
		if(a < b)
			return(a);
		return(b);
	}



	/**
	 * The code reads exactly size bytes and stops at the first byte that is zero or negative.
	 * Any byte of 0x80 or above therefore ends the string early.
	 */
	static String readStringFromStream(DataInputStream stream, int size) throws IOException
	{
		String  retString;
		byte[]  tmpBuf = new byte[size];
		int     totByteCnt = 0;

		stream.readFully(tmpBuf); // read in the string
		while(totByteCnt < size && tmpBuf[totByteCnt] > 0)	// locate end of string
			totByteCnt++;
		retString = new String(tmpBuf, 0, totByteCnt);	// translate to regular string

		return(retString);
	}

	////////////////////////////////////////////////////////////////////////
	//////// Endian Conversion Routines
	////////////////////////////////////////////////////////////////////////



	// reverse the byte order of an integer word
	public static int swapword(int value)
	{
		// Expects a value from 0 to 65535. For example, 0x1234 becomes 0x3412. A negative value
		// makes % give a negative remainder.
		return((value % 256) << 8) + (value >>> 8);
	}



	// reverse byte order of an int
	public static int swapint(int value)
	{
		int high = value >>> 16;
		// Keeps the low 16 bits, and the two halves are byte-swapped and exchanged. For example,
		// 0x11223344 becomes 0x44332211.
		int low = value << 16 >>> 16;

		high = swapword(high);
		low = swapword(low);

		return(high + (low << 16));
	}




	////////////////////////////////////////////////////////////////////////
	//LOGGING Routines
	////////////////////////////////////////////////////////////////////////

	public static void Log(String status)
	{
		// Log needs a running server. If GetServer returns null, this throws before anything is
		// printed.
		OTPServer.GetServer().GetLogger().log(status);
		System.out.println(status);
	}



	public static void LogException(Exception e)
	{
		Log(e.toString());
	}

}
