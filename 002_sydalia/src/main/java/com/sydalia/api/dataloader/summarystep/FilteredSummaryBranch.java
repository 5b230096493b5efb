/*
 * Summary branch that, when ready to commit, splits its summarised records with a filter manager.
 * Records that pass are written as they are. The rest have their identifiers rewritten by one
 * processor, are re-summarised in a fresh branch that uses a second, aggregating processor, and
 * are written together. The processors and filter manager are transient, so copies and reloaded
 * branches take them from an existing branch.
 */
package com.sydalia.api.dataloader.summarystep;

import com.sydalia.api.dataloader.filters.FilterManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.outputmanager.OutputterException;
import com.sydalia.api.dataloader.outputmanager.PersistentObject;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class FilteredSummaryBranch extends SummaryBranch
{
	/**
	 * Transient, so not serialized; setPersistent and the copy constructor restore them from
	 * another branch.
	 */
	protected transient RecordProcessor filterIdentRecordProcessor, filterAggRecordProcessor;
	protected transient FilterManager 	filterManager;
	
	public FilteredSummaryBranch() {}
	/**
	 * The new branch shares the same processor and filter manager instances as the source branch.
	 */
	protected FilteredSummaryBranch(FilteredSummaryBranch branch)
	{
		super(branch);
		filterIdentRecordProcessor	= branch.filterIdentRecordProcessor;
		filterAggRecordProcessor	= branch.filterAggRecordProcessor;
		filterManager				= branch.filterManager;
	}
	
	public void init(Conf conf)
	{
		super.init(conf);
		
		filterIdentRecordProcessor 	= (RecordProcessor)InstanceFactory.newInstance(conf.getConf("filter-identifiers-record-processor"));
		filterAggRecordProcessor 	= (RecordProcessor)InstanceFactory.newInstance(conf.getConf("filter-aggregators-record-processor"));
		filterManager 				= (FilterManager)	InstanceFactory.newInstance(conf.getConf("filter-manager"));
	}
	
	public Branch createNew() {
		return new FilteredSummaryBranch(this);
	}

	public void setPersistent(Object obj)
	{
		PersistentObject 		spo = (PersistentObject) obj;
		FilteredSummaryBranch	persistentBranch = (FilteredSummaryBranch)spo.getBranch();
		
		
		// These are copied before super.setPersistent runs, because deserialised branches lack the
		// transient fields.
		filterIdentRecordProcessor	= persistentBranch.filterIdentRecordProcessor;
		filterAggRecordProcessor	= persistentBranch.filterAggRecordProcessor;
		filterManager				= persistentBranch.filterManager;
		
		super.setPersistent(obj);
	}
	
	public void doPrepare() throws TopicException {
		
		// Does nothing until the branch is ready to commit.
		if(isReadyToCommit()) {
			try
			{
				FilteredSummaryBranch 	filteredBranch 	= (FilteredSummaryBranch) createNew();
				// The side branch aggregates with the filter-aggregators processor in place of
				// this branch's processor.
				filteredBranch.recordProcessor   		= filterAggRecordProcessor;
				Collection<Record> 		filteredOutRecordsCollection 
														= new LinkedList<Record>();
				Iterator<Record> 		recIter 		= summaryHash.values().iterator();
				while(recIter.hasNext())
				{
					Record curRec = recIter.next();
					// Records the filter selects are held back; all others are written
					// immediately, one at a time.
					if(filterManager.isToBeFiltered( curRec )) {
						filteredOutRecordsCollection.add(curRec);
					} else {
						m_fileHandler.writeRecord(curRec);
					}
				}
				// After this pass, held-back records exist only in the side list.
				summaryHash.clear();
				
				
				recIter	= filteredOutRecordsCollection.iterator();
				while(recIter.hasNext())
				{
					Record 	curRec = recIter.next();
					// Input and output are the same record, so the identifier processor rewrites
					// it in place before it is re-added.
					filterIdentRecordProcessor.process(curRec, curRec);
					filteredBranch.addRecord(curRec);
				}
				// The side branch's summaries are written in a single call; with nothing filtered
				// this is an empty collection.
				m_fileHandler.writeRecord(filteredBranch.summaryHash.values());
			} catch(OutputterException ex) {
				// Output failures surface as TopicException.
				throw new TopicException( ex);
			}
		}
	}
}
