/*
 * Extends the batching store so that the two-phase commit also writes the pending records to
 * files. doPrepare writes the queued records through a new file handler and then lets the parent's
 * prepare flush them to the database. doCommit signs that output and doRollback deletes it.
 * currentFileHandler carries the handler from prepare to commit or rollback, so doPrepare must run
 * first.
 */
package com.sydalia.api.dataloader.infra.datarepository.datastoreengine;

import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.outputmanager.FileHandler;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.IOException;

/**
 * 
 * This output data store is used for persisting the records to database.
 * Also writes the records to files on prepare and signs them on commit.
 */
public class FileOutputDbDataStore extends BatchDbDataStore {

	protected transient FileHandler  fileHandler;
	protected transient FileHandler currentFileHandler;

	public FileOutputDbDataStore() throws DataRepositoryException {
		super();
	}
  
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
    this.fileHandler =  (FileHandler)InstanceFactory.newInstance(configuration.getConf("file-handler")); //$NON-NLS-1$
	}
	
  /* (non-Javadoc)
   * @see com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface#doCommit()
   */
  public void doCommit() throws TopicException {
		try {
			// Signing is the only commit work, since the parent's doCommit does nothing.
			currentFileHandler.signRecords();
		} catch (OutputterException e1) {
			throw new TopicException(e1);
		}
		super.doCommit();
	}
	
	@SuppressWarnings("unchecked")
	public void doPrepare() throws TopicException {
		
		// A new handler from the configured template for each prepare; the files are written
		// before the database sync, so if the sync fails the files stay until doRollback deletes
		// them.
		currentFileHandler  = (FileHandler)fileHandler.createNew();
		try {
			currentFileHandler.writeRecord(unstoredRecords);
			currentFileHandler.finalizeWriting();
		} catch (OutputterException e) {
			throw new TopicException(e);
		} 
		super.doPrepare();
	}
	
	
	/* (non-Javadoc)
   * @see com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface#doRollback()
   */
  public void doRollback() throws TopicException {

		try {
			// Only the files are removed here; the parent's doRollback does nothing, so database
			// rows already written by the prepare stay.
			currentFileHandler.deleteRecords();
		} catch (IOException e) {
			throw new TopicException(e);
		}
		
		super.doRollback();
		
  }
}
