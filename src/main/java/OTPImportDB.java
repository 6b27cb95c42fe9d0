/*
 * Imports database contents from XML files placed in an import directory. CheckForImportFiles
 * marks the database busy, shows the import page, and pauses client sockets if they were accepting
 * clients. It then feeds each .xml file through a SAX parser whose callbacks, in the shared
 * handler, write into the database, and renames each imported file. After any import it upgrades
 * the database from the version the handler recorded, may carry over a license code, and
 * checkpoints. Sockets and the busy flag are restored however the method ends.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.helpers.ParserFactory;

public class OTPImportDB
{
    OTPDBAccess fDB;  // our DB access handler
    /**
     * One handler is reused for every file in a pass, so the version and license code read after
     * the loop are whatever its callbacks last recorded.
     */
    OTPImportHandlers importHandler; // the handler that handles the SAX callbacks
    
    public OTPImportDB(OTPDBAccess database)
    {
        fDB = database;

        importHandler = new OTPImportHandlers();
        importHandler.SetDB(fDB);       // set the DB access in the handler
    }

    public void CheckForImportFiles(File importDir)
    {
    	// Recorded before anything changes, so finally reopens sockets only if they were open at
    	// the start.
    	boolean bOpenSockets = OTPServer.GetServer().AcceptClients();
        try
        {
            String[] filesList = importDir.list();
            // File.list returns null when the path is not a readable directory, which skips the
            // busy marking and every later step.
            if( filesList != null)
            {
				fDB.SetBusy(1);
				OTPUtils.UpdateBusyReply("WWW/Milum/importprocess.html");    					
	        	if(bOpenSockets)
				{
					OTPUtils.Log("Deactivating client sockets for import.");
					OTPServer.GetServer().DeactivateSockets();
				}

                int filesSize = filesList.length;
                boolean bImportFound = false;

                for (int fileIndex=0; fileIndex<filesSize; fileIndex++)
                {
                    if (filesList[fileIndex].endsWith(".xml"))
                    {
                        File importFile = new File(importDir,filesList[fileIndex]);
            
                        FileInputStream fis = new FileInputStream(importFile);
                        DataInputStream dis = new DataInputStream(fis);
						OTPUtils.Log("Importing data...");
                        ImportFromXML(dis);
                        fis.close();
                        
                        bImportFound = true;
                        // Renaming to name.xml.done stops the file from matching .xml on the next
                        // scan.
                        if(!importFile.renameTo(new File(importDir, filesList[fileIndex]+".done")))
                            OTPUtils.Log("Unable to rename import file, please rename the file or remove it from the Import directory.");
                    }
                }

                if(bImportFound)
                {
                    // Runs once after all files have been imported, not once per file.
                    fDB.UpgradeDB(importHandler.m_lOldDBVersion);
                    
					// for a version 10 database always carry the old license code over,
					// even if it's bad.
					if (importHandler.m_oldLicenseCode.length() > 0
						&& importHandler.m_lOldDBVersion == 10)
					{
						//write it to the server and the database
						OTPServer.GetServer().SetAnnualCode(importHandler.m_oldLicenseCode);
						fDB.SetAnnualCode(importHandler.m_oldLicenseCode);
					}
                    
                    fDB.CheckpointDB();
                    
                    OTPUtils.Log("Import successful.");
                }

            	// This page is shown even when no .xml file was found.
            	OTPUtils.UpdateBusyReply("WWW/Milum/importcomplete.html");
            }
        }
        catch(Exception ex)
        {
            OTPUtils.Log("Error in CheckForImportFiles: "+ex);
            OTPUtils.UpdateBusyReply("WWW/Milum/importnotcomplete.html");
        }
        finally
        {
			if(bOpenSockets)
			{
				OTPServer.GetServer().ActivateSockets();
				OTPUtils.Log("Client sockets reactivated.");
			}
			
			fDB.ClearBusy();
		}
    }

    public void ImportFromXML(DataInputStream dis)
    {
        try
        {
            Parser parser = null;
            // Builds a SAX parser from the Xerces class name, and the one handler receives the
            // document, DTD and error callbacks.
            parser = ParserFactory.makeParser( "org.apache.xerces.parsers.SAXParser" );
            parser.setDocumentHandler(importHandler);
            parser.setDTDHandler(importHandler);
            parser.setErrorHandler(importHandler);

            // Wrapping the stream in a Reader means the content is decoded as UTF-8 whatever
            // encoding the file declares.
            InputStreamReader reader = new InputStreamReader(dis, "UTF-8");
            parser.parse( new InputSource( reader ));
        }
        catch (Exception ex)
        {
            OTPUtils.Log("Error in OTPImportDB: "+ex);
            // The rethrow ends CheckForImportFiles' loop, so remaining files, the upgrade and the
            // rename of this file are skipped, and the not-complete page is shown.
            throw new RuntimeException("Error in OTPImportDB: "+ex);
        }
    }
    
}
