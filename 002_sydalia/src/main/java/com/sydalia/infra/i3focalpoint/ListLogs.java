package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.HashSet;

/**
 * Request handler for listing of log files
 */
public class ListLogs implements ServerClassInterface 
{    
	/**
	 * Service id under which this handler is reached.
	 */
	public static final String SERVICE_ID = "in-list-logs";
    /**
     * Contains all the prefixes of log files that need to appear in the log list. 
     */
    private HashSet<String> m_prefixes = new HashSet<String>();

    /**
     * The request body is read to the end and discarded, because its content is not used.
     */
    public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException
    {
        // marks we received the request
        new EnhancedInputStream(data.getInputStream()).copyToNull();

        String list = doWork();
        
        new EnhancedOutputStream(data.getOutputStream()).write(list);

    }
    
    private String doWork()
    {
        // init prefixes that need to appear in the log list. 
        initPrefixes();
        
        // beginning of output
        
        StringBuffer result = new StringBuffer();
        // The response is line based: +SUCCESS and + START, then one +LOG line per file.
        result.append("+SUCCESS\n" +
                "+ START\n");
        
        // write the file list
                 
        getLogsList("./logs",result,true); // get logs files
        // The statistics files are listed without the prefix filter.
        getLogsList("./logs/sts/statistics",result,false); // get statistics files
        
        
        return result.toString();
    }
    
    
    /**
     * Initializes the list of log file name prefixes
     */
    private void initPrefixes()
    {
        // Prefixes are added on every call. The set ignores duplicates, so repeated requests leave
        // the same five entries.
        m_prefixes.add("in.i3fp");
        m_prefixes.add("psin_i3");
        m_prefixes.add("infra");
        m_prefixes.add("psin_");
        m_prefixes.add("gui");     
    }
    
    /**
     * Get logs list from a folder and add to result
     * @param folder - the folder to read files from
     * @param result - the string buffer to write the files in the list to
     * @param checkPrefix if true, the file has to have one of the known prefixes to appear in the log list
     */
    private void getLogsList(String folder, StringBuffer result, boolean checkPrefix) 
    {
        // listFiles returns null when the folder is missing or cannot be read, and then nothing is
        // added.
        File[] logFiles = new File(folder).listFiles();
        
        if (logFiles == null)
            return;
        for (File file : logFiles) 
        	analyzeFile(file,result,checkPrefix);
    }

    /**
     *  Analyze if a file should be in the result and add it if necessary
     * @param file
     * @param result
     * @param checkPrefix
     */
    private void analyzeFile(File file, StringBuffer result, boolean checkPrefix)
    {
        // only files && no zip
        if(!file.isFile())
            return;
        // The comparison ignores case, so a file named X.ZIP is also skipped.
        if (EnhancedString.lower(file.getName()).endsWith(".zip")) 
            return;

        if ( checkPrefix )
        {
            boolean found = false;
            for (String prefix : m_prefixes)        
            {
                if (file.getName().startsWith(prefix))
                {
                    found = true;
                    break;
                }
            }                
            if ( !found )
                return;
        }
        // Each line has the form "+LOG 21221 : " followed by the file path.
        result.append("+LOG 21221 : "+file.getPath()+"\n");
        
    }

}
