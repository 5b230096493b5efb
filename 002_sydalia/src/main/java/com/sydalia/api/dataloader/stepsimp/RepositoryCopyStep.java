package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.datarepository.DataRepository;
import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.datarepository.LRUDataRepository;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;

/**
 * This step is usefull in case the content of a repository is used by a downstream step,
 * to refresh the destination DataRepository on each maintenance record.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>from-repository</td><td>DataRepository</td><td>The repository we copy from. This repository can be an AllData or MultiIndexes repository, but not an LRU one.</td></tr>
 * <tr><td>to-repository</td><td>DataRepository</td><td>The repository we to copy to. The type of the repository can be an AllData or MultiIndexes or LRU repository.</td></tr>
 * </table><br>
 */
public class RepositoryCopyStep extends AbstractStep
{
    /**
    * The origin repository we copy from
    */
    protected DataRepository fromRepository;
    /**
    * The destination repository we copy to
    */
    protected DataRepository toRepository;

   /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     * 
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
        fromRepository = (DataRepository) InstanceFactory.newInstance(conf.getConf("from-repository"));
        toRepository   = (DataRepository) InstanceFactory.newInstance(conf.getConf("to-repository"));
        // An LRU repository may hold only part of its data in memory, and copy needs the whole
        // set, so it is rejected at configuration time.
        if(fromRepository instanceof LRUDataRepository)
        {
            throw new ConfigurationException("Repository to copy from mustn't be an LRU, we need the whole repository in memory.");
        }
        try
        {
            // Both repositories are loaded before any record arrives, so the target is populated
            // even before the first maintenance record.
            fromRepository.reload();
            toRepository.reload();
        }
        catch(DataRepositoryException e)
        {
            throw new ConfigurationException(e);
        }
    }

    public void subscribe(TopicMgr topicManager)
    {
	    super.subscribe(topicManager);
        // The repositories subscribe to the same topics as the step, so they receive the events
        // that drive their own refreshes.
        fromRepository.subscribe(topicManager);
        toRepository.subscribe(topicManager);
    }
    

    /**
     * handles a maintenance event
     * copies the fromRepository into the toRepository then
     * send the maintenance record to the next step
     *
     * @param record The input record.
     * @param recordList The records added by this method.
     * @return The step's status. 
     */ 
    public StepStatus handleMaintenanceRecord(Record record,Collection<Record> recordList) throws StepException
    {
        try 
        {
            // The copy happens before the maintenance record is forwarded, so downstream steps
            // that handle the same record already see the refreshed target.
            toRepository.copy(fromRepository);
        }
        catch(DataRepositoryException e)
        {
            throw new StepException(e);
        }
        recordList.add(record);
        return StepStatus.OK;
    }
    
    /**
     * Performs the step.<br>
     * For more information, refer to the description of the class.
     *
     * @param record The input record.
     *
     * @param recordList The list of records that were initially empty and this
     * method will add records to this list.
     *
     * @return The step's status.
     */ 
    public StepStatus doStep
    (Record record,Collection<Record> recordList) throws StepException
    {
        // Ordinary records pass through unchanged. This step only acts on maintenance records.
        recordList.add(record);
        return StepStatus.OK;
    }
}
