/*
 * Extends FileInputManager so that input is held back while a second, dependent file list builder
 * still finds files. The dependent builder is created only when its configuration section has
 * nested entries. isToRun consults it only after the inherited output-limit check allows running.
 */
package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.util.Iterator;

/**
 * File input manager that does not run while the dependent file list builder
 * still finds files.
 */
public class DependentFileInputManager
    extends FileInputManager {

  public DependentFileInputManager() {

  }

  /**
   * @param fileListBuilderIn
   * @param fileStateWrapperIn
   * @param maxFilesPerTran
   * @param maxRecordsPerTran
   * @param recordsBeforeTS
   */
  public DependentFileInputManager(FileListBuilder fileListBuilderIn,
                         AbstractFileStateWrapper fileStateWrapperIn,
                         long maxFilesPerTran,
                         long maxRecordsPerTran, long recordsBeforeTS) {
    super(fileListBuilderIn, fileStateWrapperIn, maxFilesPerTran,
          maxRecordsPerTran, recordsBeforeTS);
  }

  public void init(Conf conf) {
    super.init(conf);
    Conf dependentConf = conf.getConf("dependent-file-list-builder");
    // An empty dependent-file-list-builder section leaves the builder null, so isToRun skips the
    // dependent check.
    if (dependentConf.getConfsList().size()  > 0){
      dependentFileListBuilder = (FileListBuilder) InstanceFactory.newInstance(conf.getConf("dependent-file-list-builder"));
    }
  }

  public boolean isToRun() {
    boolean shouldRun = super.isToRun();
    if (shouldRun && null != dependentFileListBuilder) {
      Iterator<File> files = dependentFileListBuilder.getFiles().iterator();
      // A single file found by the dependent builder is enough to block this run; getFiles is
      // called again on every check.
      if (files.hasNext()) {
        shouldRun = false;
      }
    }

    return shouldRun;
  }

}
