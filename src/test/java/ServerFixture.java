import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * Starts the real server in this JVM on a copy of target/root, with free loopback ports,
 * and talks to it over HTTP as a browser would. Each test class runs in its own JVM.
 */
public class ServerFixture
{
	public static File root;
	public static int httpPort;
	public static int clientPort;
	public static OTPServer server;

	/** Starts the server unregistered. */
	public static OTPServer start() throws Exception
	{
		// There is one server per JVM. Later calls return the first server, whatever root it was
		// given.
		if (server != null)
			return server;
		if (root == null)
			prepareRoot();
		server = new OTPServer(root);
		return server;
	}

	/** Starts the server as its own process, as README's command does, and waits until it has started. */
	public static Process startProcess() throws Exception
	{
		if (root == null)
			prepareRoot();
		// Runs OTPServer's main on the same class path, with the root as its only argument. Output
		// and errors both go to process.log in the root.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "OTPServer", root.getPath())
			.redirectErrorStream(true).redirectOutput(new File(root, "process.log")).start();
		File log = new File(root, "process.log");
		// Polls the log every 100 ms for up to 60 s. It gives up early and throws if the process
		// exits first.
		for (int i = 0; i < 600 && p.isAlive(); i++)
		{
			if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains(" started, version "))
				return p;
			Thread.sleep(100);
		}
		throw new IllegalStateException("server did not start");
	}

	/** A fresh copy of target/root with free loopback ports; settings may be edited before the start. */
	public static void prepareRoot() throws Exception
	{
		root = Files.createTempDirectory("otproot").toFile();
		copy(new File("target/root"), root);
		// The ports are free when chosen but are not held, so the server binds them later. Both
		// servers listen on loopback only.
		httpPort = freePort();
		clientPort = freePort();
		edit("config/http-server.props", "org.w3c.jigsaw.port", "" + httpPort, "org.w3c.jigsaw.host", "127.0.0.1",
			"org.w3c.jigsaw.http.socket.SocketClientFactory.bindAddress", "127.0.0.1");
		edit("config/otpserver.props", "clientport", "" + clientPort, "bindaddress", "127.0.0.1");
	}

	/** Starts the server and enters the serial "demo" on the registration page. */
	public static OTPServer startTrial() throws Exception
	{
		start();
		post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes");
		return server;
	}

	/**
	 * keyValues alternates key and value, so an odd count throws on the last key. Properties.store
	 * rewrites the whole file and drops its comments and key order.
	 */
	public static void edit(String file, String... keyValues) throws Exception
	{
		File f = new File(root, file);
		Properties p = new Properties();
		InputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		OutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
	}

	public static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port, which is released at once.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Recursive copy. Files.copy fails if a target file already exists, so the target must be a
	 * fresh directory.
	 */
	private static void copy(File from, File to) throws Exception
	{
		to.mkdirs();
		for (File f : from.listFiles())
		{
			if (f.isDirectory())
				copy(f, new File(to, f.getName()));
			else
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		}
	}

	public static String get(String path) throws Exception
	{
		return request(path, null, "Admin:x");
	}

	public static String post(String path, String form) throws Exception
	{
		return request(path, form, "Admin:x");
	}

	/** GET (form null) or form POST; credentials null sends none. Returns the status, the Location if any, then the body, a line each. */
	public static String request(String path, String form, String credentials) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		// Redirects are returned rather than followed, so a 302 and its Location can be checked.
		c.setInstanceFollowRedirects(false);
		if (credentials != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("ISO-8859-1"));
		}
		int status = c.getResponseCode();
		// From 400 up the body comes from the error stream. If that is null the body is left
		// empty.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(body);
		String location = c.getHeaderField("Location");
		// A redirect gives "302\nLocation: /x\n" followed by the body. The body is read as
		// ISO-8859-1, so each byte maps to one char.
		return status + "\n" + (location == null ? "" : "Location: " + location + "\n") + body.toString("ISO-8859-1");
	}
}
