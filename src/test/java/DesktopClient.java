import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A desktop client for the tests: frames a request as an OTPMessage (version, size, 16-byte MAC,
 * type, message id, reply-to id, body), in network or swapped byte order, and reads the reply
 * body with OTPMessage's own readers.
 */
public class DesktopClient
{
	public Socket sock;
	public String mac;
	public boolean swap;
	private OTPMessage body;
	private ByteArrayOutputStream bytes;
	private int nextID = 1;
	private DataInputStream in;

	public DesktopClient(int port, String mac, boolean swap) throws Exception
	{
		sock = new Socket("127.0.0.1", port);
		// A missing reply makes a read throw after 5 s instead of hanging the test.
		sock.setSoTimeout(5000);
		this.mac = mac;
		this.swap = swap;
		// a read of n bytes waits for all n, as the replies are read straight off the socket
		in = new DataInputStream(new FilterInputStream(sock.getInputStream())
		{
			public int read(byte[] b, int off, int len) throws IOException
			{
				int n = 0;
				// Reads until len bytes have arrived or the stream stops. It returns -1 only when
				// nothing at all was read.
				for (int k; n < len && (k = super.read(b, off + n, len - n)) > 0; )
					n += k;
				return n == 0 && len > 0 ? -1 : n;
			}
		});
	}

	/** Starts a request of this type; write its body into the returned message. */
	public OTPMessage start(int type) throws Exception
	{
		body = new OTPMessage();
		body.SetSwap(swap);
		bytes = new ByteArrayOutputStream();
		body.SetOutStream(new DataOutputStream(bytes));
		body.writeInt(type);
		body.writeInt(nextID++);
		// A request is not a reply, so its reply-to id is 0.
		body.writeInt(0);
		return body;
	}

	/** Sends the request and returns a message that reads the reply from the socket. */
	public OTPMessage send() throws Exception
	{
		byte[] b = bytes.toByteArray();
		OTPMessage frame = new OTPMessage();
		frame.SetSwap(swap);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		frame.SetOutStream(new DataOutputStream(all));
		// Version 2 carries the MAC and version 1 does not. The size is 8 plus 16 for a MAC plus
		// the body, and the body already holds 12 bytes of ids. So identify with a MAC counts 36
		// plus the name.
		frame.writeInt(mac == null ? 1 : 2);
		frame.writeInt(8 + (mac == null ? 0 : 16) + b.length);
		if (mac != null)
			frame.writeString(mac, 16);
		frame.write(b);
		sock.getOutputStream().write(all.toByteArray());
		// The reply is read from the socket in the same byte order as the request.
		return new OTPMessage(in, swap);
	}

	/**
	 * Sends a request whose body is these fields: Integer, Long, Short, Boolean, String
	 * (length-prefixed), byte[] (as they are), or an object written by its WriteAsNeoObject.
	 */
	public OTPMessage request(int type, Object... fields) throws Exception
	{
		OTPMessage m = start(type);
		for (Object f : fields)
		{
			if (f instanceof Integer)
				m.writeInt((Integer)f);
			else if (f instanceof Long)
				m.writeLong((Long)f);
			else if (f instanceof Short)
				m.writeShort((Short)f);
			else if (f instanceof Boolean)
				m.writeBoolean((Boolean)f);
			else if (f instanceof String)
				m.writeString((String)f);
			else if (f instanceof byte[])
				m.write((byte[])f);
			else
				f.getClass().getMethod("WriteAsNeoObject", OTPMessage.class).invoke(f, m);
		}
		return send();
	}

	/** Sends the identify message with this name; returns the server's answer (1 = accepted). */
	public int identify(String name) throws Exception
	{
		return request(OTPServer.kIdentify, name).readInt();
	}

	public void close() throws Exception
	{
		sock.close();
	}
}
