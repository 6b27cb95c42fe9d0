/**
 * Background thread that stops Jigsaw when no shutdown hooks are active, logs each step, then
 * exits the VM with status 0.
 */
public class OTPShutdownFull extends Thread {

  public OTPShutdownFull() {}

  public void run() {
    
    if (OTPServer.GetServer() != null) {
		
	if (!OTPServer.GetServer().ShutdownHooksActive()) {
	    
	    System.out.println("Shutting down jigsaw");	    
	    
	    OTPServer.GetServer().GetJigsawServer().shutdown();
	}
    }
    System.out.println("Shutting down vm");
    System.exit(0);
  }
}
