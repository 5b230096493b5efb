package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The partial result of the records of one key: the BranchManager keeps one branch per key,
 * created from its configured prototype, and writes it through its output handler on commit.
 */
public interface Branch extends Configurable, TwoPhaseCommitTopicInterface, MaintenanceTopicInterface, Serializable
{
	/**
	 * Makes the branch of a new key from this one, which is the configured prototype.
	 */
	Branch createNew();

	void addRecord(Record record);

	void addRecord(Record inputRec, Record outputRec);

	int getRecordCount();

	boolean isValid();

	boolean isPersistent();

	/**
	 * Takes the transient state from a PersistentObject once the branch is loaded from a saved
	 * transaction.
	 */
	void setPersistent(Object obj);

	/**
	 * The handler this branch writes through when it commits.
	 */
	void setFileHandler(OutputHandler outputHandler);

	long getLastUpdateTime();

	void calcCommit(Object isLast);

	boolean isReadyToCommit();

	boolean isReadyToCommit(Object isLast);

	void forceCommit();

	void doPostPrepare() throws TopicException;

	void write(FileOutputStream fileOutputStream) throws IOException;
}
