/*
 * Base thread for importing a comma- or tab-delimited text file record by record. DoImport, called
 * from a subclass's run, marks the database busy and reads the header line through
 * ReadImportFileFormat, which maps each column to the subclass's FindHeader code. It then reads
 * each record with ReadDataLine, splits it with GetTokens and passes the tokens to the subclass's
 * ProcessTokenString, adding up the error counts it returns. Progress and outcome are shown by
 * swapping the busy-reply template, and the busy flag is cleared in a finally block. The base
 * versions of FindHeader, ProcessTokenString and UpdateServerCount return -1, return -1 and do
 * nothing, so a subclass has to override them.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

// OTPImportHandler handles the file reading and
// importing for the import options
//
public class OTPImportHandler extends Thread
{
	// member data
	OTPServer m_Server;
	File m_importFile;
	/**
	 * Holds one entry per header column, either the FindHeader code or -1; ReadImportFileFormat
	 * fills it before any data line is processed.
	 */
	int	m_HeaderIndexArray[];
	int m_nFormatType, m_nNumFields;
	/**
	 * Set by a subclass after it commits a record; it gates the count update and checkpoint at the
	 * end of the import.
	 */
	boolean m_bImportedSome = false;


	// constants
	public static final int cCommaDelimited = 0;
	public static final int cTabDelimited = 1;


	// Constructor
	public OTPImportHandler( OTPServer serv,
		File importFile, int nFormatType )
	{
		m_Server = serv;
		m_importFile = importFile;
		m_nFormatType = nFormatType;
	}


	public void DoImport( String fileTypeName )
	{
		long	nErrCount = 0;

		try
		{
			// The busy flag is set before any reading starts, and the finally block below clears
			// it on every path out of this method.
			m_Server.GetDBAccess().SetBusy(1);
			OTPUtils.UpdateBusyReply("WWW/Milum/importprocess.html");
			if (m_importFile.exists())
			{
				BufferedReader importStream =
					new BufferedReader(new FileReader(m_importFile));
				
				if (  ((m_nFormatType == cCommaDelimited)) ||
					  ((m_nFormatType == cTabDelimited))  )
				{ 
					OTPUtils.Log("Importing " + fileTypeName + " file.");
					// At least one header column must be recognized, otherwise the whole file is
					// rejected and no data line is read.
					if (ReadImportFileFormat( importStream ))
					{
						boolean	bOK = true;

						// Data lines are counted from 1, with the header line not counted.
						int		nLineCount = 1;
						String	dataLine = ReadDataLine(importStream);
						while ( dataLine != null )
						{
							char delimiter;
							if ( m_nFormatType == cCommaDelimited )
							{
								delimiter = ',';
							}
							else // m_nFormatType == cTabDelimited
							{
								delimiter = '\t';
							}
							Vector tokenString = GetTokens( dataLine, delimiter );
							nErrCount += ProcessTokenString( tokenString, nLineCount );
							dataLine = ReadDataLine(importStream);
							nLineCount++;
						}
						OTPUtils.Log("File imported.");
						if (m_bImportedSome)
						{
							UpdateServerCount();
							m_Server.GetDBAccess().CheckpointDB();
						}
						// With errors, the not-complete template has its errcount token filled,
						// for example "3 records with errors in data file."
						if ( nErrCount == 0 )
						{
							OTPUtils.UpdateBusyReply("WWW/Milum/importcomplete.html");
						}
						else
						{
							OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html",
								"|[errcount]|",
								Long.toString(nErrCount) +
								" records with errors in data file." );
						}
					}
					else
					{
						OTPUtils.Log("Invalid file format, import failed.");
						OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html" );
					}
				}
				else
				{
					OTPUtils.Log("Unsupported file format, import failed.");
					OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html" );
				}
				importStream.close();
			}
			else
			{
				OTPUtils.Log("Import file not found.");
				OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html" );
			}
		}
		catch (IOException ioe)
		{
				OTPUtils.Log("IOException while importing -rsp: " + ioe);
				OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			OTPUtils.Log("Invalid file format, number of data fields does not match number of header fields.  Import failed.");
			OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html" );
		}
		catch (Exception e )
		{
				OTPUtils.Log("Exception while importing -rsp: " + e);
				OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
		}
		finally
		{
			m_Server.GetDBAccess().ClearBusy();
		}
	}


	/**
	 * Removes one pair of quotes only when the token both starts and ends with a quote; for
	 * example "\"a\"\"b\"" becomes a""b, keeping the inner quotes.
	 */
	protected String	StripQuotes( String token )
	{
		// check for quotes, strip off
		String newToken = token;

		if ( (token.indexOf((int)'\"') == 0) &&
			(token.lastIndexOf((int)'\"') == (token.length()-1)))
		{
			newToken = token.substring(1,token.length()-1);
		}
		return newToken;
	}


	/**
	 * The header line is split with StringTokenizer, which drops empty columns between adjacent
	 * delimiters and ignores quotes, unlike GetTokens, which splits the data lines.
	 */
	private boolean	ReadImportFileFormat( BufferedReader importStream )
		throws IOException
	{
		boolean	bRet = false;

		// read data line - header line
		String	headerLine = ReadDataLine(importStream);
		String	delimiter;

		if ( m_nFormatType == cCommaDelimited )
		{
			delimiter = ",";
		}
		else // m_nFormatType == cTabDelimited
		{
			delimiter = "\t";
		}

		// tokenize
		StringTokenizer tokenString = new StringTokenizer(headerLine, delimiter);

		// find header matches
		int	nIndex = 0;
		int	nCount = 0;

		// The array size comes from the token count, so each header column has exactly one slot.
		m_nNumFields = tokenString.countTokens();
		m_HeaderIndexArray = new int[m_nNumFields];
		while ( tokenString.hasMoreTokens() )
		{
			String token = tokenString.nextToken();

			token = StripQuotes( token );

			nIndex = FindHeader( token );
			if ( nIndex != -1 )
			{
				// Matching any single column is enough to accept the header.
				bRet = true;
			}
			m_HeaderIndexArray[nCount] = nIndex;
			nCount++;
		}
		return( bRet );
	}

	protected int FindHeader( String headerName )
	{
		return -1;
	}

	/**
	 * Reads characters until a CR or LF that falls outside quotes, so a quoted field can hold line
	 * breaks and span physical lines. With CR LF endings, the LF left over after the CR comes back
	 * as an empty string on the next call.
	 */
	private String	ReadDataLine( BufferedReader importStream )
		throws IOException
	{
		boolean	bEndOfLine = false;
		boolean	bStartQuote = false;
		boolean	bCharsRead = false;

		StringBuffer tokenLine = new StringBuffer();
		int nSingleChar = importStream.read();

		while ( !(nSingleChar == -1) && !(bEndOfLine) )
		{
			bCharsRead = true;
			// Each quote flips the in-quote state, so a doubled quote "" leaves the state
			// unchanged.
			if ( nSingleChar == (int)'\"' )
			{
				// check quote mark
				// if this is the first, and there is none
				// right after, we need the next line
				if ( bStartQuote )
				{
					bStartQuote = false;
				}
				else
				{
					bStartQuote = true;
				}
				tokenLine.append((char) nSingleChar);
			}
			else if (  (nSingleChar == (int)'\r') ||
					   (nSingleChar == (int)'\n') )
			{
				// check for starting or ending quote
				// if we don't have closing quote
				// we need to keep reading for the curr
				if ( bStartQuote )
				{
					tokenLine.append((char) nSingleChar);
				}
				else
				{
					// we have hit the break between
					// the end of line and the beginning of the next
					bEndOfLine = true;
				}
			}
			else
			{
				tokenLine.append((char) nSingleChar);
			}
			nSingleChar = importStream.read();
		}

		// Returns null only when the stream ended before any character was read; a blank line
		// returns an empty string.
		if ( bCharsRead )
		{
			return( tokenLine.toString() );
		}
		else
		{
			return( null );
		}
	}


	/**
	 * Splits on the delimiter outside quotes and keeps the quotes in each token for StripQuotes to
	 * remove later; for example a,"b,c",,d gives a, "b,c", "," and d.
	 */
	protected Vector GetTokens( String dataLine, char delimiter )
	{
		boolean	bQuoted = false;

		Vector tokens = new Vector();
		StringBuffer token = new StringBuffer();

		for ( int i=0; i < dataLine.length(); i++ )
		{
			char nSingleChar = dataLine.charAt(i);
			if ( nSingleChar == '"' )
			{
				if ( bQuoted )
				{
					bQuoted = false;
				}
				else
				{
					bQuoted = true;
				}
				token.append(nSingleChar);
			}
			else if ( nSingleChar == delimiter )
			{
				if ( bQuoted )
				{
					token.append(nSingleChar);
				}
				else
				{
					if ( token.length() == 0 )
					{
						// The lone delimiter stands in for an empty field, so the subclass can
						// skip it while still counting its column position.
						token.append(nSingleChar);	// pad for erroneous import
					}
					tokens.add(token.toString());
					token = new StringBuffer();
				}
			}
			else
			{
				token.append(nSingleChar);
			}
		}
		// A trailing empty field after the last delimiter yields no token.
		if ( token.length() > 0 )
		{
			tokens.add(token.toString());
		}
		return( tokens );
	}



	protected long	ProcessTokenString( Vector tokenString, int nLineCount )
	{
		return(-1);
	}

	protected void UpdateServerCount()
	{
	}

}
