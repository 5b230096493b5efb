package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;
import java.util.HashMap;

/** This step is used to update the normalized field a value given on the configuration. <br>
 *  This is used to fix normalization cases when we detect a wrong normalization caused by bad handling by the normalization step.<br>
 * <br>
 * Configuration :<br>
 * <pre>
 * &lt;step type="fix-normalization-step"&gt;
 *          &lt;comment&gt;&lt;/comment&gt;
 *          &lt;field-normalized&gt;..&lt;/field-normalized&gt;
 *          &lt;field-pointer&gt;..&lt;/field-pointer&gt;
 *          &lt;empty-value&gt;..&lt;/empty-value&gt;
 *          
 * 		&lt;fix-nomalization-values&gt;
 * 			&lt;element key="1" value="90111" /&gt; 
 *                                   .....
 * 		&lt;/fix-nomalization-values&gt;
 * &lt;/step&gt;
 * </pre>
 * 
 * This is normalization step in charge of fixing wrong assigned id based on the name.
 */
public class FixNormalizationStep extends AbstractStep{
    
    /** The name of the field in the LineRecord/Record that holds the Name to be fixed.*/
    public String fieldNormalized = null;

    /** The name of the field in the LineRecord/Record that holds the ID. */
    public String fieldPointer = null;

    /** The empty value for the normalized field. Default: "" */
    public String emptyValue = null;

    /** Hold the fixed values for the normalized field. */
    protected HashMap<String, String> fixNormValues = null;

    /**
     * @see com.sydalia.api.sharedutil.configuration.AbstractLifecycle
     * 
     * {@inheritDoc}
     */
    @Override
    public void init( Conf conf ){
        super.init( conf );
        emptyValue = conf.getString( "empty-value", "" );

        // Keys and values are strings, so a value read from the record only matches if it is a
        // String equal to a key.
        fixNormValues = conf.getConf( "fix-nomalization-values" ).createHashMap();
    }

    /**
     * This method has the duty  of setting the pointer field to the configured fix value of the normalized field.
     *
     * {@inheritDoc}
     * 
     * @param record The record value
     * @param recordList The collection of Records to be writen to the next Step
     * @return A StepStatus that may be in an <b>error</b> or <b>skip</b> state.
     * @throws StepException as exception
     */
    @Override
    public StepStatus doStep( Record record, Collection<Record> recordList )throws StepException{
        Object val = record.getFieldValue( fieldNormalized );

        // Empty or null values pass through with the pointer unchanged.
        boolean empty = (val == null || val.toString().equals( emptyValue ));

        if( !empty ){
            if( !fixNormValues.containsKey( val ) ){
                // No fix value configured for this normalized value.
                Logger.severe( "9010177", val, fieldPointer, record );
                // A value that is not empty and has no configured fix makes the record fail and
                // stops it from being forwarded.
                return new StepStatus( "fail" );
            }else
                record.setFieldValue( fieldPointer, fixNormValues.get( val ) );
        }
        recordList.add( record );
        return StepStatus.OK;
    }
}
