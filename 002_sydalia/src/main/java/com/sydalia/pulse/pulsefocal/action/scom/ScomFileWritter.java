/*
 * Appends comma-separated alert lines to numbered CSV files under a relative
 * products/pulse/userprograms path, through one lazily created shared instance. Each writeLine
 * call builds the line, lets checkSwitchFile move to the next index once the current file has
 * passed the size limit, then writes the line to the file it selected.
 */
package com.sydalia.pulse.pulsefocal.action.scom;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

/**
 * File writer to scom opsmgr.
 *
 */

public class ScomFileWritter {
	 private static ScomFileWritter m_sfw;
	 private static  String fileSeparator = System.getProperty("file.separator"); 
	 private static final String SCOM_FILE_PREXIX = "." + fileSeparator + "products" + fileSeparator + "pulse" + 
	 										        fileSeparator + "userprograms" + fileSeparator + "precise_alerts_";
     private EnhancedFile m_file;
     private int m_currentFileIndex = 0;
     private int m_prevFileIndex = -1;
     /**
      * Size limit in bytes: 100 * 1024 * 1024 = 104857600.
      */
     private final long recycleParam = 100 * 1024 * 1024;
     
     
     
     private ScomFileWritter() {
		    m_file = new EnhancedFile(SCOM_FILE_PREXIX + m_currentFileIndex + ".csv");
	 }
 
    
     
     
     public static ScomFileWritter getInstance() {
	    if( null == m_sfw ) {
		    synchronized (ScomFileWritter.class) {
		       if( null == m_sfw ) {
		    	   m_sfw = new ScomFileWritter();
		       }
		    }
	       }
	    return m_sfw; 
	 }
	
	
	
     // Rotates over three files once the current one exceeds the size limit.
     private void checkSwitchFile() {
	    File f = new File(SCOM_FILE_PREXIX + m_currentFileIndex + ".csv");
	    
	    if( f.length() > recycleParam ) {
	         // Can we safely delete the previous file ?
		    File prevF = new File(SCOM_FILE_PREXIX + m_prevFileIndex + ".csv");
		    // The previous index starts at -1, so the first rotation targets
		    // precise_alerts_-1.csv. Later rotations remove the file two steps behind: moving from
		    // 1 to 2 deletes 0, leaving only the full file and the new one.
		    prevF.delete();
		    m_prevFileIndex = m_currentFileIndex;
		    m_currentFileIndex++;
		    if( m_currentFileIndex == 3 )
			 m_currentFileIndex = 0;
		    m_file = new EnhancedFile(SCOM_FILE_PREXIX + m_currentFileIndex + ".csv");
	      	}
	    
	}

public synchronized void writeLine(String metricName, String serverMachineName, String instanceName,
					   String statusAlertString, String itemsList) throws
	 PssInternalException {
	    String lineToWrite = "precise" + "," + metricName + "," + serverMachineName + "," +
		                    instanceName + "," + statusAlertString + "," +
		    itemsList + "," + System.currentTimeMillis() + "\n";
	    
	    // This runs inside the synchronized method, so the index changes and the write of one call
	    // are not interleaved with another call's.
	    checkSwitchFile();
	    m_file.createWithData(lineToWrite, true);
	 }
 
}
