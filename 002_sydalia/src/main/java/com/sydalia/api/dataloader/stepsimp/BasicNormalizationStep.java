package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;

/** 
 * This is a basic implementation of an abstract class that doing the normalization basic functionality.
 *  
 *<br> Configuration :<br>
 *  <pre>
 *<code>
 *   &lt;step type="basic-normalization-step"&gt;&lt;comment/&gt;		
 *   			...	
 *              &lt;normalization-repository type="repository type"&gt;&lt;comment/&gt;		
 *	        		&lt;init&gt; ... init for repository type ...&lt;/init&gt;		
 *          &lt;/normalization-repository&gt;      
 *           
 *          &lt;empty-value&gt;empty value&lt;/empty-value&gt;	
 *          &lt;empty-pointer-id&gt;empty pointer id&lt;/empty-pointer-id&gt;		
 *          &lt;auto-insert&gt;true/false&lt;/auto-insert&gt;
 *           
 *          &lt;field-pointer&gt;A FieldName&lt;/field-pointer&gt;			
 *          &lt;db-pointer-field&gt;DB FieldID&lt;/db-pointer-field&gt;	
 *	        &lt;field-find-by&gt;DB FieldID&lt;/field-find-by&gt;			
 *	        &lt;field-normalized&gt;
 *                      &lt;fieldname&gt;DB FieldID&lt;/fieldname&gt;
 *          &lt;/field-normalized&gt;
 *   &lt;/step&gt;
 *</code>
 *</pre> 
 */
public class BasicNormalizationStep extends AbstractNormalizationStep{
    
    /** The normalized record fields as database fields. */
    public String fieldNormalized = null;
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected boolean isEmptyValue(){
        // An empty-value setting of "" makes an empty input string count as empty.
        Object value = getNormalField(); 
        return (value == null || value.toString().equals( emptyValue ));
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected Object getNormalField(){
        // The value comes from the search record that fillRecord filled, not from the input
        // record.
        return getNormalRecord().getFieldValue( dbFindByField );
    }

    /**
     * This method is responsible for filling the Record
     *
     * @param newRecord the created data Record
     * @param baseRecord the original EDR used to create it
     * @return a Record that is the newRecord
     * @throws StepException as exception
     */
    @Override
    protected Record fillRecord( Record newRecord, Record baseRecord )throws StepException{
        // The normalized text is copied into the find-by field and is the key used for the
        // repository lookup.
        newRecord.setStringValue( dbFindByField, baseRecord.getStringValue( fieldNormalized ) );
        return newRecord;
    }
}
