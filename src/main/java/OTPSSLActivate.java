/*
 * Serves an administration page that switches a Jigsaw-based web server between normal sockets and
 * SSL by managing a Java keystore. A GET fills an HTML template with the stored SSL settings and
 * chooses a gate page if needed, while a POST may deactivate SSL, import a pasted certificate, or
 * create a keystore that is self-signed and/or used to produce a certificate request. get and
 * handle first set the four path fields that the form, reply and keytool helpers read, so those
 * helpers rely on one of them having run. Each keytool step runs the JDK keytool in a child
 * process through RunKeytool. Successful activation or deactivation rewrites the server's props
 * files, and the outcome is saved as a new SSLSettings object.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.w3c.jigsaw.forms.URLDecoder;
import org.w3c.jigsaw.frames.PostableFrame;
import org.w3c.jigsaw.html.HtmlGenerator;
import org.w3c.jigsaw.http.Reply;
import org.w3c.jigsaw.http.Request;
import org.w3c.tools.resources.Attribute;
import org.w3c.tools.resources.AttributeRegistry;
import org.w3c.tools.resources.StringAttribute;

public class OTPSSLActivate extends PostableFrame
{
	/**
	 * Index returned by the attribute registry for the "name" string attribute registered in the
	 * static block below; it stays -1 until that block has run.
	 */
	protected static int ATTR_NAME = -1;
	protected String username, permname, groupname;
	protected String selection = "-1";
	  
  /**
   * The four path fields are null until get or handle assigns them, and they are reassigned on
   * every request.
   */
  protected String m_keytoolPath;
  protected String m_keystorePath;
  protected String m_certFilePath;
  protected String m_reqFilePath;
  
  /**
   * Registers a "name" string attribute for this class with the Jigsaw attribute registry when the
   * class loads; the class must resolve under the unqualified name "OTPSSLActivate", and if that
   * lookup fails the whole JVM exits.
   */
  static
  {
    Class         cls = null;
    Attribute     attr = null;    

    try
    {
      cls = Class.forName("OTPSSLActivate");
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      System.exit(1);
    }
    attr = new StringAttribute("name", null, 2);    
    ATTR_NAME = AttributeRegistry.registerAttribute(cls, attr);
  }

	/**
	 * Loads ssl.html from under the server root and replaces its |[...]| tokens in turn: stored
	 * identity fields, the pasted certificate file, a button label, help text and per-field
	 * "disabled" flags, and finally msg. On an IOException the generator is returned holding only
	 * the page head and body tag.
	 */
	protected HtmlGenerator generateForm(String msg)
	{
		// Generate the form from the specified template
		OTPHtmlGenerator g = new OTPHtmlGenerator("Secure Socket Activation");		
		g.emitBODYTag(false);	
				
		byte[] content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Milum/ssl.html");
		  String template = OTPUtils.StringFromFile(inf); 
      
		  SSLSettings settings = OTPServer.GetServer().GetSSLSettings();
		  template = OTPUtils.ReplaceToken(template, "|[sitename]|", settings.GetSiteName());
		  template = OTPUtils.ReplaceToken(template, "|[company]|", settings.GetCompany());
		  template = OTPUtils.ReplaceToken(template, "|[orgunit]|", settings.GetOrg());
		  template = OTPUtils.ReplaceToken(template, "|[city]|", settings.GetCity());
		  template = OTPUtils.ReplaceToken(template, "|[state]|", settings.GetState());
		  template = OTPUtils.ReplaceToken(template, "|[country]|", settings.GetCountry());		  
		  template = OTPUtils.ReplaceToken(template, "|[password]|", settings.GetPassword());
		  
		  // m_certFilePath must already have been set by get or handle.
		  File certFile = new File(m_certFilePath);		  
		  if (certFile.exists())
		  {
		    FileInputStream fis = new FileInputStream(certFile);
		    // The buffer is one byte longer than the file and is filled by a single read call; the
		    // bytes are decoded with the platform default charset.
		    int nLen = (int)certFile.length()+1;
				byte[] bytes = new byte[nLen];		    
        fis.read(bytes);
        fis.close();
        String certreq = new String(bytes);
        template = OTPUtils.ReplaceToken(template, "|[certificate]|", certreq);		  
		  }
		  else
		  {
		    template = OTPUtils.ReplaceToken(template, "|[certificate]|", "");
		  }
		  
		  // Having a keystore locks every identity field and enables the deactivate button, while
		  // having none does the reverse. For example, Keystore true and Active false gives the
		  // label "Update Certificate(s)" and help text saying deactivation is needed to change
		  // the information.
		  if (settings.Keystore())
		  {
		    template = OTPUtils.ReplaceToken(template, "|[certaction]|", "Update Certificate(s)");		    
		    if (settings.Active())
		    {
		      template = OTPUtils.ReplaceToken(template, "|[deactivatemsg]|", "To revert " + OTPServer.GetServer().fAppName + " Server to normal sockets, click on the Deactivate SSL button and then shut down and restart the server.");
		    }
		    else
		    {
          template = OTPUtils.ReplaceToken(template, "|[deactivatemsg]|", "To change any of your certificate information click on the Deactivate SSL button.");		      
		    }
		    
		    template = OTPUtils.ReplaceToken(template, "|[deactivatessldisable]|", "");
		    template = OTPUtils.ReplaceToken(template, "|[sitedisable]|", "disabled");
 		    template = OTPUtils.ReplaceToken(template, "|[compdisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[oudisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[citydisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[statedisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[codisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[pwdisable]|", "disabled");
		    template = OTPUtils.ReplaceToken(template, "|[disablemsg]|", "You may not change any of the above fields once you create your certificate.  If you need to make changes, you must first Deactivate SLL and then create a new certificate.");
		  }
		  else
		  {
		    template = OTPUtils.ReplaceToken(template, "|[certaction]|", "Create Certificate(s)");
        template = OTPUtils.ReplaceToken(template, "|[deactivatemsg]|", "Once you create a self-signed certificate, or import an external certificate, the " + OTPServer.GetServer().fAppName + " Server will be reconfigured to use SSL and must be shut down and then restarted.");		    
		    template = OTPUtils.ReplaceToken(template, "|[deactivatessldisable]|", "disabled");
 		    template = OTPUtils.ReplaceToken(template, "|[sitedisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[compdisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[oudisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[citydisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[statedisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[codisable]|", "");
 		    template = OTPUtils.ReplaceToken(template, "|[pwdisable]|", "");
		    template = OTPUtils.ReplaceToken(template, "|[disablemsg]|", "Please do not use the backslash character '\\' in any of the above fields.");
		  }
						  
		  // Replaced last, so an empty msg simply clears the error slot.
		  template = OTPUtils.ReplaceToken(template, "|[errmsg]|", msg);
		  g.append(template);
    }
    catch(IOException ioex)
    {    	
    }
    return g;
  }

  /**
   * Loads sslserialnum.html and fills only its |[updatemsg]| token with msg; like generateForm, it
   * returns a bare page if the template cannot be read.
   */
  protected HtmlGenerator generateSNForm(String msg)
	{
		// Generate the SN form from the specified template
		OTPHtmlGenerator g = new OTPHtmlGenerator("Secure Socket Layer Serial Number");		
		g.emitBODYTag(false);	
				
		byte[] content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Milum/sslserialnum.html");
		  String template = OTPUtils.StringFromFile(inf);       
      
		  OTPServer.GetServer().GetSSLSettings();
		  template = OTPUtils.ReplaceToken(template, "|[updatemsg]|", msg);
		  
		  g.append(template);
    }
    catch(IOException ioex)
    {    	
    }
    return g;
	}
	
	/**
	 * Chooses the page a GET shows. An unregistered server gets the registration page, and a
	 * registered server without SSL enabled gets the unauthorized page. A busy server gets the
	 * busy page, and otherwise the settings form is shown with no message.
	 */
	protected final HtmlGenerator generateForm()
	{
	  if (OTPServer.GetServer().ServerRegistered()) 
    {
      if (OTPServer.GetServer().SSLActive())
      {
        if (OTPServer.GetServer().IsBusy())
        {
          return OTPUtils.GenerateBusyReply(getServer(), false);
        }
        else
        {
          return generateForm("");
        }
      }
      else
      {
        return OTPUtils.GetUnathorizedPage(getServer(), "Secure Sockets", "You do not have a registered copy of " + OTPServer.GetServer().fAppName + " Secure Sockets.");
      }
    }
      
    return OTPUtils.GetRegistrationPage(getServer(), true);    
	}
	
	/**
	 * Fills sslresponse.html with the three messages and with the certificate request file, if one
	 * exists. After GenerateCertRequest succeeds, the request text therefore appears on this page
	 * for the user to copy.
	 */
	protected HtmlGenerator generateReply(String msg, String msg2, String restartmsg)
	{
		// Generate the form from the specified template
		OTPHtmlGenerator g = new OTPHtmlGenerator("Secure Socket Layer");		
		g.emitBODYTag(false);	
				
		byte[] content = null;
		try
		{
			File inf = new File(getServer().getRootDirectory(), "WWW/Milum/sslresponse.html");
		  String template = OTPUtils.StringFromFile(inf); 
      
      template = OTPUtils.ReplaceToken(template, "|[msg]|", msg);
      template = OTPUtils.ReplaceToken(template, "|[msg2]|", msg2);
      template = OTPUtils.ReplaceToken(template, "|[restartmsg]|", restartmsg);

      File certreqFile = new File(m_reqFilePath);		  
		  if (certreqFile.exists())
		  {
		    FileInputStream fis = new FileInputStream(certreqFile);
		    // Read the same way as the certificate in generateForm: one read into a buffer one
		    // byte longer than the file.
		    int nLen = (int)certreqFile.length()+1;
				byte[] bytes = new byte[nLen];		    
        fis.read(bytes);
        fis.close();
        String certreq = new String(bytes);
        template = OTPUtils.ReplaceToken(template, "|[certreq]|", certreq);        		  
		  }
		  else
		  {
		    template = OTPUtils.ReplaceToken(template, "|[certreq]|", "");
		  }
		  
		  g.append(template);
    }
    catch(IOException ioex)
    {    	
    }
    return g;
	}

	/**
	 * Any exception while building the page is turned into a page that shows the exception text,
	 * so the GET still answers with status 200; the reply is marked no-cache.
	 */
	public Reply get(Request request)
	{
    Reply    reply;
    reply = createDefaultReply(request, 200);
    
    // The keytool path is java.home plus "/bin/keytool"; if no executable is found there, exec
    // throws and RunKeytool reports failure.
    m_keytoolPath = System.getProperty("java.home") + "/bin/keytool";
	  m_keystorePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.keystore";
	  m_reqFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.csr";
	  m_certFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.cer";

    try
    {
			reply.setStream(generateForm());
    }
	  catch(Exception ex)
    {
      HtmlGenerator g = new HtmlGenerator(OTPServer.GetServer().fAppName + " Error");
      g.append(ex.toString());
      reply.setStream(g);
    }

    reply.setNoCache();    

    return (reply);
	}

	/**
	 * Handles the POSTed form. The order is: a busy check, reading the fields, then the
	 * required-field rule, then one action (deactivate, import, or generate), and finally saving
	 * the settings. Example: no keystore, sitename "host1", password given and only selfsign
	 * ticked runs genkey, then selfcert, then the props rewrite, and saves Keystore true and
	 * Active true.
	 */
	public Reply handle(Request request, URLDecoder data) {
	  
    Reply reply = createDefaultReply(request, 200);
    
    m_keytoolPath = System.getProperty("java.home") + "/bin/keytool";
	  m_keystorePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.keystore";
	  m_reqFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.csr";
	  m_certFilePath = getServer().getRootDirectory().getPath() + "/keystore/otserver.cer";

    // While the server is busy no form value is read and nothing is changed.
    if (OTPServer.GetServer().IsBusy())
    {
      reply.setStream(OTPUtils.GenerateBusyReply(getServer(), false));
    }
    else
    {
      String  choice  = data.getValue("sslsubmit");
      String sitename = data.getValue("sitename");
		  String company  = data.getValue("company");
		  String orgunit  = data.getValue("orgunit");
		  String city     = data.getValue("city");
		  String state    = data.getValue("state");		  
		  String country  = data.getValue("country");          
		  String password = data.getValue("password");
		  String selfsign = data.getValue("selfsign");
		  String external = data.getValue("external");
		  SSLSettings sslSettings = OTPServer.GetServer().GetSSLSettings();
		  
		  // These start from the stored settings, are updated as steps succeed, and are what gets
		  // saved at the end.
		  boolean bActive = sslSettings.Active();
		  boolean bKeystore = sslSettings.Keystore();
		  String msg = "";
		  String msg2 = "";
      String restartmsg = "";
      boolean bError = false;
		  
      // Once a keystore exists, the stored identity and password replace whatever was posted. The
      // disabled fields therefore cannot change them, and keytool keeps using the password the
      // keystore was built with.
      if (bKeystore)
      {
        //dont allow changes to these fields
        //if they have a keystore
        password = sslSettings.GetPassword();
        sitename = sslSettings.GetSiteName();
        company = sslSettings.GetCompany();
        orgunit = sslSettings.GetOrg();
        city = sslSettings.GetCity();
        state = sslSettings.GetState();		  
        country = sslSettings.GetCountry();
      }
      else if (sitename.length() == 0 || password.length() == 0)
      {
        //sitename and password are required fields
        msg = "You must enter a sitename and password for your certificate at minimum.";
			  reply.setStream(generateForm(msg));		
        return reply;
      }
      
      // The action is chosen by the label of the submit button.
      if (choice.equals("Deactivate SSL"))
      {
        //restore server for non-ssl operation
        if (ConfigureServerForSSL(false, ""))
        {
          bActive = false;
          bKeystore = false;        
          restartmsg = OTPServer.GetServer().fAppName + " Server has been reconfigured to use normal sockets.  You must shut down and restart the server to complete this process.";
          msg2 = "Note: All users, including the "+OTPServer.GetServer().fAppName+" Administrator will need to use http://sitename:8001/Admin to access the server Admin pages or http://sitename:8001 to access the web client from this point forward.";
        }
        else
        {
          msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " + OTPServer.GetServer().fAppName + " techinal support.";
		    }
      }
		  else
      {
        // See if a certificate was given
        String certText = data.getValue("certificate");
        // A pasted certificate takes priority over the selfsign and external checkboxes.
        if (certText.length() > 0)
        {
          // Create a new keystore and cert file
          try
          {
            File certfile = new File(m_certFilePath);		  
		        if (!certfile.exists())
		          certfile.createNewFile();
			      
            // The certificate file is overwritten, not appended, and the text is encoded with the
            // platform default charset.
            FileOutputStream fos = new FileOutputStream(certfile, false);          
            fos.write(certText.getBytes());
            fos.close();
            
            File keystoreFile = new File(m_keystorePath);
			      if (!keystoreFile.exists())
				      bError = !CreateKeystore(sitename, password, company, orgunit, city, state, country);
				    // bKeystore becomes true whether or not creation succeeded, and this value is
				    // what is saved at the end.
				    bKeystore = true;
				    
            // The steps form a chain: import into the keystore, then rewrite the props. Each step
            // runs only if the one before succeeded, and the first failure chooses msg.
            if (!bError)
            {
              bError = !UpdateKeystore(sitename, password);
              if (!bError)
              {
                bError = !ConfigureServerForSSL(true, password);
                if (!bError)
                {
                  bActive = true;          
			            msg = "Certificate updated.";
			            restartmsg = "The server secure socket certificate has been updated. You must shut down and restart the " + OTPServer.GetServer().fAppName + " Server to complete this process and allow your users to log in securely.  Follow the instructions for shutting down and restaring in the Administrators Guide.";
                }
                else
                {
                  msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " + OTPServer.GetServer().fAppName + " techinal support.";
		            }
              }
              else
              {
			  	      msg = "Error updating certificate.  Unable to reconfigure server to use SSL.  Please contact " + OTPServer.GetServer().fAppName + " technical support.";
              }
            }
            else
            {
				      msg = "Error updating certificate.  Unable to reconfigure server to use SSL.  Please contact " + OTPServer.GetServer().fAppName + " technical support.";
            }
          }
          catch (Exception ex)
          {
			      msg = "Error accessing certificate.  Unable to reconfigure server to use SSL.  Please contact " + OTPServer.GetServer().fAppName + " technical support.";
          }
        }
        else
        {
          // Make sure a certificate type was specified
			    if (selfsign == null && external == null)
			    {
			      msg = "Please select a self-signed or external certificate request, or paste a certificate in the field above.";
					  reply.setStream(generateForm(msg));
					  return reply;
			    }
			    else
			    {
            //create a keystore file if it doesnt exists    
            File keystoreFile = new File(m_keystorePath);
			      if (!keystoreFile.exists())
				      bError = !CreateKeystore(sitename, password, company, orgunit, city, state, country);
				    bKeystore = true;
				    
            if (!bError)
            {
              // Both checkboxes may be set. Self-signing runs first and the request second, and
              // msg is appended with +=, so both texts then appear, for example "A certificate
              // file has been created and self-signed.  A certificate request has been created.
              // ...".
              if (selfsign != null)
              {              
			          //Self sign the generated keystore
                bError = !SelfSignKeystore(sitename, password);
                if (!bError)
                {
                  bError = !ConfigureServerForSSL(true, password);
                  if (!bError)
                  {
                    bActive = true;
                    msg = "A certificate file has been created and self-signed.  ";
                    restartmsg = "The server has been reconfigured to use secure sockets. You must shut down and restart the " + OTPServer.GetServer().fAppName + " Server to complete this process and allow your users to log in securely.  Follow the instructions for shutting down and restaring in the Administrators Guide.";
                    msg2 = "Note: All users, including the "+OTPServer.GetServer().fAppName+" Administrator will need to use https://sitename to access the server Admin pages or https://sitename/otweb to access the web client from this point forward.";
                  }
                  else
                  {
                    msg = "Error reconfiguring server for SSL.  Unable to update props files, please contact " + OTPServer.GetServer().fAppName + " techinal support.";
				          }
                }
                else
                {
                  msg = "Error self-signing keystore file for certificate.  Unable to reconfigure server to use SSL.  Please contact " + OTPServer.GetServer().fAppName + " technical support.";
                }
              }
              // The request path never calls ConfigureServerForSSL, so bActive is left unchanged.
              // The server switches over only after the returned certificate is pasted and
              // imported.
              if (external != null)
              {
				        bError = !GenerateCertRequest(sitename, password);
                if (!bError)
                {
                  File certreqFile = new File(m_reqFilePath);		  
                  if (certreqFile.exists())
                    msg += "A certificate request has been created.  You must copy and paste this request into an email or web form for a Certificate Authority to obtain your externally authorized certificate.  When you recieve the certificate from the Certificate Authority you will need to import it from the main ssl page.";
                  else
                    msg += "Unable to locate the certificate request. Please contact " + OTPServer.GetServer().fAppName + " technical support.";
                }
                else
                {
                  msg += "Unable to generate the certificate request. Please contact " + OTPServer.GetServer().fAppName + " technical support.";               
                }              
              }
            }
			      else
			      {
              msg = "Error creating keystore file for certificate.  Unable to reconfigure server to use SSL.  Please contact " + OTPServer.GetServer().fAppName + " technical support.";			        
            }
			    } //end else no generate options selected
        } //end else no certificate pasted
      }

      //save ssl settings
      SSLSettings settings = new SSLSettings(bKeystore, bActive, sitename, company, orgunit, city, state, country, password);
      OTPServer.GetServer().SetSSLSettings(settings);
    
      reply.setStream(generateReply(msg, msg2, restartmsg));
      reply.setNoCache();  
    }
    return reply;
	}
	
  /**
   * Prepares one value for keytool's -dname string; null is returned unchanged.
   */
  String EscapeCommas(String inString)
  {
    String outString = inString;
    if (inString != null)
    {
      int index;
      //remove each backslash together with the character before it
      while (outString.indexOf("\\") > -1)
      {
        index = outString.indexOf("\\");
        outString = outString.substring(0, index-1) + outString.substring(index+1);      
      }
      //escape all commas
      String[] substrings = inString.split(",");
	    if (substrings.length > 1)
	    {
	      StringBuffer newString = new StringBuffer();
	      for (int i=0; i<substrings.length; i++)
	      {
	        newString.append(substrings[i]);
		      if (i != (substrings.length-1))
		      {
		        newString.append("\\,");
		      }
		    }
		    outString = newString.toString();
	    }
	  }
	  return outString;
  }  
	
	/**
	 * Starts keytool from an argument array, so no shell is involved. It polls exitValue
	 * repeatedly until the process ends or 30 seconds pass; a timeout destroys the process and
	 * counts as exit code -1. Returns true only when the exit code is 0; a nonzero code or any
	 * exception while starting the process is logged with subCommand and gives false.
	 */
	boolean RunKeytool(String[] commandStrings, String subCommand)
	{
	  boolean bRet;
	  bRet = true;
	  // Run keytool, giving up after 30 seconds
    try
    {
      Date startTime = new Date();
      int retCode = 0;
      boolean bKeepWaiting = true;
      Process keytoolProcess = Runtime.getRuntime().exec(commandStrings);
      while (bKeepWaiting)
      {
        try
        {
          // exitValue throws IllegalThreadStateException while the process is still running, which
          // sends control to the timeout check.
          retCode = keytoolProcess.exitValue();
          // If we got here, then the process already exited
          bKeepWaiting = false;
        }
        catch(IllegalThreadStateException e)
        {
          Date curTime = new Date();
          // The elapsed time is measured in milliseconds against 30 * 1000 = 30000.
          if (curTime.getTime() - startTime.getTime() > 30 * 1000)
          {
            bKeepWaiting = false;
            retCode = -1;
				    keytoolProcess.destroy();
          }
        }
      }
      if (retCode != 0)
      {
      	OTPUtils.Log("Keytool " + subCommand + " command return code: " + Integer.toString(retCode));
    		bRet = false;
      }
	  }
    catch (SecurityException e)
	  {
	  	OTPUtils.Log("SecurityException when attempting to run keytool " + subCommand + " command, unable to create subprocess.");
		  bRet = false;
	  }
    catch (IOException e)
	  {
	  	OTPUtils.Log("IOException when attempting to run keytool " + subCommand + " command.");
		  bRet = false;
	  }
    catch (NullPointerException e)
	  {
	  	OTPUtils.Log("NullPointerException when attempting to run keytool " + subCommand + " command.");
		  bRet = false;
	  }
    catch (IndexOutOfBoundsException e)
	  {
	  	OTPUtils.Log("IndexOutOfBoundsException when attempting to run keytool " + subCommand + " command.");
		  bRet = false;
	  }
	  catch (Exception e)
	  {
	  	OTPUtils.Log("Exception when attempting to run keytool " + subCommand + " command.");
		  bRet = false;
	  }
	  return bRet;
	}

	/**
	 * Generates an RSA key pair under the alias sitename and creates the keystore at
	 * m_keystorePath, using the same password for the key and the store. The cn value is not
	 * passed through EscapeCommas while the other fields are. Example: sitename "host1" with
	 * orgunit "Sales, East" gives "cn=host1, ou=Sales\, East, o=...".
	 */
	boolean CreateKeystore(String sitename, String password, String company, String orgunit, String city, String state, String country)
	{
	  boolean bRet;
	  bRet = true;
    // Run keytool
    
    //"\\," is the escape character for commas in the keytool dname parameter
    
		String keytoolDname = "cn=" + sitename +
                          ", ou=" + EscapeCommas(orgunit) +
                          ", o=" + EscapeCommas(company) + 
                          ", l=" + EscapeCommas(city) + 
                          ", s=" + EscapeCommas(state) + 
                          ", c=" + EscapeCommas(country);
	  
	  String subCmd = "-genkey";
		String[] keytoolCmd = {  m_keytoolPath, subCmd,
                             "-alias",  sitename,
                             "-keypass",  password,   
                             "-keystore", m_keystorePath,
                             "-keyalg","RSA",   
                             "-storepass",  password,
                             "-dname", keytoolDname};
    bRet = RunKeytool(keytoolCmd, subCmd);
	  return bRet;
	}

	/**
	 * Replaces the generated key's certificate with a self-signed one for the alias sitename; only
	 * the store password is passed.
	 */
	boolean SelfSignKeystore(String sitename, String password)
	{
	  boolean bRet;
	  bRet = true;
	  String subCmd = "-selfcert";
		String[] keytoolCmd = {  m_keytoolPath, subCmd,
                             "-alias",  sitename,   
                             "-keystore", m_keystorePath,
                             "-keyalg","RSA",   
                             "-storepass",  password};
    bRet = RunKeytool(keytoolCmd, subCmd);
	  return bRet;
	}

	/**
	 * Writes a certificate signing request for the alias sitename to m_reqFilePath, which
	 * generateReply then shows in the page.
	 */
	boolean GenerateCertRequest(String sitename, String password)
	{
	  boolean bRet;
	  bRet = true;
	  String subCmd = "-certreq";
		String[] keytoolCmd = {  m_keytoolPath, subCmd,
                             "-alias",  sitename,
                             "-keypass",  password,
                             "-keystore", m_keystorePath,
                             "-keyalg","RSA",   
                             "-storepass",  password,
                             "-file", m_reqFilePath};
    bRet = RunKeytool(keytoolCmd, subCmd);
	  return bRet;
	}

	/**
	 * Imports the pasted certificate file under the alias sitename. -trustcacerts lets keytool
	 * also use the JDK cacerts store when building the certificate chain.
	 */
	boolean UpdateKeystore(String sitename, String password)
	{
	  boolean bRet;
	  bRet = true;
	  String subCmd = "-import";
		String[] keytoolCmd = {  m_keytoolPath, subCmd,
                             "-alias",  sitename,
                             "-keypass",  password,
                             "-keystore", m_keystorePath,
                             "-keyalg","RSA",
	                           "-trustcacerts",
                             "-storepass",  password,
                             "-file", m_certFilePath};	
    bRet = RunKeytool(keytoolCmd, subCmd);
	  return bRet;
	}

	/**
	 * Edits the server's in-memory properties and writes them to config/http-server.props, then
	 * updates the daemon class in config/server.props. The new mode takes effect only after a
	 * server restart, as the reply messages say. Returns false if either write throws.
	 */
	boolean ConfigureServerForSSL(boolean bActivate, String password)
	{
	  boolean bRet;
	  bRet = true;
	  
		// Update the props to start up in SSL or normal socket mode
    Properties serverProp = getServer().getProperties();
    File file;
    FileOutputStream out;
    String servername;
    String comment;
		// Activation installs the SSL socket client factory together with the keystore path and
		// password. Deactivation removes these three keys and deletes all three keystore files.
		if (bActivate)
		{		
			serverProp.put("org.w3c.jigsaw.http.ClientFactory", "org.w3c.jigsaw.https.socket.SSLSocketClientFactory");
			serverProp.put("org.w3c.jigsaw.ssl.keystore.path", m_keystorePath);
			serverProp.put("org.w3c.jigsaw.ssl.keystore.password", password);		
			servername = "otphttpsd";		
			comment = "Updated for SSL by " + OTPServer.GetServer().fAppName + " Server";
		}
		else
		{
		  serverProp.remove("org.w3c.jigsaw.http.ClientFactory");
		  serverProp.remove("org.w3c.jigsaw.ssl.keystore.path");
		  serverProp.remove("org.w3c.jigsaw.ssl.keystore.password");
		  servername = "otphttpd";		
		  
		  //delete the keystore, csr and cert files
		  File keystoreFile = new File(m_keystorePath);
			if (keystoreFile.exists())
				keystoreFile.delete();
		  File certreqFile = new File(m_reqFilePath);
			if (certreqFile.exists())
				certreqFile.delete();
		  File certfile = new File(m_certFilePath);
			if (certfile.exists())
				certfile.delete();  		  	
		  comment = "Updated by " + OTPServer.GetServer().fAppName + " Server";
		}
    out = null;  
    file = new File(getServer().getRootDirectory(), "config/http-server.props");
    // If http-server.props does not exist, nothing is written and bRet stays true, so server.props
    // is still updated.
    if (file.exists())
    {
      try
      {
		    out = new FileOutputStream(file);
        serverProp.save(out, comment);
      }
      catch (Exception e)
      {
		    bRet = false;
      }	  		
		  finally
      {
		    try
		    {
	   		  out.close();
	   		}
	   		catch (Exception e)
	   		{
	   		}
      }
    }
    
    // server.props is touched only if the first write did not fail.
    if (bRet)
    {
	    // Update server.props
	    Properties p = new Properties();
	    FileInputStream in = null;
	    file = new File(getServer().getRootDirectory(), "config/server.props");
	    try
	    {
	    	in = new FileInputStream(file);
	    	// The input is fully loaded and closed before an output stream reopens and truncates
	    	// the same file.
	    	p.load(in);
	    	in.close();

				// Selects the daemon name matching the chosen mode: otphttpsd for SSL, otphttpd
				// for normal sockets.
				p.put("http-server.org.w3c.jigsaw.daemon.class", servername);
        out = new FileOutputStream(file);
        p.save(out, comment);
	    }
	    catch (Exception e)
	    {
		    bRet = false;
	    }
			finally
			{
				try
				{
					in.close();
   		  	out.close();
				}
				catch (Exception e)
     		{	
     		}
      }
	  }
	  return bRet;
	}
}
