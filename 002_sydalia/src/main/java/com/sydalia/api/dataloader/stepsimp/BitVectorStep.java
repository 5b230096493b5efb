package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.ApiRTException;

import java.util.Collection;

/** The second bit of the start second is defining it and writing to the record field  "Time_Sec_Bit".<br>
 *  <br>
 * Configuration:<br>
 * <pre>
 * &lt;step type="bit-vector-step"&gt;&lt;comment/&gt;
 *  &lt;field-sec-bit&gt;Time_Sec_Bit&lt;/field-sec-bit&gt;
 *  &lt;field-start-time&gt;Start_Time&lt;/field-start-time&gt;
 *  &lt;field-splitted-record-order&gt;Split_Record_Order&lt;/field-splitted-record-order&gt;
  &lt;/step&gt;		
 * </pre>
 */
public class BitVectorStep extends AbstractStep{
    /** The name of the field in the original LineRecord/Record that holds the second's bit. */
    public String fieldSecBit;

    /**  The name of the field in the original data LineRecord/Record that holds the Start Time for each record. */
    public String fieldStartTime;

    /** The name of the field in the LineRecord/Record that holds the Splitted Record ddetermines the order of the record for the original record. */
    public String fieldSplittedRecordOrder;

    /** Is this step may be used in the sequence of steps. */
    protected boolean activateStep = true;

    /** the length of period that monitor by the Bit Vector. */
    protected long bitVectorPeriod = 15 * 60 * 1000;

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void init( Conf conf ){
        super.init( conf );
        // The period is in milliseconds; the default 15*60*1000 is 900000, i.e. fifteen minutes.
        bitVectorPeriod = conf.getLong( "bit-vector-period", bitVectorPeriod );
    }

    /**
     * This method has the duty to find the splits only first record in the period and define the 2 seconde bit for it<br>
     * The time is take from field "Start_Time" and length is given by override configuration element:  "bit-vector-period"<br>
     * 
     * {@inheritDoc}
     */
    @Override
    public StepStatus doStep( Record record, Collection<Record> recordList )throws StepException{
        // Defaults to 1 so records without a split-order field are treated as a first split.
        long splitOrder = 1;
        try{
            splitOrder = record.getLongValue( fieldSplittedRecordOrder );
        }catch( ApiRTException e ){
          // No care - field not found - this line should not be treat as a splitted line
        }

        // The value is the whole second within the period, e.g. a start time of 1000123456 ms %
        // 900000 = 223456, then /1000 = 223.
        if(activateStep && splitOrder == 1)
            record.setLongValue( fieldSecBit, (( record.getLongValue( fieldStartTime ) % bitVectorPeriod ) / 1000 ) );

        recordList.add( record );
        return StepStatus.OK;
    }
}
