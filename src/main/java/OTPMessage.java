/*
 * Reads and writes a binary message format in which byte order is chosen per message. The reading
 * constructor reads the first int as a version; a value above 256 means the sender's byte order is
 * reversed, so swapbytes is set and every later multi-byte read and write is swapped. It then
 * reads the size, pulls the remainder of the message into msgBuffer and parses the header fields
 * from it, after which the read methods consume msgBuffer at bufferIndex instead of the stream.
 * Writes always go straight to outbound, which must be set with SetOutStream first. The other
 * constructors build messages that read directly from a stream or only carry over a swap setting.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OTPMessage
{
	private Socket		clientSocket;
	private DataInputStream inbound;
	private int msgVersion;		// If this is an OEM request, then this is the bklm version
	private int msgSize;
	private String msgMacAddress;	// OEMREQUEST messages don't have this field
	private int msgType;
	private int msgID;		// OEMREQUEST messages don't have this field
	private int msgReplyToID;	// OEMREQUEST messages don't have this field
    private boolean swapbytes;
	/**
	 * Holds the rest of the message once ReadIntoBuffer has run; useBuffer then switches reads
	 * from the stream to this array, and bufferIndex is the next unread byte.
	 */
	private byte [] msgBuffer;
	private boolean useBuffer;
	private int bufferIndex;
	private int version;	
    private DataOutputStream outbound;
	
	int GetMessageSize() { return msgSize; }
	String GetMessageMacAddress() { return msgMacAddress; }
	int GetMessageID() { return msgID; }
	int GetMessageType() { return msgType; }
	int GetMessageVersion() { return msgVersion; }	// If this is an OEM request, then this is the bklm version
	int GetVersion() { return version; }
	Socket GetSocket() { return clientSocket; }

	void SetOutStream(DataOutputStream out) {outbound = out;}
	DataOutputStream GetOutStream() { return outbound; }
	DataInputStream GetInStream() { return inbound;}
	void SetOutStream(DataInputStream in) { inbound = in;}

	// whether multi-byte values are byte-swapped
	public boolean ShouldSwap() {return swapbytes;}
	public void SetSwap(boolean swapit) { swapbytes = swapit; }
	
	/**
	 * Reading past the end of msgBuffer throws ArrayIndexOutOfBoundsException, which each caller
	 * turns into an IOException; bufferIndex has already moved past the bytes copied before the
	 * overrun.
	 */
	private void CopyBytesFromBuffer( byte [] dst, int numBytes ) throws ArrayIndexOutOfBoundsException
	{
		int i = 0;
		while (i < numBytes)
		    dst[i++] = msgBuffer[bufferIndex++];
	}

	/**
	 * The array starts at no more than 4096 bytes and doubles whenever it is full, capped at
	 * readSize; for 10000 bytes it goes 4096, 8192, 10000. Reading stops early if the server is
	 * done or the stream ends, and any shortfall becomes an IOException.
	 */
	private void ReadIntoBuffer( int readSize ) throws IOException
	{
		if ( readSize < 0 )
			throw new IOException( "Error in client message, invalid message size: " + Integer.toString(msgSize) );

		// grow the buffer as data arrives rather than trusting the declared size up front
		msgBuffer = new byte[Math.min(readSize, 4096)];
		int numRead = 0;
		int dataRead = 0;
		
		while ( (dataRead < readSize) && !OTPServer.GetServer().Done() )
		{
			if ( dataRead == msgBuffer.length )
			{
				// The doubling is computed in long so it cannot overflow int before being capped
				// at readSize.
				byte [] grown = new byte[(int)Math.min((long)readSize, 2L * msgBuffer.length)];
				System.arraycopy( msgBuffer, 0, grown, 0, dataRead );
				msgBuffer = grown;
			}
			numRead = inbound.read( msgBuffer, dataRead, msgBuffer.length-dataRead );
			if ( numRead < 0 )
				break;
			dataRead += numRead;
		}
		
		if( dataRead <  readSize )
			throw new IOException( "Error in client message, expected bytes: " + Integer.toString(readSize) + ", rcvd bytes: " + Integer.toString(dataRead) );

		// From here on every read method takes its bytes from msgBuffer rather than the stream.
		useBuffer = true;
		bufferIndex = 0;
	}
	
	/* logs the message size and raw contents */
	public void DumpMsg()
	{
		OTPUtils.Log( "Msg Size: " + Integer.toString( msgSize ) );
		// The raw bytes are decoded with the platform default charset.
		String data = new String( msgBuffer );
		OTPUtils.Log( "Msg data: " + data );
	}
	
	/* creates an empty message with no input stream */
    public OTPMessage()
    {
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		msgID = 0;
		msgReplyToID = 0;
		msgMacAddress = "";
		swapbytes = false;
		useBuffer = false;
	}

	/**
	 * Only the byte-order setting is copied, so a message built from a received one is written in
	 * that sender's byte order.
	 */
	public OTPMessage(OTPMessage hostMessage)
    {
		clientSocket = null;
		inbound = null;
		msgVersion = 0;
		msgSize = 0;
		msgType = 0;
		msgID = 0;
		msgReplyToID = 0;
		msgMacAddress = "";
		swapbytes = hostMessage.ShouldSwap();
		useBuffer = false;
	}

	/* reads the header and body of a message from a client connection */
    public OTPMessage( DataInputStream is, Socket client, boolean bOEM ) throws IOException, SocketTimeoutException
    {
		swapbytes = false; // default is to not swap the bytes
		clientSocket = client;
		inbound = is;
		useBuffer = false;

        // have to read version manually as it signifies byte ordering also
		msgVersion=is.readInt();
		// Versions are expected to be at most 256; version 1 sent in the reverse order reads as
		// 0x01000000, which is above 256, so swapbytes is set and swapping restores 1.
		swapbytes = ( msgVersion > 256 ) ? true : false;
		if ( swapbytes )
			msgVersion = swapint(msgVersion);
   		// useBuffer is still false, so the size comes from the stream, already byte-swapped if
   		// needed.
   		msgSize = readInt();
   		// Non-OEM sizes are reduced by the 8 bytes already read for version and size, while OEM
   		// requests read 8 bytes beyond the size; a resulting negative count makes ReadIntoBuffer
   		// throw.
   		if ( bOEM )
   			ReadIntoBuffer( msgSize + 8 );
   		else
   			ReadIntoBuffer( msgSize - 8 );

 		// The 16-byte fixed-width address field is present only for non-OEM messages with version
 		// above 1.
 		if ( msgVersion > 1 && !bOEM )
 		    msgMacAddress = readString(16);
		else
		    msgMacAddress = "";
		msgType = readInt();
		// In an OEM request this next int replaces the version read from the header.
		if ( bOEM )
			msgVersion = readInt();
		else
		{
			msgID = readInt();
   		    msgReplyToID = readInt();
   		}
	}
	
	/* this ensure the object only has a ref to the data input stream */
	public OTPMessage( DataInputStream is, boolean swap )
	{
		swapbytes = false;
		clientSocket = null;
		inbound = is;
		swapbytes = swap;
		useBuffer = false;
	}

	/**
	 * Reads a one-byte unsigned length (0 to 255) and then that many bytes, cutting the text at
	 * the first zero byte; length 5 with bytes "ab\0cd" yields "ab", and length 0 yields an empty
	 * string.
	 */
	String readString() throws IOException
	{
      	try
      	{
      		int numChars;
      		if ( useBuffer )
      		    numChars = msgBuffer[bufferIndex++] & 0xff;
      		else
      	    	numChars = inbound.readByte() & 0xff;
      	    if ( numChars > 0 )
      	    {
      	        byte [] strBuffer = new byte[numChars];
      	        if( useBuffer )
      	        	CopyBytesFromBuffer( strBuffer, numChars );
      	        else
      	            inbound.readFully( strBuffer );
      	        int strbuflen=0;
      	        while( strbuflen < numChars && strBuffer[strbuflen] != 0 )
      	        	strbuflen++;
      	        if ( strbuflen != numChars )
      	        	System.out.println( "strbuflen != numChars: " );
      	        return new String(strBuffer, 0, strbuflen);
      	    }
      	    else
      	    	return new String();
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readString." );
		}
	}

	/**
	 * Reads a fixed-width field: exactly maxLength bytes are always consumed, and the text ends at
	 * the first zero byte.
	 */
	String readString(int maxLength) throws IOException
	{
      	try
      	{
      	    byte [] strBuffer = new byte [maxLength];
      	    if( useBuffer )
      	     	CopyBytesFromBuffer( strBuffer, maxLength );
      	    else
      	        inbound.readFully(strBuffer);
     	    int strbuflen=0;
      	    while( strbuflen < maxLength && strBuffer[strbuflen] != 0 )
      	    	strbuflen++;
      	    return new String(strBuffer, 0, strbuflen);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readString." );
		}
	}

	/**
	 * Writes a one-byte length, capped at 255, followed by that many bytes of the string.
	 */
	void	writeString( String s ) throws IOException
	{
		int sLen = s.length();
		if ( sLen > 255 )
			sLen = 255;
		byte numChars = (byte)sLen;
		outbound.writeByte(numChars);
		byte [] strBuffer = s.getBytes();
    	outbound.write(strBuffer, 0, sLen);
	}

	/**
	 * Writes a fixed-width field: "bob" with maxLength 64 writes 3 bytes plus 61 zero bytes, and a
	 * string of maxLength bytes or more is cut to exactly maxLength with no terminating zero.
	 */
	void	writeString( String s, int maxLength ) throws IOException
	{
		byte [] strBuffer = s.getBytes();
		int sLen = strBuffer.length;
		if ( sLen < maxLength )
		{
			outbound.write(strBuffer);
			
			// now send padding
			int extraChars = maxLength - sLen;
			byte [] dummyChars = new byte[extraChars];
			dummyChars[0] = 0;
			outbound.write( dummyChars );
		}
		else
			outbound.write(strBuffer, 0, maxLength);
	}

	boolean readBoolean() throws IOException
	{
        try
        {
      		if ( useBuffer )
      		{
      		    // Any non-zero byte reads as true.
      		    byte bIn = msgBuffer[bufferIndex++];
      		    if ( bIn != 0 )
      		        return true;
      		    else
      		        return false;
      		}
      		else
      	        return inbound.readBoolean();
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readBoolean." );
		}
	}
	
	void writeBoolean( boolean value ) throws IOException
	{
		outbound.writeBoolean( value );
	}

	short readShort() throws IOException
	{
		try
		{
			short result;

      		if ( useBuffer )
      		{
        		byte a = msgBuffer[bufferIndex++];
        		byte b = msgBuffer[bufferIndex++];

				if( swapbytes )
					result = (short)(((b & 0xff) << 8) |(( a & 0xff )) );
				else
					result = (short)(((a & 0xff) << 8) |(( b & 0xff )) );
      		}
			else
			{
				result = inbound.readShort();
				if( swapbytes )
					result = (short)swapword(result & 0xffff);
			}
			return result;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readShort." );
		}
	}

	void writeShort( short i ) throws IOException
	{
		if( swapbytes )
			i = (short)swapword(i & 0xffff);
		outbound.writeShort(i);
	}

	int readInt() throws IOException
	{
		try
		{
			int result;

			// Bytes 01 02 03 04 give 0x01020304 without swapping and 0x04030201 with it.
			if ( useBuffer )
			{
				int a = (msgBuffer[bufferIndex++] & 0xff);
				int b = (msgBuffer[bufferIndex++] & 0xff);
				int c = (msgBuffer[bufferIndex++] & 0xff);
				int d = (msgBuffer[bufferIndex++] & 0xff);

				if( swapbytes )
					result = (int)((d << 24) | (c << 16) | (b << 8) | (a));
				else
					result = (int)((a << 24) | (b << 16) | (c << 8) | (d));
			}
			else
			{
				result = inbound.readInt();
				if( swapbytes )
					result = swapint(result);
			}
			return result;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readInt." );
		}
	}

	void writeInt(int i) throws IOException
	{
		if( swapbytes )
			i = swapint(i);
		outbound.writeInt(i);
	}

	long readLong() throws IOException
	{
		try
		{
			long result;

			if ( useBuffer )
			{
				// Each byte is widened to long so shifts of 32 and more keep their bits.
				long a = (msgBuffer[bufferIndex++] &0xff);
				long b = (msgBuffer[bufferIndex++] &0xff);
				long c = (msgBuffer[bufferIndex++] &0xff);
				long d = (msgBuffer[bufferIndex++] &0xff);
				long e = (msgBuffer[bufferIndex++] &0xff);
				long f = (msgBuffer[bufferIndex++] &0xff);
				long g = (msgBuffer[bufferIndex++] &0xff);
				long h = (msgBuffer[bufferIndex++] &0xff);

				if( swapbytes )
					result = (long)((h << 56) | (g << 48) | (f << 40) | (e << 32) | (d << 24) |(c  << 16) | (b << 8) | (a));
				else
					result = (long)((a << 56) | (b << 48) | (c << 40) | (d << 32) | (e << 24) |(f  << 16) | (g << 8) | (h));
			}
			else
			{
				result = inbound.readLong();
				if( swapbytes )
					result = swaplong(result);
			}
			return result;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readLong." );
		}
	}
	
	void writeLong(long i) throws IOException
	{
		if( swapbytes )
			i = swaplong(i);
		outbound.writeLong(i);
	}

	public byte readByte() throws IOException
	{
		try
		{
			byte result;

      		if ( useBuffer )
      		{
    			result=msgBuffer[bufferIndex++];
      		}
			else
				result=inbound.readByte();
			return result;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readByte." );
		}
	}
	
	public void writeByte( byte val ) throws IOException
	{
		outbound.writeByte(val);
	}

	public void read( byte [] bytes ) throws IOException
	{
		try
		{
			if ( useBuffer )
     	        CopyBytesFromBuffer( bytes, bytes.length );
 		    else
 		        inbound.readFully(bytes);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readBytes." );
		}
	}

	public void write( byte [] bytes ) throws IOException
	{
		outbound.write(bytes);
	}

	public String readNeoBlob() throws IOException
	{
		try
		{
			String result=null;

			int dataLength = readInt();
			// A declared length larger than the bytes left in the buffer is rejected before the
			// array is allocated; a length of zero or less yields an empty string.
			if ( useBuffer && dataLength > msgBuffer.length - bufferIndex )
				throw new ArrayIndexOutOfBoundsException( dataLength );
			if ( dataLength > 0 )
			{
      	        byte [] blobData = new byte[dataLength];
      	        if( useBuffer )
      	        	CopyBytesFromBuffer( blobData, dataLength );
      	        else
      	            inbound.readFully( blobData );
      	        // One trailing zero byte, if present, is dropped from the text.
      	        if ( blobData[dataLength-1]==0 )
      	        	dataLength--;
      	        result = new String(blobData, 0, dataLength);
      	    }
      	    else
      	    	result = new String();
      	    return result;
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			throw new IOException( "Client message error, end of data reached during readNeoBlob." );
		}
	}
	
	public void writeNeoBlob( String blobString ) throws IOException
	{
		byte [] blobData = blobString.getBytes();
		int dataLength = blobData.length;
		// The length goes out through writeInt, so it follows the message's byte order; no
		// terminating zero is added.
		writeInt(dataLength);
		if ( dataLength > 0 )
			outbound.write(blobData);
	}
    
	/**
	 * Exchanges the two bytes of a value in 0..65535; 0x1234 gives 0x3412.
	 */
	public static int swapword( int i )
    {
		int hi = i >>> 8;
		int low = ( i % 256) << 8;
		i = ( low ) + hi;
		return i;
	}
   
	/**
	 * Splits the int into 16-bit halves, swaps the bytes in each and exchanges the halves;
	 * 0x11223344 gives 0x44332211.
	 */
	public static int swapint(int i)
    {
		int hi = i >>> 16;
		int low = i << 16;
		low >>>= 16;
		
		// swap them
		hi = swapword(hi);
		low = swapword(low);
		
		// put them together
		i = (low << 16) + hi;
		return i;
	}

	public static long swaplong(long i)
    {
		long hi = i >>> 32;
		long low = i << 32;
		low >>>= 32;
		
		// swap them
		hi = swapint((int)hi) & 0xffffffffL;
		low = swapint((int)low);
		
		// put them together
		i = (low << 32) + hi;
		return i;
	}
}
