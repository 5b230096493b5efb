package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.functions.FunctionInterface;
import com.sydalia.api.dataloader.functions.FunctionsManager;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.Collection;
import java.util.Iterator;

/**
 * Splits the incoming record to a single record if it does not exceed the maximum
 * period, or to multiple sub-records if in the record has a span which passes the
 * maximum length allowed of a record.<br>
 * 
 * </p>The current record scheme is
 * |startTime,servicePeriod| and the maximum record span (BranchPeriod) is denoted
 * with B.<br>
 * <em>Example</em>:   (*) means the beginning and the end of a period B
 *   |----------------|-----------------|-----------------| periods
 *   0*               B*               2B*              3B*
 *   <br>
 * If the record scheme is a single span as |startTime,servicePeriod| then <br>
 *     0 &lt; startTime &lt; (startTime + servicePeriod) &lt;= B           (1)<br>
 * otherwise the record scheme contains a boundary of B:<br>
 *     0 &lt; startTime &lt; B &lt; (startTime + servicePeriod) &lt; 2*B &lt; ...(2)<br>
 * 
 * The output from step should be a multiple records of the input, in any case.
 * The record scheme for (1) can be either
 *    |startTime, servicePeriod| or<br>
 *    |        startTime       |servicePeriod|<br>
 * but for (2) the output is<br>
 *    |startTime, servicePeriodAtoB| |BtoC| |           CtoD             | |DTo EndTime|<br>
 * Where the period A to B is span that belongs to the period between 0 to B
 * and B to C belongs to the period B to 2B and so on.
 * 
 * So if the incoming record is from the scheme (1), it will be outputted as is.
 * Otherwise (in the scheme of (2)), the output will constitute of several different
 * records by these time spans:
 *   |startTime,servicePeriodAtoB| |B,CtoD ...| |2B,...|... |nB,DTOEndTime|
 * This way, the sum of the times exactly covers the original single time span and can now
 * can be aggregated in another step in to the period summary.<br>
 * 
 * 
 * <br>
 * <div align="center"><b>STEP FIELDS</b></div><br>
 * <table border="1" width="100%" cellspacing="0" cellpadding="3">
 * <tr><td colspan="3"><center><b>INPUT FIELDS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>fieldStartTime</td><td>Long</td><td>The field that holds the start time.</td></tr>
 * <tr><td>fieldServicePeriod</td><td>Long</td><td>The field that holds the service period (length).</td></tr>
 * <tr><td>fieldRecordSplitter</td><td>Double</td><td>The field name where we put the ratio between the outputted service period and the original service period.</td></tr>
 * <tr><td>fieldSplittedRecordOrder</td><td>Long</td><td>The field name where we put the order of the outputted records.</td></tr>
 * <tr><td colspan="3"><center><b>CONFIGURABLE PARAMETERS</b></center></td></tr>
 * <tr><th>Name</th><th>Class</th><th>Description</th></tr>
 * <tr><td>branch-period</td><td>Long</td><td>The length of the period in which the session can be continued.</td></tr>
 * <tr><td>functions</td><td>FunctionsManager</td><td>The functions to perform on all the resulted records.</td></tr>
 * </table><br>
 */
public class SplitterBuilderStep extends AbstractStep
{
    /**
     * The field name of start time
     */
    public String fieldStartTime ;

    /**
     * The field name of service time
     */
    public String fieldServicePeriod;

    /**
     * The field that holds, for each outputted record, the ratio between its
     * span and the total service period.
     * When a record is not split the value of the field is 1.
     */
    public String fieldRecordSplitter;

     /**
     * The field name where we put the order of the outputted records.
     */
    public String fieldSplittedRecordOrder = null;

    /**
     * The length of the time period during which an open activity may remain
     * opened. The default value is 15 * 60 * 1000.
     * The value should be given in msec.
     */
    protected long branchPeriod;

     /**
     * The Function Manager containing all of the object deciding what functions we execute on the output records.
     */

    protected FunctionsManager functionManager;

    /**
     * Initialization of the step. Configuration is done here.<br>
     * For more information, refer to the description of the class.
     *
     * @param conf The configuration of the step.
     */
    public void init(Conf conf)
    {
        super.init(conf);
        branchPeriod = conf.getLong("branch-period",15*60*1000);
        Conf funcConf = conf.getConf("functions");
        functionManager = (FunctionsManager) InstanceFactory.newInstance(funcConf);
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

        long servicePeriod = getServicePeriod(record);
        long startTime = record.getLongValue(fieldStartTime);
        // This is the first branch boundary strictly after startTime. With B = 900000, a start of
        // 800000 gives 900000, and a start of exactly 900000 gives 1800000.
        long nextBranchTime = ((startTime+branchPeriod)/branchPeriod) * branchPeriod;
        long curStartTime = startTime;
        Record newRecord;
        double recordSplitter;
        long recordOrder = 1;
        int initialSize = recordList.size();
        // A record is split only if it crosses a boundary. A record ending exactly on a boundary
        // is kept whole.
        if(nextBranchTime <  (startTime + servicePeriod))
        {
            do
            {
                newRecord = (Record) record.clone();
                // The ratio is this piece's share of the whole period. For example, with a start
                // of 800000, a period of 300000 and B = 900000, the first piece is 100000/300000 =
                // 1/3. servicePeriod is positive whenever this branch is taken.
                recordSplitter = ((double)(nextBranchTime - curStartTime)) / servicePeriod;
                newRecord.setDoubleValue(fieldRecordSplitter,recordSplitter);
                newRecord.setLongValue(fieldStartTime,curStartTime);
                setSplittedRecordOrder(newRecord,recordOrder++);
                fixSplittedRecord(newRecord);
                recordList.add(newRecord);
                // Every piece after the first starts exactly on a branch boundary.
                curStartTime = nextBranchTime;
                nextBranchTime += branchPeriod;
            }
            while (nextBranchTime < (startTime + servicePeriod));
            // After the loop, nextBranchTime - branchPeriod equals curStartTime, the last boundary
            // crossed. The tail runs from there to the original end time.
            newRecord = (Record)record.clone();
            setSplittedRecordOrder(newRecord,recordOrder++);
            // Continuing the example, the tail is (800000 + 300000 - 900000)/300000 = 2/3, so the
            // ratios add up to 1.
            recordSplitter = ((double)(startTime + servicePeriod - (nextBranchTime - branchPeriod))) / servicePeriod;
            newRecord.setDoubleValue(fieldRecordSplitter,recordSplitter);
            newRecord.setLongValue(fieldStartTime,curStartTime);
            fixSplittedRecord(newRecord);
            recordList.add(newRecord);
        }
        else
        {
            // An unsplit record is forwarded as the same object, not a clone, with a ratio of 1
            // and order 1.
            record.setDoubleValue(fieldRecordSplitter,1.0);
            setSplittedRecordOrder(record,recordOrder++);
            recordList.add(record);
        }
        // The functions are applied to every record this call added to recordList, covering
        // both the split pieces and the unsplit record.
        Iterator<Record> newRecordsIter=recordList.iterator();
        int seen = 0;
        while(newRecordsIter.hasNext())
        {
            Record rec = newRecordsIter.next();
            if(seen++ >= initialSize)
            {
                fixFields(rec);
            }
        }
        
        return StepStatus.OK;
    }

    /**
     * will do some manipulations on new records added to the step.
     * default is will perform the functions under functionsManager for each field
     *
     * @param rec The new record
     */
    protected void fixFields(Record rec)
    {
        Iterator<FunctionInterface> functionIter = functionManager.getIterator();
        FunctionInterface fi;
        while (functionIter.hasNext())
        {
            fi = functionIter.next();
            fi.doFunc(rec,rec);
        }
    }

    /**
     * @return The service time of record
     */
    protected long getServicePeriod(Record record) throws StepException
    {
        return record.getLongValue(fieldServicePeriod);
    }

    /**
     * sets the order of the record.
     *
     * @param rec The record to manipulate.
     * @param recordOrder the order of the record
     */
    protected void setSplittedRecordOrder(Record rec, long recordOrder)
    {
        // The order field is optional. When it is not configured, no order value is written.
        if(fieldSplittedRecordOrder==null)
        {
            return;
        }
        rec.setLongValue(fieldSplittedRecordOrder,recordOrder);
    }

    /**
     * Will manipulate the new splitted record if needed.
     * Subclasses may override it.
     *
     * @param record the new splitted record
     */
    protected void fixSplittedRecord(Record record) throws StepException
    {
        // Does nothing
    }
}
