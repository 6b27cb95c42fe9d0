/*
 * Drives the SSL admin page against a server run as its own process, which is restarted for the
 * socket changes to take effect. The test self-signs, rejects a bad certificate and requests one,
 * then signs the request with a CA made by keytool, trusts that CA in the server keystore and
 * pastes the signed certificate. It then checks the HTTPS certificate's issuer after a restart,
 * deactivates SSL over HTTPS and checks plain HTTP after another restart. The finally block
 * destroys whichever process is current.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

/** SSL page: self-signed certificate, a bad certificate, certificate request, import of a CA's certificate, HTTPS after restart, deactivate. */
public class SslTest
{
	/**
	 * The password here is also the store password that keytool uses below on the server keystore.
	 */
	static final String kForm = "sslsubmit=Activate&sitename=localhost&company=Example&orgunit=IT&city=Town&state=ST&country=US&password=secret1";

	@Test
	public void selfSignRequestImportRestartAndDeactivate() throws Exception
	{
		Process p = ServerFixture.startProcess();
		File keystore = new File(ServerFixture.root, "keystore/otserver.keystore");
		try
		{
			ServerFixture.post("/Milum/OTPRegister", "serial_number=demo&forceregister=yes");
			assertTrue(ServerFixture.post("/Milum/OTPSSLActivate", kForm + "&selfsign=on&certificate=").contains("created and self-signed"));
			// Activation rewrites the config files to the SSL socket factory and HTTPS daemon
			// class, which only take effect at the next start.
			assertTrue(props().contains("ClientFactory=org.w3c.jigsaw.https.socket.SSLSocketClientFactory") && props().contains("daemon.class=otphttpsd"));

			assertTrue(ServerFixture.post("/Milum/OTPSSLActivate", kForm + "&certificate=garbage").contains("Error updating certificate."));
			// With external set, the reply shows a certificate request, and the request is also
			// written to keystore/otserver.csr, which the signing step reads.
			String request = ServerFixture.post("/Milum/OTPSSLActivate", kForm + "&external=on&certificate=");
			assertTrue(request.contains("-----BEGIN NEW CERTIFICATE REQUEST-----"));

			// a private CA, trusted in the keystore, signs the request; its certificate is pasted in
			File ca = new File(ServerFixture.root, "ca.p12"), signed = new File(ServerFixture.root, "signed.pem");
			// bc:c marks the key as a certificate authority so that gencert can sign with it.
			keytool("-genkeypair", "-alias", "ca", "-keystore", ca.getPath(), "-storepass", "capass", "-keyalg", "RSA", "-dname", "cn=Test CA", "-ext", "bc:c");
			keytool("-exportcert", "-alias", "ca", "-keystore", ca.getPath(), "-storepass", "capass", "-rfc", "-file", ca.getPath() + ".pem");
			// The server keystore must trust the CA before it will take the certificate the CA
			// signs.
			keytool("-importcert", "-alias", "testca", "-noprompt", "-file", ca.getPath() + ".pem", "-keystore", keystore.getPath(), "-storepass", "secret1");
			keytool("-gencert", "-alias", "ca", "-keystore", ca.getPath(), "-storepass", "capass", "-rfc",
				"-infile", new File(ServerFixture.root, "keystore/otserver.csr").getPath(), "-outfile", signed.getPath());
			// The PEM text is URL-encoded because its newlines and plus signs would otherwise
			// break the form body.
			assertTrue(ServerFixture.post("/Milum/OTPSSLActivate", kForm + "&certificate="
				+ URLEncoder.encode(BackupRestoreTest.read(signed), "UTF-8")).contains("Certificate updated."));

			p.destroy();
			p.waitFor(60, TimeUnit.SECONDS);
			p = ServerFixture.startProcess();
			HttpsURLConnection c = https("/Milum/OTPStatus", null);
			assertEquals(200, c.getResponseCode());
			// The issuer proves the restarted server serves the imported certificate, not the
			// self-signed one.
			assertEquals("CN=Test CA", ((X509Certificate)c.getServerCertificates()[0]).getIssuerX500Principal().getName());

			// Deactivating takes the same form with every field blank; it removes the keystore and
			// restores the plain daemon class.
			c = https("/Milum/OTPSSLActivate", "sslsubmit=Deactivate+SSL&sitename=&company=&orgunit=&city=&state=&country=&password=&certificate=");
			assertTrue(body(c).contains("reconfigured to use normal sockets"));
			assertTrue(!props().contains("jigsaw.http.ClientFactory") && props().contains("daemon.class=otphttpd") && !keystore.exists());
			p.destroy();
			p.waitFor(60, TimeUnit.SECONDS);
			p = ServerFixture.startProcess();
			assertTrue(ServerFixture.get("/Milum/OTPStatus").startsWith("200"));
		}
		finally
		{
			p.destroy();
			p.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * Joins both config files so that a single contains check finds a key in either one.
	 */
	static String props() throws Exception
	{
		return BackupRestoreTest.read(new File(ServerFixture.root, "config/http-server.props"))
			+ BackupRestoreTest.read(new File(ServerFixture.root, "config/server.props"));
	}

	static void keytool(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Any non-zero keytool exit fails the test; its output is merged but never read.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
	}

	/* HTTPS as a browser that accepts the server's certificate */
	static HttpsURLConnection https(String path, String form) throws Exception
	{
		// The trust manager accepts every chain and the hostname verifier every host, because the
		// server's certificate is self-signed or from the test CA.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {}
			public void checkServerTrusted(X509Certificate[] chain, String type) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		HttpsURLConnection c = (HttpsURLConnection)new URL("https://127.0.0.1:" + ServerFixture.httpPort + path).openConnection();
		c.setSSLSocketFactory(ssl.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Admin:x".getBytes()));
		if (form != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("ISO-8859-1"));
		}
		return c;
	}

	static String body(HttpsURLConnection c) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.getInputStream().transferTo(out);
		return out.toString("ISO-8859-1");
	}
}
