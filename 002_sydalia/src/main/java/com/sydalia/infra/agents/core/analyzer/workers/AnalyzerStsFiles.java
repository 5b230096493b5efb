package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;
import java.util.HashSet;

/**
 * 
 * Checks for failure and back up files in the sts
 * 
 * 
 */
public class AnalyzerStsFiles extends AbstractRemoteIvpAnalyzer {
  /**
   * The sets live on the instance, so folders gathered by earlier runs on the same object stay and
   * are reported again. A HashSet lists each folder once, however many files it holds.
   */
  private HashSet<String> failureFolders = new HashSet<String>();

  private HashSet<String> backupFolders = new HashSet<String>();
  private static final int STS_FAILURE_FILES_RESOURCE = 11764;
  
  private static final int STS_BACKUP_FILES_RESOURCE = 11765;

  /**
   * Reports folders holding files under sts/failures and sts/backup
   */
  public void analyzeOnLocalMachine() throws PssInternalException {
    // reading all content from sts/failures
    checkContent(new File("./infra/sts" + File.separator + "failures"), failureFolders);
    // One message is added per area, listing every folder that holds at least one file.
    if (failureFolders.size() > 0)
      reportFailuresError();

    // reading all content from sts/backup
    checkContent(new File("./infra/sts" + File.separator + "backup"), backupFolders);
    if (backupFolders.size() > 0)
      reportBackupError();

  }

  /**
   * collects the parent folders of all files found under the given file into the HashSet
   * 
   * @param file
   *          to check its content
   * @param foldersToReport
   *          to add the folders to. The choice which HashSet to mention is done through another
   *          method
   */
  private void checkContent(File file, HashSet<String> foldersToReport) {
    // The method recurses through subfolders. A missing path is skipped and nothing is reported for
    // it.
    if (file.isDirectory())
      for (File internalFile : file.listFiles())
        checkContent(internalFile, foldersToReport);
    else if (file.exists())
      foldersToReport.add(file.getParentFile().getPath());
  }

  /**
   * Reports the error message from the resources when there are files in sts/failures
   * 
   * @throws PssInternalException
   */
  private void reportFailuresError() throws PssInternalException {

    // This message is built from the resource id alone, with no default text.
    UiMessage message = new UiMessage(STS_FAILURE_FILES_RESOURCE);
    message.setParameter("folders", failureFolders.toString());
    addMessage(message);
  }

  /**
   * Reports the error message from the resources when there are files in sts/backup
   * 
   * @throws PssInternalException
   */
  private void reportBackupError() throws PssInternalException {

    // The folder list is the set's toString form, for example "[./infra/sts/backup/a]".
    UiMessage message = new UiMessage(STS_BACKUP_FILES_RESOURCE);
    message.setParameter("folders", backupFolders.toString());
    addMessage(message);
  }

}
