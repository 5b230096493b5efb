/*
 * Reads one local .evt file, cuts it into events between "===EVENT===" and "===ENDEVENT==="
 * markers and bulk-loads them into PW. perform holds the SafeFile's monitor and lock while it
 * reads the file, hands the parsed EventItems to loadPW and deletes the file. loadPW writes the
 * rows to a numbered load file, sends it through DirectoryUpdater.sendLoadToPW and sets the static
 * DirectoryUpdater flags m_dbDown and silentLoad from the outcome.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.infraRequest.DBUtils;
import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ParsEventFile
{
    public static final String QUERY_FILE = "in_events.xml";
    public static final String POOL_NAME = "events";
    public static final String EVENT_FILE_EXT = ".evt";

    private DbServer m_server;
    private SafeFile m_file;

    public ParsEventFile (SafeFile file, DbServer server) throws PssInternalException
    {
        m_file = file;
        m_server = server;
        // Rejects a null file and any path not ending in ".evt" before perform can be called.
        if(m_file == null)
            throw new InfraException( null, "null");
        String fileAbsPath = m_file.getAbsolutePath();
        if(!fileAbsPath.endsWith( EVENT_FILE_EXT ))
            throw new InfraException( null, fileAbsPath);
        EventsLogger.getLogger().fine("parsing file " + fileAbsPath + " on  server " + server.getName());
    }

    void perform() throws PssInternalException
    {
        boolean eventFail = false;
        StringBuffer sb = new StringBuffer();
        Collection<EventItem> evtCol = new ArrayList<EventItem>();
        int beginPos = 0;
        int EndPos = 0;
        byte[] buffer = new byte[4096];
        InputStream in = null;
        
        // The object monitor and the SafeFile lock are held across reading, loading and deleting;
        // finally releases the lock on every path, including a missing file.
        synchronized (m_file)
        {
			try {
				//lock the file
				m_file.lock();
				
				
		        in = new BufferedInputStream(new FileInputStream(m_file));
		        try
		        {
		            int n;
		            while ((n = in.read(buffer)) != -1)
		            {
		                // Each chunk is decoded with the platform default charset and appended, so
		                // markers split across two 4096-byte reads match after the next read.
		                sb.append(new String(buffer, 0, n));
		                String strTmp = sb.toString();
		                do
		                {
		                    // Searching from EndPos skips events already taken; an event counts
		                    // only once both of its markers are present.
		                    beginPos = strTmp.indexOf("===EVENT===", EndPos);
		                    if(beginPos != -1)
		                        EndPos = strTmp.indexOf("===ENDEVENT===", beginPos);

		                    if(beginPos != -1 && EndPos != -1)
		                    {
		                        // Offset 11 is the length of "===EVENT===", so the text starts
		                        // right after the opening marker and stops before
		                        // "===ENDEVENT===". Example: "===EVENT===abc===ENDEVENT===" gives
		                        // beginPos 0, EndPos 14 and text "abc".
		                        EventItem evt = new EventItem(strTmp.substring(beginPos + 11, EndPos), m_server);
		                        evtCol.add(evt);
		                    }
		                }
		                while(beginPos != -1 && EndPos != -1);

		                // An opening marker without its end is an event cut off by the read
		                // boundary: everything before it is dropped, and both positions reset to 0
		                // because the buffer's indexes shift after the delete.
		                if(beginPos != -1 && EndPos == -1)
		                {
		                    sb.delete(0, beginPos);
		                    beginPos = 0;
		                    EndPos = 0;
		                }

		            }
		        }
		        catch (IOException ex)
		        {
		        }
		        
		        try
		        {
		            // Loading runs while the file is still locked; a failure here only sets
		            // eventFail, so the file is still deleted below and the warning is logged
		            // after unlocking.
		            loadPW(evtCol);
		        }
		        catch (PssInternalException e)
		        {
		            eventFail = true;
		            EventsLogger.getLogger().log(Level.FINE, "-1", "Event loading filed for file (%s).", new Object[]{m_file.getAbsolutePath()}, e);
		        }
		        
		        try
		        {
		            in.close();
		        }
		        catch (IOException ex1)
		        {
		        	EventsLogger.getLogger().warning("1000609", "Can't close input stream.", null, ex1);
		        }
				
				// A file that cannot be deleted is only logged and stays in place.
				if(!m_file.delete())
				{
					EventsLogger.getLogger().warning("1000608", null, new Object[]{m_file.getAbsolutePath()});
				}
				
			} catch (FileNotFoundException ex2) {
				// Raised when the stream is opened, so nothing has been read or loaded yet.
				EventsLogger.getLogger().fine("File not found ", ex2);
			}
			finally
			{
				//unlock the file
				m_file.unLock();
				if(eventFail)
					EventsLogger.getLogger().log(Level.WARNING, "1000607", null,new Object[]{m_file.getAbsolutePath()});
			}        	
		}      
    }

    /**
     * Events with a null parameter list are skipped. A failed send or error code "9200" keeps the
     * load file, renamed without ".cmp", sets silentLoad and returns; any other failure is logged
     * and the file is deleted. If deleting fails, the file is set to be deleted on exit and an
     * InfraException is thrown.
     */
    private void loadPW(Collection<EventItem> colitems) throws PssInternalException {


        List<Object> ltmp = null;
        FileInputStream datain;
        // The shared static counter gives each load file its own name: a counter of 4 becomes 5
        // and the file is load5.cmp.
        int loadcounter = ++DirectoryUpdater.loadCounter;
        File FileBK = new File( DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH + File.separatorChar +
                                "load" + loadcounter + ".cmp" );
        Element rootErrorEl = null;

        try {

            // collect all events to one load file

            FileOutputStream dataout = new FileOutputStream(FileBK);
            LoadBuilder lb = new LoadBuilder(dataout, "pw");
            lb.addRowset("PW_INED_EVENT_DETAILS_T", DirectoryUpdater.listOfColumns, false, false, true, false);


            for (EventItem evt : colitems) {
                ltmp = evt.getParamList();
                if (ltmp != null)
                    lb.addRowToRowset(ltmp);
            }

            lb.flushStream();
            EventsLogger.getLogger().log(Level.FINE, "-1", "Parsing ended for %s file.", new Object[]{FileBK.getAbsolutePath()});

            dataout.close();
            datain = new FileInputStream(FileBK);

            // send the query for loading
            Document returnedDoc = DirectoryUpdater.sendLoadToPW(datain);
            rootErrorEl = returnedDoc.getRootElement();
            XmlAnswer.checkNoErrorAllLevels(rootErrorEl);

            // A successful load clears the shared down flag, so the next failure is warned about
            // again.
            DirectoryUpdater.m_dbDown = false;
            EventsLogger.getLogger().log(Level.FINE, "-1", "Loading finished successfully %s file.", new Object[]{FileBK.getAbsolutePath()});

        } catch (InfraException ex1) {
            FileBK.renameTo(new File(DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH + File.separatorChar + "load" + loadcounter));
            DirectoryUpdater.silentLoad = true;
            // The warning is logged only on the change to down, so repeated failures while PW
            // stays unreachable produce no further warnings.
            if (!DirectoryUpdater.m_dbDown) {
               EventsLogger.getLogger().warning("1000610","PW data loader failed." + "Response send failed." + "Can't load events into PW." , null, ex1 );
                DirectoryUpdater.m_dbDown = true;
            }
            return;
        } catch (IOException ex) {
            EventsLogger.getLogger().warning("1000611", "can't load event .", null, ex );
        } catch (XMLAnswerException ex2) {
            String strTmp = null;
            try {
                // Any failure reading the error code leaves strTmp null, which sends the case to
                // the delete branch.
                strTmp = DBUtils.getSubElementText(DBUtils.getSubElement(rootErrorEl, "error"), "code");
            } catch (Exception exp) {}

            if (strTmp != null && strTmp.equals("9200") /*db is down*/ && !strTmp.equals("9100")) {

                FileBK.renameTo(new File(DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH + File.separatorChar + "load" + loadcounter));
                DirectoryUpdater.silentLoad = true;
                if (!DirectoryUpdater.m_dbDown) {
                    EventsLogger.getLogger().warning("1000612", "can't load events .Database is unreachable", null, new Object[]{rootErrorEl, ex2});
                    DirectoryUpdater.m_dbDown = true;
                }
                return;
            } else {
                try {
                    EventsLogger.getLogger().warning("1000613", "can't load events .File will be removed.", null, new Object[]{rootErrorEl, ex2, new FileInputStream(FileBK)});
                } catch (FileNotFoundException ex3) {
                    EventsLogger.getLogger().warning("1000613", "can't load events .File will be removed.", null, new Object[]{rootErrorEl, ex2, ex3});
                }
            }
        } catch (Exception ex) {
           EventsLogger.getLogger().warning("1000613", "can't load event .File will be deleted.", null, ex );
        }

        if (!FileBK.delete()) {
            FileBK.deleteOnExit();
            throw new InfraException(null, "can not remove file :" + m_file.getAbsolutePath());
        }
    }

    /**
     * Throws an InfraException carrying the code and description when the answer's error code is
     * anything but "0"; otherwise returns true.
     */
    protected boolean checkError(Element answer) throws PssInternalException
    {
        Element error = answer.getChild("error");
        if (!error.getChildText("code").equals("0"))
        {
        	EventsLogger.getLogger().log( Level.FINE, "1000603", null, null , new Object[]{answer});
            throw new InfraException(null,  "Error in query " +
                                     error.getChildText("code") + " " +
                                     error.getChildText("description"));
        }
        return true;
    }

}
