/**
 * Thread that shuts down the OTP server if it exists and is not already done.
 */
public class OTPShutdownHook extends Thread {

  public OTPShutdownHook() {}

  public void run() {
    
    if (OTPServer.GetServer() != null &&
	!OTPServer.GetServer().Done()) {
      
      OTPServer.GetServer().ShutDown();
    }
  }
}
