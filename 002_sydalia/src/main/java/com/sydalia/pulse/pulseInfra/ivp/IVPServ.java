package com.sydalia.pulse.pulseInfra.ivp;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

/**
* The IVPServ object inherits from ServerClassInterface and its only responsibility is to deliver the IVP report containing the current configuration validations and 
* performance numbers.
*/
public class IVPServ implements ServerClassInterface
{
    private static volatile boolean isEnabled = true;
    public static final String SAVE_FILE_SUFFIX = ".sr";

    private static volatile String saveFile = null;
    private static volatile int numOfVersions = 0;
    private static int currentFileVersion = 0;

    private static ArrayList<String> saveFilesHistory = new ArrayList<String>();
    public static final int MAX_NUM_OF_RECORDED_SR_FILES = 10;

    private static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.infra.ivp", "PU", "PUPNT", true);
 
    /**
     * Activate or deactivate this server class. Note: This method does not effect on any other module in the system.
     * This method does not deactivate the Pulse Infra.<BR> except for the IVP module specific functionality
     * @param enabled : boolean value that indicates whether the server class is enabled or not.
     */
    public static void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
    }

    /**
     * indicates whether this server class is enabled.
     * @return boolean value indicates if the server class is enabled. Note: This method does not effect on any other module in the system.
     * except for the IVP module specific functionality
     */
    public static boolean isRequesterEnabled()
    {
        return isEnabled;
    }

    /**
     * Activates saving of every IVP report to file, rotating over the given number of versions.
     * @param fileName base name of the report file
     * @param versions number of file versions to rotate over
     */
    public static void activateSaveOnIVPRequest(String fileName, int versions)
    {
       // The file name is set before the version count, so a request in between can save with the
       // old version count.
       saveFile = fileName;
       numOfVersions = versions;
   }


    /**
     * Activates saving of every IVP report to a single file.
     * @param fileName base name of the report file
     */
    public static void activateSaveOnIVPRequest(String fileName)
    {
       // A single version means every save overwrites the same file with no version number in its
       // name.
       activateSaveOnIVPRequest(fileName, 1);
    }

    /**
     * The server class function method - gets IVPReport from the IVPController and set to writeStream.
     * @param data ServerClassDataInterface server class data interface object with all the request related data
     */
    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        if(rLogger.finerActive())
            rLogger.finer("3530300: IVP request is to be handled");
        String inStr = readDataStream(data);  // the request content is currently ignored
        String stringOut = getIVPResponse(inStr);	
        // The response is always sent as UTF-8 bytes, matching the UTF-8 decoding of the request.
        data.getOutputStream().write(stringOut.getBytes("UTF-8"));
    }
 
    /**
     * Returns the IVP response for a request; the request content is not used.
     * @param inStr the request content
     * @return the IVP response string
     */
    public String getIVPResponse(String inStr)
    {
       return handleIVPRequest();
    }

    /**
     * Builds the IVP response. If the server class is disabled, a -FAIL response is returned,
     * otherwise the IVP report is fetched from the IVPController, optionally saved, and returned in infra format.
     * @return the IVP response string
     */
    public String handleIVPRequest()
    {
        String rc = "";
        IVPReport ivpReport = null;
       if(rLogger.finerActive())
            rLogger.finer("3530301: Handle IVP request is called");
        // A disabled server class answers without touching the controller, so no report is built
        // or saved.
        if (false == (isRequesterEnabled()))
        {
            rLogger.log(4,"3530302");
            // The response starts with +FAIL and the message text ends with '~'.
            rc = "+FAIL\n" + "   +2520: Installation Verification Procedure (IVP) Server Class is disabled, possibly because of a shutdown process.~";
        } 
        else
        {
            ivpReport = IVPController.getInstance().getIVPReport();
            saveToFile(ivpReport);

            // The infra format is what the client gets; the string format below is built only when
            // finer logging is on.
            rc = ivpReport.getIVPInfraFormat();
        }

        if(rLogger.finerActive())
        {
            rLogger.finer("3530303: The IVP Report Infra respond is:\n" + rc);

            if(ivpReport != null) 
            {
                String stringFormat = ivpReport.getStringFormat() ;
                rLogger.finer("3530304: The IVP Report Info string format respond is:\n" + stringFormat );
            }
        }

        return rc;
    }

    /**
     * Saves the report to the next version file and updates the history file, if saving is activated.
     * @param ivpReport the report to save
     */
    private void saveToFile(IVPReport ivpReport)
    {
        if(saveFile != null)
        {
            if(rLogger.finerActive())
                rLogger.finer("3530306: Saving IVP Report to file " + saveFile);
           
            try
            {
               // The file name is taken before the time is read, so the recorded time is that of
               // the save that follows, not of the name choice.
               String versionFileName = getNextVersionFileName(saveFile);
               long time = System.currentTimeMillis();
               ivpReport.save(versionFileName);
               recordSrFileCreation(versionFileName, time);
               // The history file is rewritten in full after every save, so it always lists the
               // current bounded history.
               writeHistoryFile();
            }
            catch(IOException e)
            {
               if(rLogger.finerActive())
                   rLogger.finer("3530305: The IVP Report Save operation was failed." ,e);
            }
        }
    }

    /**
     * Reads the whole content of the client input stream as UTF-8 text, in chunks of 2048 characters,
     * until the end of the stream.
     * @param clientData
     * @return the content read, null if clientData is null or reading failed
     */
    public static String readDataStream(ServerClassDataInterface clientData)           
    {                                                      
        //Create new String Buffer
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size  =1;
        char buff[] = new char[2048];
        try
        {
            if(clientData != null)
            {
                InputStream in = clientData.getInputStream();
                BufferedReader objIn = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // read returns -1 at end of stream, which ends the loop; the request is read in
                // full before any response is written.
                while((size  = objIn.read( buff )) > 0 && size != 0)
                    strBuf.append(buff, 0, size);
                 sSend = strBuf.toString();
            }
            if(rLogger.finerActive())
                rLogger.finer("3503023:Read data is:"+sSend);
            return sSend;
        }
        catch(Exception e)
        {
            if(rLogger.finerActive())
                rLogger.finer("3503024: Error reading data from communication",e);
            return null;
        }
    }

    /**
     * Returns the file name for the next save, cycling the version number when more than one version is kept.
     * @param fileName base file name
     * @return the versioned file name with the .sr suffix
     */
    private static String getNextVersionFileName(String fileName)
    {
        // With 3 versions, successive saves write base_v1.sr, base_v2.sr, base_v3.sr, then
        // base_v1.sr again; with 0 or 1 version every save overwrites base.sr.
        String rc = fileName;

        if (numOfVersions > 1)
        {
            // The version counter is static and updated without a lock, so concurrent requests can
            // pick the same version file.
            currentFileVersion++;
            if (currentFileVersion > numOfVersions)
            {
                currentFileVersion = 1;
            }
            rc += ("_v" + currentFileVersion);
        }

        rc += SAVE_FILE_SUFFIX;

        return rc;
    }

    /**
     * Records the creation of a report file in the history, keeping a bounded number of records.
     * @param fileName the created file
     * @param time creation time in milliseconds
     */
    private synchronized static void recordSrFileCreation(String fileName, long time)
    {
       String record = (new Date(time)).toString() + "\t" + fileName;

       saveFilesHistory.add(record);

       int size = saveFilesHistory.size();
       // History is capped at the smaller of the version count and 10, but never below one record:
       // with 3 versions the fourth save drops the oldest record, and with 0 or 1 version only the
       // newest record is kept.
       if (size > 1 && size > Math.min(numOfVersions, MAX_NUM_OF_RECORDED_SR_FILES))
       {
      	 saveFilesHistory.remove(0);
       }
    }

    /**
     * Returns the recorded report file creations as text.
     * @return the history text
     */
    public synchronized static String getRecordSrFileCreations()
    {
       String rc = "The last .sr IVP file creations:\n\n";
       int size = saveFilesHistory.size();
       for (int i = 0; i < size; i++)
       {
      	 rc += (saveFilesHistory.get(i) + "\n\n");
       }
       return rc;
    }    

    /**
     * Writes the file creation history to the save file name with a .log suffix.
     * @throws IOException
     */
    private static void writeHistoryFile() throws IOException
    {
       // The history goes next to the reports, as the base name plus .log, without the .sr suffix.
       String historyFileName = saveFile + ".log";
       String historyStr = getRecordSrFileCreations();
      
       // The writer is not closed if print throws, and the IOException goes to the caller.
       FileWriter fw = new FileWriter(historyFileName);
       PrintWriter pw = new PrintWriter(fw);
       pw.print(historyStr);
       pw.flush();
       pw.close();
       fw.close();
    }
}
