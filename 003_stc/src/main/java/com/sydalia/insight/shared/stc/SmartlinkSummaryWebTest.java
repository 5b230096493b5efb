/*
 * Drives one web summary slice by hand. The constructor builds a SmartlinkSummaryOnline for the
 * slice and attaches a normalization manager. WebLoadFile feeds each line of the matching .dsa
 * file to addRecord, and main then calls FinishTS to filter and save. The manager must be set
 * before FinishTS, which passes it to the top-N filter.
 */
package com.sydalia.insight.shared.stc;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Simple Test for web Records.
 */
public class SmartlinkSummaryWebTest {

    SmartlinkSummaryOnline smartlinkSummary;
    long ts;
    String instanceId;
    String techId;
    public boolean isDebugMode=false;
    String stcPath;
    double filterThreshold;
    String summaryFileName;
    int fileType;

    SmartlinkSummaryWebTest(String techId, String instanceId, long ts, String path){
        this.techId=techId;
        this.instanceId=instanceId;
        this.ts=ts;
        this.stcPath=path;
        // With path "c:\\tmp\\", WW, 1044 and 1202117400, this gives
        // c:\tmp\WW_1044_1202117400.ssa, the same prefix as the .dsa input.
        summaryFileName = stcPath+techId+"_"+instanceId+"_"+String.valueOf(ts)+".ssa";

        // The summary filters its top N through a normalization manager (made once the slice, css 30, is set up).
        SmartlinkLoggerTest logger = new SmartlinkLoggerTest();
        smartlinkSummary = new SmartlinkSummaryOnline(techId, instanceId, ts, path, logger, 30);
        smartlinkSummary.topNNormalizationManager = new StcNormalizationManager(logger);
    }

    public static void main(String[] args) {
        SmartlinkSummaryWebTest summary;
        summary=new SmartlinkSummaryWebTest("WW","1044",1202117400, "c:\\tmp\\");
        summary.WebLoadFile();
        summary.smartlinkSummary.FinishTS();

    }

    void WebLoadFile(){
        try {
            BufferedReader in =new BufferedReader(new FileReader(stcPath+techId+"_"+instanceId+"_"+String.valueOf(ts)+".dsa"));
            String line;
            while ((line = in.readLine()) != null) {
                WebLine webLine=new WebLine(line);
                // Lines that yield no current color are skipped, so addRecord never sees them.
                if (webLine.currentFullColor == null )continue;
                smartlinkSummary.addRecord(webLine);
            }
        }
        catch (Exception e)
        {
            // Any read or parse failure stops loading at that line, but records already added stay
            // in the summary.
            e.printStackTrace();
        }

    }


}
