package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.functions.MapFunctionManager;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.utilities.InstanceConf;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.Iterator;

/**
 * The IdentifierFilterStep class looks up the instance configuration record
 * of the record's instance and runs every function of the map function
 * manager whose result field in that configuration record is missing or
 * <code>"F"</code>.<br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>fieldInstanceID</td><td>Long</td><td>The instance id.</td></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b>
 * </center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>instance-conf</td><td>InstanceConf</td>
 *     <td>The instance configuration object.</td></tr>
 * <tr><td>map-function-manager</td><td>MapFunctionManager</td>
 *     <td>A set of functions that performs a test defined on the instance
 *     configuration. The test result field for each function is defined by
 *     the functionName.</td></tr>
 * </table><br>
 */
public class IdentifierFilterStep extends AbstractStep
{
    /**
     * The instance configuration object. 
     */
    protected InstanceConf instanceConf;
    /**
     * A set of functions that performs a test defined on the instance
     * configuration. The test result field for each function is defined by
     * the functionName.
     */
    protected MapFunctionManager mfm;

    /**
     * The field name that holds the id of the instance.
     */
    public String fieldInstanceID = null;


    /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     *
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
        instanceConf = (InstanceConf)InstanceFactory.newInstance(conf.getConf("instance-conf"));
        mfm=(MapFunctionManager)InstanceFactory.newInstance(conf.getConf("map-function-manager"));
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
        // The instance id field must hold a value, since it is boxed into a Long to key the
        // configuration lookup. If confRec comes back null, the first getStringValue call below
        // fails.
        ReadOnlyRecord confRec=instanceConf.getRecord(Long.valueOf(record.getLongValue(fieldInstanceID)));
        String resultStr;
        Iterator<String> funcIter = mfm.getFunctionNameIter();
        String funcName;
        while(funcIter.hasNext())
        {
            funcName=funcIter.next();
            resultStr=confRec.getStringValue(funcName);
            // A missing result or the flag "F" both mean the test has not passed yet, so the
            // function runs. Any other value, for example "T", skips it.
            if(resultStr==null || resultStr.equals("F"))
            {
                // The record serves as both source and target, so the function modifies the input
                // record in place rather than producing a copy.
                mfm.getFunction(funcName).doFunc(record,record);
            }
        }
        // The record is always passed on, whether or not any function ran. This step tags records
        // and never drops them.
        recordList.add(record);
        return StepStatus.OK;
    }
}
