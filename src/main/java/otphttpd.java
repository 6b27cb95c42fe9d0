/**
 * The Jigsaw daemon class named in config/server.props (http-server.org.w3c.jigsaw.daemon.class)
 * when the server runs plain HTTP. OTPSSLActivate switches that entry between this class and
 * otphttpsd.
 */
public class otphttpd extends org.w3c.jigsaw.http.httpd
{
}
