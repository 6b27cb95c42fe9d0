/*
 * Runs the server as its own process and checks the admin flow: the Admin redirect, that an
 * unknown serial leaves the registration form, and that the demo serial starts a 30-day trial
 * shown on the status page with the client port. A shutdown through the admin form must end the
 * process and log the shutdown. A restart must keep the trial and the database script file.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The start, the registration page, the trial, the status page, shutdown and restart, from the start command. */
public class StartTest
{
	@Test
	public void registerStatusShutDownAndRestart() throws Exception
	{
		Process p = ServerFixture.startProcess();
		try
		{
			// Redirects are not followed, so the reply begins with the 302 status and holds its
			// Location.
			String admin = ServerFixture.request("/Admin", null, "Admin:x");
			assertTrue(admin.startsWith("302") && admin.contains("/Milum/OTPAdmin"));
			assertTrue(ServerFixture.get("/Milum/OTPStatus").contains("name=\"serial_number\""));

			// An unknown serial leaves the status page still showing the registration form.
			ServerFixture.post("/Milum/OTPRegister", "serial_number=ABC-123&forceregister=yes");
			assertTrue(ServerFixture.get("/Milum/OTPStatus").contains("name=\"serial_number\""));

			assertTrue(ServerFixture.post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes").contains("Registration updated."));
			String status = ServerFixture.get("/Milum/OTPStatus");
			assertTrue(status.contains("demo") && status.contains("30 days") && status.contains("" + ServerFixture.clientPort));

			ServerFixture.post("/Milum/OTPShutDown", "shutdown=yes");
			// The shutdown form must end the process within 60 seconds.
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertTrue(new String(Files.readAllBytes(new File(ServerFixture.root, "process.log").toPath())).contains("Server shutting down."));

			p = ServerFixture.startProcess();
			status = ServerFixture.get("/Milum/OTPStatus");
			assertTrue(status.contains("demo") && status.contains("30 days"));
			// The trial survives the restart, and the database script file shows the data was
			// written to disk.
			assertTrue(new File(ServerFixture.root, "database/otpserver.script").exists());
		}
		finally
		{
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}
}
