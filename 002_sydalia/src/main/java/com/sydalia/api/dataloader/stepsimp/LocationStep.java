package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.datarepository.DataRepository;
import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;
import java.util.Iterator;

/**
 * The LocationStep class is a find by One field step that it is suitable for
 * finding LocationDefsID.
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>fieldHostIP</td><td>Long</td><td>The HostIP field name.</td></tr>
 * <tr><td>dbFieldStartIP</td><td>Long</td><td>The IP Range StartIP field name.</td></tr>
 * <tr><td>dbFieldEndIP</td><td>Long</td><td>The IP Range EndIP field name</td></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b>
 * </center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>location-defs-repository</td><td>Repository</td>
 * <td>The DataRepository to refer to When looking for a HostIP</td></tr>
 * <tr><td>fieldLocationDefID</td><td>Long</td><td>The new LocationDefsID
 * field name.</td></tr>
 * </table><br>
 */
public class LocationStep extends AbstractStep
{
    /**
     * The repository to use for the find by one field.
     */
    protected DataRepository locationDefsRepository  = null;

    /**
     * The field name that holds the HostIP that we want to inspect.
     */
    public String fieldHostIP = null;

    /**
     * The field name that holds the output field of the new LocationDefID.
     * The value of this field is always long.
     */
    public String fieldLocationDefID = null;

    /**
     * The field name that holds the StartIP of the IPRange in the repository.
     */
    public String dbFieldStartIP = null;

    /**
     * The field name that holds the EndIP of the IPRange in the repository.
     */
    public String dbFieldEndIP = null;

    /**
     * The field name that holds the ID of the current records in the DataRepository
     * every data record in repository ID value must be unique.
     */
    public String dbFieldID = null;
    /**
     * Written to fieldLocationDefID when no range contains the address, so 0 must not be used as a
     * real location id in the repository.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     *
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
        locationDefsRepository = (DataRepository) InstanceFactory.newInstance(conf.getConf("location-defs-repository"));
        try
        {
            // The repository is loaded once here, so doStep can iterate it without loading on
            // demand. A load failure is turned into an unchecked exception because init cannot
            // throw a checked one.
            locationDefsRepository.reload();
        }
        catch(DataRepositoryException drex)
        {
            throw new DataLoaderRTException(drex);
        }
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
     * @return The step's result.
     */
    public StepStatus doStep
    (Record record,Collection<Record> recordList) throws StepException
    {
        long address   = record.getLongValue(fieldHostIP);
        long defsID = findDefIDByAddress(address);
        Logger.trace(Logger.FINER,"LocationStep::Location Defs ID found is"+defsID);
        record.setLongValue(fieldLocationDefID,defsID);
        recordList.add(record);
        return StepStatus.OK;
    }

    /**
    * Travereses through the LocationDef repository
    * @param adress the IP number to find example : 10.1.1.1 will become 167837953
    * @return  the LocationDef ID if find a match else return DEFAULT_ID
    */
    protected long findDefIDByAddress(long adress) throws StepException
    {
        Iterator<ReadOnlyRecord> iterator=null;
        ReadOnlyRecord roRecord=null;
        try
        {
            // Every record is scanned on each call, so the cost is linear in the number of
            // location definitions.
            iterator = locationDefsRepository.getAllDataRecords().iterator();
        }
        catch(DataRepositoryException ex)
        {
            throw new StepException(ex);
        }
        while (iterator.hasNext())
        {
            roRecord  = iterator.next();
            // The first range in iteration order that contains the address wins. When ranges
            // overlap, the repository's iteration order decides which id is returned.
            if(isAdressInRange(roRecord,adress))
            {
               return roRecord.getLongValue(dbFieldID);
            }
        }
        // Reached when there are no records or no range matches.
        return DEFAULT_ID;
    }

    /**
     * Checks if the adress is in the record's range
     *
     * @return <code>True</code> if the adress is in the range, <code>False</code> otherwise.
     */
    protected boolean isAdressInRange(ReadOnlyRecord record,long adress)
    {
        // Both bounds are inclusive. For example, a range of 167837952 to 167838207 contains both
        // 167837952 and 167838207.
        return ((adress >= record.getLongValue(dbFieldStartIP)) &&
                (adress <= record.getLongValue(dbFieldEndIP)));

    }
}
