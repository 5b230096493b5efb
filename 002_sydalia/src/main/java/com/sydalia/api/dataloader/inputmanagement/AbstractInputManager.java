/*
 * Holds output-directory limits shared by input managers and decides through isToRun whether input
 * should be processed, given how full those directories are. init reads one limit-output section
 * that lists output-manager entries; each entry names a directory and may set file-count and
 * byte-size limits, which otherwise fall back to the section's values. isToRun walks the resulting
 * list and stops at the first directory over its limit. failedLastTime stops the over-limit
 * warning from repeating while it stays set.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract  class AbstractInputManager implements InputManager {

    /**
     * Left null here; DependentFileInputManager assigns it from its own configuration.
     */
    protected FileListBuilder dependentFileListBuilder = null;
    protected List<OutputLimitParameters> outputDirectoriesList = null;
    /**
     * A value of 0 means no limit; a directory with 0 for both limits is skipped by isToRun.
     */
    protected long defaultOutputMaxFiles = 0;    
    protected long defaultOutputMaxDirSize = 0;    
    
    /**
     * Set when the over-limit warning is logged, and cleared when isToRun visits a directory that
     * has no limits.
     */
    protected boolean failedLastTime = false;    

    public AbstractInputManager() {
    }

    public void init(Conf conf) {
        
        Iterator<Conf> outputConfs = conf.getConfs("limit-output");

        outputDirectoriesList = new LinkedList<OutputLimitParameters>();

        // Only the first limit-output section is read; with none, the list stays empty and isToRun
        // always returns true.
        if (outputConfs.hasNext()) {       // Check on how many limit-output confs exist (EXPECTING ONLY ONE)
            
            Conf outputConf = outputConfs.next();       
            List<Conf> confsList = outputConf.getConfsList("output-manager");
            File outputPath = null;
            
            defaultOutputMaxFiles = outputConf.getLong("output-max-files", 0);
            defaultOutputMaxDirSize = outputConf.getLong("output-max-dir-size", 0);
            
            Iterator<Conf> confIter = confsList.iterator();
            Conf outputLimitConf = null;
            
            while (confIter.hasNext()) {
                outputLimitConf = confIter.next();                
                outputPath = new File(outputLimitConf.getString("output-directory"));
                // Per-directory limits fall back to the section-level defaults read above.
                long outputMaxFiles = outputLimitConf.getLong("output-max-files", defaultOutputMaxFiles);
                long outputMaxDirSize = outputLimitConf.getLong("output-max-dir-size", defaultOutputMaxDirSize);                
                
                // A missing path, or one that is not a directory, logs a warning and ends init, so
                // the entries after it are never added.
                if (!outputPath.exists() || !outputPath.isDirectory()) {
                    Logger.warning("9010038", outputPath.getAbsolutePath());
                    return;
                }
                outputDirectoriesList.add(new OutputLimitParameters(outputPath, outputMaxFiles, outputMaxDirSize));
            }            

        }

    }

    /**
     * Determines whether input manager should process files or not.
     * True - Input manager should process files.
     * False - Input manager should not process files.
     */
    public boolean isToRun() {

        boolean shouldRun = true;

        Iterator<OutputLimitParameters> outputDirectoriesIter = outputDirectoriesList.iterator();
        while (outputDirectoriesIter.hasNext()) {
        
            OutputLimitParameters outputLimitParameters = outputDirectoriesIter.next();
            File curDirectory = outputLimitParameters.getDirectory();
            long curMaxFiles = outputLimitParameters.getOutputMaxFiles();
            long curMaxDirSize = outputLimitParameters.getOutputDirMaxSize();
        
            // Only directories with a limit set are checked
            if (curMaxFiles > 0 || curMaxDirSize > 0) {

                    // If one of the tests fails, return false
                    if (!testDirMaxFiles(curDirectory, curMaxFiles) || !testDirMaxSize(curDirectory, curMaxDirSize)) {
                        // With limits of 100 files and 0 bytes, a directory holding 101 entries
                        // fails testDirMaxFiles and processing stops.
                        shouldRun = false;
                        
                        // Logs the directory and its file limit once; while failedLastTime stays
                        // set, later failures are silent.
                        if (!failedLastTime) {
                            Logger.warning("9010156", new Object[]{curDirectory.getAbsolutePath(), new Long(curMaxFiles)});
                            failedLastTime = true;
                        }
                        break;
                    }
                
            }  else {
                // Reached only for a directory with no limits, which re-arms the warning.
                failedLastTime = false;
            }           
        }
        
        return shouldRun;

    }

    protected boolean testDirMaxFiles(File directory, long maxFiles) {
        
        // list() counts every entry, subdirectories included; the check fails only when the count
        // is strictly greater than maxFiles.
        if (maxFiles > 0 && directory.list().length > maxFiles) {
            return false;
        }
        
        return true;
    }
    
    protected boolean testDirMaxSize(File directory, long maxSize) {
        
        // Total size comes from FileUtil in bytes; as with the file count, only a strictly greater
        // value fails.
        if (maxSize > 0 && FileUtil.getDirectoryTotalSizeInBytes(directory.getPath()) > maxSize) {
            return false;
        }
        
        return true;
    }
        
}
