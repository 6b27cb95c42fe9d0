/*
 * Static helpers for debug text: a hex dump of byte arrays, a printable form of text with control
 * characters escaped, space padding to a width, and a shared line reader on standard input.
 */
package com.valvonex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Util
{
	public static String hexPrint(byte[] data)
    {
		return hexPrint(data, data.length);
	}

	public static String hexPrint(byte[] data, int length)
    {
		// A length beyond the array is clamped to it, so callers can pass a maximum.
		if(length > data.length)
			length = data.length;

		String temp;
		StringBuffer buffer = new StringBuffer();

		// Each pass dumps up to ten bytes: hex pairs first, then the same bytes as characters.
		for(int i = 0; i < length; i += 10)
        {
			int j;

			for(j = 0; (i+j < length) && (j < 10); j++)
            {
				int value;

				value = data[i+j] & 0xFF;
				// Prefixing "00" and keeping the last two characters zero-pads the hex: 0x0A gives
				// "000a", then "0a".
				temp = "00" + Integer.toHexString(value);
				buffer.append(temp.substring(temp.length()-2,temp.length()));
				buffer.append(" ");
			}

			// pad the end
			for(; j < 10; j++)
				buffer.append("   ");

			buffer.append("     ");

			for(j = 0; (i+j < length) && (j < 10); j++)
            {
				char ascii = (char)(data[i+j] & 0xFF);

				if(ascii == (byte)'\r')
					buffer.append("");

				else if(ascii == (byte)'\n')
					buffer.append("");

				else if(ascii == (byte)'\b')
					buffer.append("");

				else if(ascii == (byte)'\t')
					buffer.append("");

				else if(ascii < 32)
                {
					// Other control codes use caret notation: XOR with 64 maps 1 to 'A', giving
					// "^A".
					buffer.append('^');
					buffer.append((char)(ascii^64));
				}
                else if(ascii > 126)
                {
					buffer.append("");
					buffer.append(Integer.toHexString((int)ascii));
				}
                else
					buffer.append(ascii);
			}

			buffer.append("");
		}

		return buffer.toString();
	}

	public static String prettyPrint(byte[] data)
    {
		// Turns the bytes into a string with the platform default charset.
		return prettyPrint(new String(data,0,data.length));
	}

	public static String prettyPrint(Object object)
    {
		String out;
		char ascii[];
		StringBuffer buffer = new StringBuffer();

		if(object == null)
			return "null";
		else
			ascii = object.toString().toCharArray();

		for(int j = 0; j < ascii.length;j++)
        {
			if(ascii[j] == (byte)'\r')
				buffer.append("");

			else if(ascii[j] == (byte)'\n')
				buffer.append("");

			else if(ascii[j] == (byte)'\b')
				buffer.append("");

			else if(ascii[j] == (byte)'\t')
				buffer.append("");

			else if(ascii[j] < 32)
            {
				buffer.append('^');
				buffer.append( (char)(ascii[j]^64));
			}
            else if(ascii[j] > 126)
            {
				buffer.append("");
				buffer.append(Integer.toHexString(ascii[j]));
			}
            else
				buffer.append(ascii[j]);
		}

		out = buffer.toString();
		return out;
	}
    
	public static String justifyLeft(String str, int length)
    {
		int len = str.length();

		if(len == length)
			return str;

		StringBuffer buffer = new StringBuffer(str);

		// A string already longer than length comes back unchanged, since the loop then runs zero
		// times.
		for (int i = 0; i < length - len; ++i)
			buffer.append(" ");

		return buffer.toString();
	}

	public static String justifyRight(String str, int length)
    {
		int len = str.length();

		if(len == length)
			return str;

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < length - len; ++i)
			buffer.append(" ");

		// pad front
		buffer.append(str);

		return buffer.toString();
	}

	/**
	 * One reader wraps System.in for all callers, so input it has already buffered stays available
	 * to the next readLine call.
	 */
	private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	public static String readLine() throws IOException
    {
		return reader.readLine();
	}

	private Util() {} // static class
}
