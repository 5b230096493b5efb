/*
 * Harvests files from one server: it asks the server for listings of its source folders, pairs
 * each stamp file with its data file, queues the pairs on a HarvesterCore and commits them, then
 * deletes leftover failure-marker files and the pairs they name. In execute, the folder list is
 * built from propList, the listing document comes back through comm, setFilesInfoList turns it
 * into the sorted filesInfoList, and getDataFileInfo searches that list for companions. Marker
 * files found during the walk go into failureFilesList, which cleanFailureFiles empties only after
 * the harvest. nextScheduleTime sets when execute runs next, moving between interval-aligned runs
 * and retry runs, and resets the per-interval byte counter that execute adds to.
 */
package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterCore;
import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.infra.harvester.core.HarvesterTransferData;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.harvester.HarvestProperties;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * One instance serves one server name; its counters and lists carry over from one execute call to
 * the next.
 */
public class HarvesterTask extends Task {

    private HarvesterConfig taskConfig;
    private List<HarvestProperties> propList;
    private List<HarvesterFileInfo> filesInfoList;
    private List<HarvesterFileInfo> failureFilesList;
    private String taskSrvName;
    /**
     * Stays false if the local-address check throws, so the server is then treated as remote.
     */
    private boolean isLocalHost;
    private CommInterface comm;
    /**
     * Cleared by the first nextScheduleTime call, which uses the configured first-run delay
     * instead of the interval grid.
     */
    private boolean isFirstRun = true;
    /**
     * Last time returned by nextScheduleTime; retry runs are timed from it.
     */
    private long lastRunExec;
    private int retriesNum;
    /**
     * Retry countdown; while it equals retriesNum the next schedule is a normal interval run.
     */
    private int currentRetries;
    /**
     * Sum of one fifth of the size of every remote data file queued in the current interval,
     * checked against the KB-per-interval limit; first and normal schedules reset it, retry
     * schedules do not.
     */
    private long bytesAlreadyHarvested;

    public HarvesterTask(HarvesterConfig config, String srvName, int srvRetriesNum, List<HarvestProperties> propertiesList) {
        propList = propertiesList;
        taskConfig = config;
        taskSrvName = srvName;
        // A value of -1 means the server has no retry count of its own, so the configured
        // per-interval count is used.
        if (srvRetriesNum == -1)
            retriesNum = config.getRetriesPerIntervalNum();
        else
            retriesNum = srvRetriesNum;
        currentRetries = retriesNum;

        filesInfoList = new ArrayList<>();
        failureFilesList = new ArrayList<>();

        // Any failure here is swallowed and isLocalHost keeps its default false.
        try {
            SiteConfigParms siteConfig = new SiteConfigParms();
            isLocalHost = siteConfig.isLocalAddress(taskSrvName);
        } catch (Exception e) {};

        comm = new BaComm(config.getCommTimeOut());
    }

    public void execute() {
        try {
            HarvesterLogger.logFine("The execution has started for task/server: " + taskSrvName);

            List<String> sourceFoldersList = new ArrayList<>();

            // The stop flag ends the run before the server is contacted and before any file is
            // touched.
            if (taskConfig.getStopHarvesting()) {
                return;
            }

            for (int propIdx = 0; propIdx < propList.size(); propIdx++) {
                HarvestProperties prop = propList.get(propIdx);
                String sourcePath = prop.getSourcePath();
                String destinationPath = prop.getDestinationPath();
                // A local folder that is its own destination is skipped, as is any folder whose
                // destination is reported full; each source path is listed once even when several
                // properties share it.
                if (!isLocalHost || (!destinationPath.equals(sourcePath))) {
                    if (!taskConfig.isDestinationPathFull(destinationPath))
                        if (!sourceFoldersList.contains(sourcePath)) {
                            sourceFoldersList.add(sourcePath);
                        }
                }
            }

            // get files lists
            Document foldersFilesDoc = null;
            // These optional attributes travel with the listing request; each one is added only
            // when its setting is on, so the list may be empty.
            int maxFiles = taskConfig.getMaxFilesToHarvestPerInterval();
            boolean oldToNew = taskConfig.getHarvestFilesFromOldToNew();
            Attribute attr1 = null, attr2 = null;
            ArrayList<Attribute> attributeList = new ArrayList<>(2);
            if (maxFiles > 0) {
            	attr1 = new Attribute("max-files-number", String.valueOf(maxFiles));
            	attributeList.add(attr1);
            }
            if (oldToNew) {
            	attr2 = new Attribute("old-to-new", String.valueOf(oldToNew));
            	attributeList.add(attr2);
            }
            try {
                HarvesterLogger.logFine("Getting the files lists from : " + taskSrvName);

                // The message names only the full-destination case, but the list is also empty
                // when every folder is local and its own destination.
                if(sourceFoldersList.size() == 0) {
                    HarvesterLogger.logFine("Source folders list is empty " + "- probably destination folder exceeded max files limit");
                    return;
                }

                // On InfraException the document stays null, setFilesInfoList leaves the list
                // empty, and the harvest and cleanup still run with nothing to do.
                foldersFilesDoc = comm.getFilesList(taskSrvName, sourceFoldersList, attributeList);
            } catch (InfraException e) {
                // a missing files list is handled as an empty one
            }
            setFilesInfoList(foldersFilesDoc);

            // parse files lists
            ListIterator<HarvesterFileInfo> filesInfoIterator = filesInfoList.listIterator();
            HarvesterCore harvesterCore = new HarvesterCore(taskConfig.getUniqeId(), taskSrvName);
            harvesterCore.setZipCompressFaster(taskConfig.getZipCompressFaster());
            long filesToHarvest = 0;

            // clean the failure file list member
            failureFilesList.clear();

            while (filesInfoIterator.hasNext()) {
                HarvesterFileInfo fileInfo = filesInfoIterator.next();

                // failure files are collected here and cleaned after the harvest
                String fileName = fileInfo.getFileName();
                HarvestProperties harvestProperties = fileInfo.getHarvestProperties();

                String stampPostfix = harvestProperties.getStampPostfix();
                String dataPostfix = harvestProperties.getDataPostfix();
                String destinationPath = harvestProperties.getDestinationPath();
                String fileFolder = fileInfo.getFileFolder();

                // A marker is a stamp or data name with ".harvester_failure" added, e.g.
                // "a.stp.harvester_failure" for stamp postfix "stp"; markers are only collected
                // here, never transferred.
                if( fileName.endsWith(stampPostfix +"." + "harvester_failure")
                        || fileName.endsWith(dataPostfix +"." + "harvester_failure")) {
                    failureFilesList.add(fileInfo);
                }
                else { // file is not a failure file, handle normally
                    // Computed before the stamp check, so for non-stamp names the value is
                    // meaningless and thrown away by the continue; for "a.stp" with postfix "stp"
                    // it gives "a".
                    String fileNameNoExt = fileName.substring(0, fileName.length() - (stampPostfix.length() + 1));

                    if( !fileName.endsWith(stampPostfix))
                        continue;

                    // A marker for either half of the pair skips it now; cleanFailureFiles later
                    // deletes the marker together with the stamp and data file it names.
                    HarvesterFileInfo faultDataFileInfo = getDataFileInfo(fileNameNoExt + "." + dataPostfix + "." + "harvester_failure", fileFolder);;
                    HarvesterFileInfo faultStampFileInfo = getDataFileInfo(fileNameNoExt + "." + stampPostfix + "." + "harvester_failure", fileFolder);;

                    String str;
                    if( faultDataFileInfo !=null) {
                        str = "Indication of failure (" + faultDataFileInfo.getFileName() + " file)  was found, ignoring the corresponding data file.";
                        HarvesterLogger.logConfig(str, null);
                        continue;
                    }
                    if( faultStampFileInfo !=null) {
                        str = "Indication of failure (" + faultStampFileInfo.getFileName() + " file)  was found, ignoring the corresponding data file.";
                        HarvesterLogger.logConfig(str, null);
                        continue;
                    }

                    // check if the stamp has a corresponding data file
                    HarvesterFileInfo dataFileInfo = getDataFileInfo(fileNameNoExt + "." + dataPostfix, fileFolder);

                    // remove the stamp, for if the corresponding file lacks, skip it at least next time
                    if (dataFileInfo == null) {
                        // The orphan stamp is deleted whether or not a warning follows; either way
                        // the loop moves to the next file.
                        try {
                            String[] filesToDelete = {fileName};
                            comm.deleteFile(filesToDelete, fileFolder, taskSrvName, isLocalHost);
                            HarvesterLogger.logWarning("1000937", new String[] {fileName});
                            continue;
                        } catch (Exception e) {
                            HarvesterLogger.logWarning("1000924", new String[] {fileName + " " +  "on: " + taskSrvName}, e);
                            continue;
                        }
                    }

                    // Checked only after a complete pair is found, so the limit counts queued
                    // pairs: with a limit of 10, the loop stops once 10 are queued.
                    if(taskConfig.getMaxFilesToHarvestPerInterval() > 0 && (filesToHarvest >= taskConfig.getMaxFilesToHarvestPerInterval())) {
                        break;
                    }

                    // check if the size of the data file can be harvested from this server
                    if(!isLocalHost && (bytesAlreadyHarvested + dataFileInfo.getFileSize()/5)>taskConfig.getMaxKbToHarvestPerInterval()*1024L) {
                        HarvesterLogger.logFine("The harvesting from: " + taskSrvName + " will be stopped until the next interval. " +
                            bytesAlreadyHarvested + " bytes have been harvested in this interval, the limit per interval is: " + taskConfig.getMaxKbToHarvestPerInterval()*1024L + " bytes.");
                        bytesAlreadyHarvested = 0;
                        break;
                    }

                    // Source and destination are base paths without a postfix; the core gets both
                    // postfixes so it can handle data and stamp together.
                    harvesterCore.addFileTransfer(new HarvesterTransferData(fileFolder + "/" + fileNameNoExt,
                                                                destinationPath + "/" + fileNameNoExt, dataPostfix, stampPostfix, fileInfo.getHarvestProperties().getNonUpgradedServerDeleteOnly()));
                    filesToHarvest++;

                    HarvesterLogger.logFiner("Add file for harvesting: " + fileNameNoExt + "[" + dataPostfix + "/" +
                                              stampPostfix + "]\n" + "        From server:" + taskSrvName + "\n" +
                                              "        From source folder:" + fileFolder + "\n" + "        To destination folder:" +
                                              destinationPath+ "\n");

                    // Added only after the pair is queued, so a pair that hit the limit is not
                    // counted.
                    if(!isLocalHost)
                        bytesAlreadyHarvested = bytesAlreadyHarvested + dataFileInfo.getFileSize()/5;
                }
            }
            // On termination the queued transfers are dropped and the failure markers stay in
            // place for a later run.
            if (getContext().getTerminateFlag()) {
                HarvesterLogger.logFiner("The task was terminated for: " + taskSrvName);
                return;
            }

            HarvesterLogger.logFine("Before committing the harvest from: " + taskSrvName);
            // If harvest throws, the outer catch logs it and cleanFailureFiles is not reached, so
            // markers survive until a run whose harvest succeeds.
            harvesterCore.harvest();
            HarvesterLogger.logFine("After committing the harvest from: " + taskSrvName);

            // after all the transaction was done, remove the failure files
            HarvesterLogger.logFine("Before cleaning failure files from: " + taskSrvName);
            cleanFailureFiles();
            HarvesterLogger.logFine("After cleaning failure files from: " + taskSrvName);

            HarvesterLogger.logFine("The execution has finished for task/server: " + taskSrvName);
         } catch (Exception e) {
            HarvesterLogger.logWarning("1000925", new String[] {taskSrvName}, e);
        }
    }


    /**
     * Three cases: the first call waits the first-run delay; when currentRetries equals retriesNum
     * the run is put on the interval grid; otherwise it is a retry that waits a fixed time after
     * the last scheduled run. With retriesNum 2 the counter goes 2 (normal) to 1, then 0 (retry),
     * then -1 (retry), which resets it to 2, so two retries follow each normal run; with
     * retriesNum 0 every run is normal.
     */
    public long nextScheduleTime() {
        long nextExec;
        long i3Time = I3Time.getTime();

        if (isFirstRun) {
            isFirstRun = false;
            nextExec = I3Time.getTime() + taskConfig.getScheduledFirstRun();
            bytesAlreadyHarvested = 0;
        }
        else if (currentRetries == retriesNum) {
            // Rounds down to the interval grid and moves one step ahead: interval 60000 and time
            // 125000 give 120000 + 60000 = 180000.
            nextExec = (i3Time / taskConfig.getScheduledNextRun()) * taskConfig.getScheduledNextRun() + taskConfig.getScheduledNextRun();

            // on normal run, take into account the add to configuration parameter
            nextExec += taskConfig.getAddToScheduledNextRun();

            bytesAlreadyHarvested = 0;
            if(retriesNum!=0)
                currentRetries--;
        }
        else {
            nextExec = lastRunExec + taskConfig.getWaitBetweenRetries();

            currentRetries--;
            if(currentRetries+1 == 0)
                currentRetries = retriesNum;
        }

        // Local time is used only for the log line; the value returned stays in I3 time.
        long localRunTime = nextExec - I3Time.getOffsetMilliseconds();
        HarvesterLogger.logFine("The next execution for task: " + taskSrvName +
                                " will be at local time: " + localRunTime + " "+ PsDateFormat.format(localRunTime) +
                                " - I3 GMT Time: " + nextExec + " " + PsDateFormat.formatGMT(nextExec));

        // Kept so the next retry is measured from this scheduled time, not from when the run
        // ended.
        lastRunExec = nextExec;
        return nextExec;
    }

    /**
     * Rebuilds filesInfoList from the listing document: each "file-list" element gives a folder
     * ("dir") and a status, and each "file-info" under it gives name, size and write time.
     */
    private void setFilesInfoList(Document folderFilesDoc) throws PssInternalException {
        filesInfoList.clear();

        if( folderFilesDoc == null) {
            HarvesterLogger.logFiner("Files list of server: " + taskSrvName + " returned as null.");
            return;
        }

        List foldersList = folderFilesDoc.getRootElement().getChildren("file-list");

        // for each folder
        for(int i=0; i<foldersList.size(); i++) {
            // get folder name and error code
            Element fileListElm = (Element)foldersList.get(i);
            String fileFolder = fileListElm.getAttributeValue("dir");
            Element errorElm = fileListElm.getChild("error");
            // A nonzero code is only logged; any file-info entries in that folder are still read.
            if( !errorElm.getChild("code").getText().equals("0")) { // means that there was an error
                HarvesterLogger.logWarning("1000926", new String[] {fileFolder, errorElm.getChildText("description")}, null);
            }

            // for each file in folder
            ListIterator filesIterator = fileListElm.getChildren("file-info").listIterator();
            while(filesIterator.hasNext()) {
                HarvesterFileInfo fileInfo = new HarvesterFileInfo();

                Element fileInfoElm = (Element)filesIterator.next();
                fileInfo.setFileFolder(fileFolder);
                fileInfo.setFileName(  fileInfoElm.getChildText("file-name"));
                fileInfo.setFileSize(  Long.parseLong(fileInfoElm.getChildText("file-size")));
                fileInfo.setFileCreated(Long.parseLong(fileInfoElm.getChildText("write-time")));

                // find harvest properties which correspond to this file name
                for(int j=0; j<propList.size(); j++) {
                    HarvestProperties harvestProp = propList.get(j);
                    String origfileName = null;

                    // Markers are matched by the name they mark: "a.dat.harvester_failure" is
                    // checked as "a.dat".
                    if( fileInfo.getFileName().endsWith("harvester_failure"))
                        origfileName = fileInfo.getFileName().substring(0, fileInfo.getFileName().length() - ("harvester_failure".length() + 1));
                    else
                        origfileName = fileInfo.getFileName();

                    // The loop does not break, so when several properties match, the last one in
                    // propList wins.
                    if( harvestProp.getSourcePath().equals(fileInfo.getFileFolder()) &&
                        (origfileName.endsWith (harvestProp.getDataPostfix()) ||
                        origfileName.endsWith (harvestProp.getStampPostfix()) )) {
                        fileInfo.setHarvestProp(harvestProp);
                    }
                }
                // Files with no matching property are dropped here and are never harvested or
                // deleted.
                if( fileInfo.getHarvestProperties() == null) // property of this file does not exists
                    continue;
                filesInfoList.add(fileInfo);
            }
            // Placed inside the folder loop, so the whole list gathered so far is sorted again
            // after each folder, using the comparator HarvesterFileInfo provides.
            Collections.sort(filesInfoList, new HarvesterFileInfo());
        }
    }

    /**
     * Linear search of the current listing by exact name and folder; returns the first match, or
     * null if there is none.
     */
    private HarvesterFileInfo getDataFileInfo(String findFileName, String sourceFolder) throws PssInternalException{
        // search filesInfo list to see if specified file exists in the same folder
        for(HarvesterFileInfo fileInfo: filesInfoList) {
            if(fileInfo.getFileName().equals(findFileName) && fileInfo.getFileFolder().equals(sourceFolder)) {
                return fileInfo;
            }
        }
        return null;
    }

    /**
     * For each marker, strips ".harvester_failure" and then the stamp or data postfix to get the
     * base name, e.g. "a.stp.harvester_failure" becomes "a.stp" and then "a". The stamp and data
     * files are deleted only if they were listed; the marker is always deleted.
     */
    private void cleanFailureFiles() {
        for(HarvesterFileInfo failureFile: failureFilesList) {
            HarvesterLogger.logFiner("Cleaning failure file: " + failureFile.getFileName());

            String fileNameNoFailExt = failureFile.getFileName().substring(0, failureFile.getFileName().length() - ("harvester_failure".length() + 1));
            String fileNameNoExt = null;

            if(fileNameNoFailExt.endsWith(failureFile.getHarvestProperties().getStampPostfix()))
                fileNameNoExt = fileNameNoFailExt.substring(0, fileNameNoFailExt.length() - (failureFile.getHarvestProperties().getStampPostfix().length() + 1));
            else
                fileNameNoExt = fileNameNoFailExt.substring(0, fileNameNoFailExt.length() - (failureFile.getHarvestProperties().getDataPostfix().length() + 1));

            String tmpFileName = null;

            // A PssInternalException ends the deletions for this marker only, and the loop goes on
            // to the next one.
            try {
                tmpFileName = fileNameNoExt + "." + failureFile.getHarvestProperties().getStampPostfix();
                HarvesterFileInfo tmpFileInfo = getDataFileInfo(tmpFileName, failureFile.getFileFolder());
                if (tmpFileInfo != null)
                    comm.deleteFile(new String[] {tmpFileName},
                                        failureFile.getFileFolder(),
                                        taskSrvName,
                                        isLocalHost);

                tmpFileName = fileNameNoExt + "." + failureFile.getHarvestProperties().getDataPostfix();
                tmpFileInfo = getDataFileInfo(tmpFileName, failureFile.getFileFolder());
                if (tmpFileInfo != null)
                    comm.deleteFile(new String[] {tmpFileName},
                                        failureFile.getFileFolder(),
                                        taskSrvName,
                                        isLocalHost);

                tmpFileName = failureFile.getFileName();
                comm.deleteFile(new String[] {tmpFileName},
                                    failureFile.getFileFolder(),
                                    taskSrvName,
                                    isLocalHost);
            }
            catch(PssInternalException e) {
                HarvesterLogger.logFine("Failed to delete failure file: " + tmpFileName);
            }
        }
    }
}
