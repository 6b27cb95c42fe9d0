import static org.junit.Assert.*;

import java.net.Socket;

import org.junit.Test;

/** The licence: an ended trial closes the admin pages, web logins and the client port, and entering demo again does not restart it. */
public class TrialTest
{
	@Test
	public void endedTrialClosesEverything() throws Exception
	{
		ServerFixture.prepareRoot();
		// The trial start is 31 days back, one past the 30 days. 31 × 24 × 60 × 60 × 1000 =
		// 2,678,400,000 ms, more than an int holds, hence 31L.
		ServerFixture.edit("config/otpserver.props", "serialnumber", "demo",
			"demostart", "" + (System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
		OTPServer server = ServerFixture.start();
		assertTrue(server.WasDemo() && !server.ServerRegistered() && !server.WebClientActive());
		assertTrue(ServerFixture.get("/Milum/OTPStatus").contains("Demo expired"));
		// Entering demo again after the trial has ended must not start a new trial.
		ServerFixture.post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes");
		assertTrue(ServerFixture.get("/Milum/OTPListNames").contains("Demo expired"));
		assertFalse(ServerFixture.request("/otweb/OTPClientLogin", null, null).contains("name=\"password\""));
		try
		{
			// A refused connection is the pass. Any other exception fails the test.
			new Socket("127.0.0.1", ServerFixture.clientPort).close();
			fail("the client port is open");
		}
		catch (java.net.ConnectException e) {}
	}
}
