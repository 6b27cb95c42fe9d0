/**
 * The Jigsaw daemon class named in config/server.props (http-server.org.w3c.jigsaw.daemon.class)
 * when the server runs HTTPS. OTPSSLActivate switches that entry between this class and
 * otphttpd.
 */
public class otphttpsd extends org.w3c.jigsaw.https.httpsd
{
}
