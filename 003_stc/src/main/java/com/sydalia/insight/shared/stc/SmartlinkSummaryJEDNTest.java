/*
 * Loads a ".dsa" file into the summary for a test run: each line that parses with a current color
 * starts a JEDNLine, following lines join it until one is refused, and each record goes to
 * addRecord before main calls FinishTS.
 */
package com.sydalia.insight.shared.stc;

import java.io.BufferedReader;
import java.io.FileReader;

public class SmartlinkSummaryJEDNTest {
	
	SmartlinkSummaryOnline smartlinkSummary;
	long ts;
	String instanceId; 
	String techId; 
	public boolean isDebugMode = false;
	String stcPath;
	double filterThreshold;
	String summaryFileName;
	int fileType;
	
	SmartlinkSummaryJEDNTest(String techId, String instanceId, long ts, String path){
		this.techId = techId;
		this.instanceId = instanceId;
		this.ts = ts;
		this.stcPath = path;
		this.summaryFileName = stcPath + techId + "_" + instanceId + "_" + String.valueOf(ts) + ".ssa";
		
		SmartlinkLoggerTest logger = new SmartlinkLoggerTest();
		smartlinkSummary = new SmartlinkSummaryOnline(techId, instanceId, ts, path, logger, 30);
		// Set before any record is added, so the summary can use this manager from the first
		// record.
		smartlinkSummary.topNNormalizationManager = new StcNormalizationManager(logger);
	}

	public static void main(String[] args) {
		SmartlinkSummaryJEDNTest summary = new SmartlinkSummaryJEDNTest("DN", "1045", 1205414100L, "c:\\tmp\\");
		summary.JEDNLoadFile();
		summary.smartlinkSummary.FinishTS();
	}
	
	void JEDNLoadFile()
	{
		try
	  	{
			BufferedReader in = new BufferedReader(new FileReader(stcPath + techId + "_" + instanceId + "_" + String.valueOf(ts) + ".dsa"));
			boolean getNextLine = false;			
			
	  		String line = in.readLine();
	  		
	  		while (line != null)
	  		{
	  			// After a refused line, getNextLine is false, so that line is reused as the next
	  			// record's start instead of being skipped.
	  			if (getNextLine == true){
	  				line = in.readLine();
	  			}
	  			getNextLine = true;
	  			
	  			JEDNLine jEDNLine = new JEDNLine(line);
	  			if (jEDNLine.currentColor == null)
	  				continue;
	  			
	  			// Collect invoked lines until one does not belong to the current record
	  			while ((line = in.readLine()) != null)
	  			{
	  				if (jEDNLine.AddInvokedLine(line) == false){
	  					getNextLine = false;
	  					break;
	  				}
	  			}
	  			
	  			// Also reached when the file ends while collecting; line is then null, so the
	  			// outer loop stops after this record.
	  			smartlinkSummary.addRecord(jEDNLine);
	  		}
	  	}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
