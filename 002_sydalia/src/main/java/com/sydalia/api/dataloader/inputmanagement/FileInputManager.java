package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.dataloader.DataLoader;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordTypes.RecordTypesManager;
import com.sydalia.api.dataloader.steps.StepManager;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.topic.LoopDebugTopicInterface;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.ExceptionsIgnoreHandler;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.dataloader.utilities.TimeDebugHolder;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.ApiException;
import com.sydalia.api.sharedutil.utilities.ApiRTException;
import com.sydalia.api.sharedutil.utilities.ExceptionUtils;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.controller.Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Description: Class to read data from input files.<BR>
 * Properties:<BR>
 * max-files-in-transaction (max-files-in-transaction): Maximum files handled in a single transaction batch<BR>
 * max-recors-in-transaction (max-recors-in-transaction): Maximum records handled in a single transaction batch<BR>
 * amount-of-records-before-timestamp (amount-of-records-before-timestamp): Amount of records handled between Topic Timestamp triggers<BR>
 * skip-file-on-exception (skip-file-on-exception): if true then when an ignorable exception is thrown, the rest of the file is ignored.<BR>
 * default=false
 * <br>
 * skip_record_on_error (skip_record_on_error): if true then when an ignorable exception is thrown, the record is ignored
 * and the system continues with the next record.<BR>
 * default=false
 */

public class FileInputManager
    extends AbstractInputManager
    implements MaintenanceTopicInterface, LoopDebugTopicInterface
{
    protected FileListBuilder fileListBuilder;
    protected AbstractFileStateWrapper fileStateWrapper;
    protected TopicMgr topicManager;
    protected Conf filesConf;

    protected ArrayList<AbstractFileStateWrapper> loadedFiles;
    protected ArrayList<File> currentlyUsedFiles;
    protected ExceptionsIgnoreHandler skipRecordOnExceptionsHandler = null;

    /** Maximum files handled in a single transaction batch*/
    protected long maxNumberOfFilesPerTran;

    /** Maximum records handled in a single transaction batch*/
    protected long maxNumberOfRecordsPerTran;

    /** Maximum files to read */
    protected long maxNumberOfFilesToHandle;

    /** Amount of records handled between Topic Timestamp triggers*/
    protected long amountOfRecordsBeforeTS;

    /** Maximum records to be handled before calling debug processes. 0= no processing*/
    protected long maxNumberOfRecordsForDebug = 0;

    /** Maximum time in milisecounds to be handled before calling debug processes. 0= no processing*/
    protected long maxTimeSliceForDebug = 0;

    /** Amount of records handled  by this instance of Input Manager. To be used for transaction batch and timestamps*/
    protected long commitRecordCounter = 0;

    /** debug records counter*/
    protected long debugRecordCounter = 0;
    protected boolean skipFileOnException;
    protected boolean skipRecordOnException;
    protected volatile boolean running = true;

    protected long timeStampForDebug = 0;

    private static final String RECORD_NUM_LOG_STR = "Record No: ";
    /**
     * Exception classes whose appearance in a failure triggers a controller retest before the
     * record error is handled.
     */
    protected static final List<Class<?>> retestClasses
            = new ArrayList<>();

    static {
        // If a class cannot be loaded it is left out, and the list keeps whatever was added before
        // the failure.
        try {
            retestClasses.add(Class.forName("java.sql.SQLException"));
            retestClasses.add(Class.forName(
                    "com.sydalia.api.dataloader.infra.datarepository." +
                            "DataRepositoryException"));
        } catch (ClassNotFoundException ignored) {
        }
    }

    protected TimeDebugHolder parseTimeDebugHolder = new TimeDebugHolder("File Parsing");

    public FileInputManager()
    {
    }

    public FileInputManager(FileListBuilder fileListBuilderIn, AbstractFileStateWrapper fileStateWrapperIn, long maxNumberOfFilesPerTranIn, long maxNumberOfRecordsPerTranIn,
                            long amountOfRecordsBeforeTSIn) {
        fileListBuilder = fileListBuilderIn;
        fileStateWrapper = fileStateWrapperIn;
        maxNumberOfFilesPerTran = maxNumberOfFilesPerTranIn;
        maxNumberOfRecordsPerTran = maxNumberOfRecordsPerTranIn;
        amountOfRecordsBeforeTS = amountOfRecordsBeforeTSIn;

        loadedFiles = new ArrayList<AbstractFileStateWrapper>();
        currentlyUsedFiles = new ArrayList<File>();
    }

    public void init(Conf conf) {
        super.init(conf);
        fileListBuilder = (FileListBuilder) InstanceFactory.newInstance(conf.getConf("file-list-builder"));
        fileStateWrapper = (AbstractFileStateWrapper) InstanceFactory.newInstance(conf.getConf("file-state-wrapper"));
        this.maxNumberOfFilesPerTran = conf.getLong("max-files-in-transaction", 50);
        this.maxNumberOfFilesToHandle = conf.getLong("max-files-to-handle", Long.MAX_VALUE);
        this.maxNumberOfRecordsPerTran = conf.getLong("max-recors-in-transaction", 200000);
        this.amountOfRecordsBeforeTS = conf.getLong("amount-of-records-before-timestamp", 10000);

        maxNumberOfRecordsForDebug = conf.getLong("max-records-for-debug", 0);
        maxTimeSliceForDebug = conf.getLong("max-time-for-debug", 0);

        initSkipOnExceptionData(conf);
        loadedFiles = new ArrayList<AbstractFileStateWrapper>();
        currentlyUsedFiles = new ArrayList<File>();
    }

    protected void initSkipOnExceptionData(Conf conf) {
        this.skipFileOnException = conf.getBoolean("skip-file-on-exception", false);
        this.skipRecordOnException = conf.getBoolean("skip_record_on_error", false);
        if (skipRecordOnException || skipFileOnException) {
            skipRecordOnExceptionsHandler = new ExceptionsIgnoreHandler();
            skipRecordOnExceptionsHandler.init(conf);
        }
    }

    public void subscribe(TopicMgr tm)
    {
        tm.subscribe(this);
        setTopicManager(tm);
        fileStateWrapper.recordProcessor.getRecordTypesManager().subscribe(tm);
    }

    public void setTopicManager(TopicMgr tm)
    {
        topicManager = tm;
    }

    protected boolean keepRunning()
    {
        return running;
    }

    public void run() throws Exception
    {
        Logger.trace(
            LoggerContextInterface.DL_INPUT_MANAGER, Logger.FINEST,
            "FileInputManager::run - begin");
        if (!isToRun())
        {
            return;
        }
        long numberOfFilesHandled = 0;
        boolean finishedProcessingFile;

        // The list is built once per run, so files that arrive during the loop wait for the next
        // run.
        Iterator<File> files = getFileList().iterator();
        while (keepRunning() && files.hasNext() && numberOfFilesHandled < this.maxNumberOfFilesToHandle)
        {
            try {
                File currFile = files.next();
                // Each file gets a fresh wrapper from createNew, so state from the previous file
                // is not carried over.
                fileStateWrapper = fileStateWrapper.createNew();
                fileStateWrapper.manage(currFile);
                Logger.trace(
                        LoggerContextInterface.DL_INPUT_MANAGER, Logger.FINER,
                        new StringBuffer().append("FileInputManager::run - start of file")
                                .append(fileStateWrapper).toString());
                // A file that fails fileOK is still marked loaded and counted, so it is not picked
                // up again before the commit.
                if (fileStateWrapper.fileOK()) {
                    finishedProcessingFile = doBatchStep();
                } else {
                    finishedProcessingFile = true;
                }
                // doBatchStep returns false when a shutdown stops it mid-file; that file is not
                // marked loaded, so after the commit clears the used list it is listed again.
                if (finishedProcessingFile) {
                    currentlyUsedFiles.add(currFile);
                    fileStateWrapper.markLoaded();
                    fileStateWrapper.close();
                    loadedFiles.add(fileStateWrapper);
                    numberOfFilesHandled++;
                    // The file count is checked only after adding, so a commit fires once the
                    // count reaches maxNumberOfFilesPerTran; with the default of 50, the 50th file
                    // triggers it.
                    if (loadedFiles.size() >= maxNumberOfFilesPerTran) {
                        topicManager.activate("TwoPhaseCommitTopicInterface", null);
                    }
                    Logger.trace(
                            LoggerContextInterface.DL_INPUT_MANAGER, Logger.FINER,
                            new StringBuffer().append("FileInputManager::run - end of file")
                                    .append(fileStateWrapper).toString());
                }
            }  catch (Exception e) {
                // Any failure aborts the whole run, but the open file is closed first and the
                // error is rethrown wrapped.
                Logger.severe(
                        "9010028", fileStateWrapper);
                // let's try to close the file we are processing
                fileStateWrapper.close();
                throw new InputManagementException(e);
            }
            Logger.trace(
                    LoggerContextInterface.DL_INPUT_MANAGER, Logger.FINEST,
                    "FileInputManager::run - end");
        }
    }

    private void statisticDataOutput() throws Exception {
        // The record threshold takes priority; the time slice is checked only when the count
        // threshold has not fired.
        if (maxNumberOfRecordsForDebug > 0 && debugRecordCounter >= maxNumberOfRecordsForDebug) {
            debugRecordCounter = 0;
            topicManager.activate("LoopDebugTopicInterface", null);
            timeStampForDebug = System.currentTimeMillis();
        } else if (maxTimeSliceForDebug > 0 && (System.currentTimeMillis() - timeStampForDebug >= maxTimeSliceForDebug)) {
            topicManager.activate("LoopDebugTopicInterface", null);
            timeStampForDebug = System.currentTimeMillis();
        }
    }

    /**
     * Processes records of the current file until it ends, the run stops, or an ignorable error
     * skips the rest; returns true when the file is done.
     */
    public boolean doBatchStep() throws Exception
    {
        Record record = null;
        StepStatus status = null;
        // errorNumber records which phase failed (parse or step) for the log written when the file
        // is skipped.
        String errorNumber = "9010049";
        boolean finishedProcessingFile = false;

        while (keepRunning() && fileStateWrapper.hasNext())
        {
            try {
                try {
                    parseTimeDebugHolder.setServiceStart();
                    record = fileStateWrapper.process();
                    parseTimeDebugHolder.setServiceEnd();
                } catch (Exception e) {	// do not change this!
                    fileStateWrapper.handleError();

                    errorNumber = "9010026";
                    throw e;
                }
                try {
                    StepManager currentStepManager = getStepManager(record);
                    status = currentStepManager.doStep(record, null);
                    if (!status.isOK()) {	// do not change this!
                        fileStateWrapper.handleError();
                    } else if (status.isDebug()) {	// do not change this!
                        fileStateWrapper.handleDebug();
                    }
                } catch (Exception e) {	// do not change this!
                    errorNumber = "9010049";
                    throw e;
                }
            } catch (Exception ex) {
                // For retest exceptions a failed controller retest ends the run at once, whatever
                // the skip settings say.
                if (shouldCallRetest(ex)) {
                    if (!Controller.getInstance().reTest(
                            DataLoader.getControllerRuleSetName())) {
                        throw new InputManagementException(ex);
                    }
                }
                fileStateWrapper.handleError();
                Logger.config(
                        "9010027",
                        new Object[]{record},
                        new Object[]{ex});
                // skipFileOnException is checked first, so with both flags set a matching error
                // skips the whole file and not just the record.
                if (skipFileOnException) {
                    // The handler exists whenever either skip flag is set, so it is not null here.
                    if (skipRecordOnExceptionsHandler.shouldIgnore(ex)) {
                        Logger.severe(errorNumber, fileStateWrapper, ex);
                        finishedProcessingFile = true;
                        break;
                    } else {
                        throw ex;
                    }
                } else if (skipRecordOnException &&
                        skipRecordOnExceptionsHandler.shouldIgnore(ex)) {
                    final String recordNumData = RECORD_NUM_LOG_STR + fileStateWrapper.getRecordNumber();
                    Logger.severe("9010150", recordNumData, record, ex);
                    // skipped records are not counted
                    continue;
                } else {
                    throw ex;
                }
            }
            debugRecordCounter++;
            commitRecordCounter++;
            // Once the commit threshold is reached, every later record fires the commit topic
            // again until doCommit resets the counter.
            if (commitRecordCounter >= maxNumberOfRecordsPerTran) {
                topicManager.activate("TwoPhaseCommitTopicInterface", null);
            } else {
                // A timestamp fires every amountOfRecordsBeforeTS records; with the default of
                // 10000, it fires at records 10000, 20000 and so on. A value of 0 makes this throw
                // ArithmeticException.
                if (commitRecordCounter % amountOfRecordsBeforeTS == 0) {
                    topicManager.activateTimestampTopic();
                }
            }
            statisticDataOutput();
        }
        // Reached on a normal end of the file or after a shutdown; only an empty reader counts as
        // finished.
        if (!fileStateWrapper.hasNext())
        {
            finishedProcessingFile = true;
        }
       return finishedProcessingFile;
    }

    public void doPrepare() throws TopicException
    {

    }

    public void doRollback() throws TopicException
    {

    }

    public void doCommit() throws TopicException
    {
      try {
        Iterator<AbstractFileStateWrapper> fileIter = loadedFiles.iterator();
        while (fileIter.hasNext())
        {
          fileIter.next().doCommit();
        }
        // The used list is cleared only after every loaded file is committed, so a failed commit
        // keeps those files excluded from listing.
        currentlyUsedFiles.clear();
        loadedFiles.clear();
        fileStateWrapper.doCommit();
        commitRecordCounter = 0;
      } catch (InputManagementException ime)
      {
        throw new TopicException(ime);
      }

    }

    public boolean doShutdown() throws TopicException
    {
        // Only stops the loops at their next check; the record being processed still finishes.
        running = false;
        return true;
    }

    /**
     * Returns the directory listing without files already handled in the current uncommitted
     * transaction.
     */
    public Collection<File> getFileList()
    {
        Collection<File> temp = fileListBuilder.getFiles();
        temp.removeAll(currentlyUsedFiles);
        return temp;
    }

    public boolean hasMore()
    {
        return !getFileList().isEmpty();
    }

    public void doMaintenance(Object obj)
    {
        fileStateWrapper.doMaintenance(obj);
    }

    public ExceptionsIgnoreHandler getSkipRecordOnExceptionsHandler() {
        return skipRecordOnExceptionsHandler;
    }

    public boolean isSkipRecordOnException() {
        return skipRecordOnException;
    }

    protected boolean shouldCallRetest(Exception x) {
        if (x instanceof ApiException) {
            return ((ApiException) x).isA(retestClasses);
        } else if (x instanceof ApiRTException) {
            return ((ApiRTException) x).isA(retestClasses);
        }
        // The result of this check is thrown away, so plain exceptions never trigger a retest.
        ExceptionUtils.isOneOfAny(retestClasses, x.getClass());
        return false;
    }

    protected StepManager getStepManager(Record record) {
        RecordTypesManager recTypesMgr = fileStateWrapper.recordProcessor.getRecordTypesManager();
        return recTypesMgr.getRecordTypeSetting(
                record.getRecordType()).getStepManager();
    }

    public void doLoopDebug(Object obj) throws TopicException {
        if (Logger.isLoggerLevelEnabled(LoggerContextInterface.DL_STATISTICS, Logger.FINE)) {
            if (parseTimeDebugHolder.isChanged()) {
                Logger.trace(
                        LoggerContextInterface.DL_STATISTICS, Logger.FINE,
                        parseTimeDebugHolder.toString());
                parseTimeDebugHolder.setChanged(false);
            }
        }
    }

    public void startDebugHolder() {
    }

    public void stopDebugHolder() {
    }

    public boolean isChanged() {
        return parseTimeDebugHolder.isChanged();
    }
}
