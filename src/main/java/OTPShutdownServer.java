/**
 * Thread that shuts down the OTP server if it is not done, then Jigsaw unless hooks are active,
 * then exits the VM.
 */
public class OTPShutdownServer extends Thread {

  public OTPShutdownServer() {}

  public void run() {
    
    if (OTPServer.GetServer() != null) {
      
      if (!OTPServer.GetServer().Done())
	OTPServer.GetServer().ShutDown();
      
	
      if (!OTPServer.GetServer().ShutdownHooksActive()) {

	OTPServer.GetServer().GetJigsawServer().shutdown();
      }
    }
    
    System.exit(0);
  }
}
