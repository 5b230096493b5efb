package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.sharedutil.configuration.Conf;

/** This is the Abstract class that doing the HashCode basic functionality. <br>
 *  <br>
 * Configuration:<br>
 * <pre>
 *   &lt;step type="abstract-hash-code-step"&gt;&lt;comment/&gt;
 *            &lt;normalization-repository type="repository type"&gt;
 *                &lt;init&gt;
 *                    ...
 *                &lt;/init&gt;
 *            &lt;/normalization-repository&gt;
 *            &lt;empty-value&gt;empty value&lt;/empty-value&gt;
 *            &lt;empty-pointer-id&gt;empty-pointer id&lt;/empty-pointer-id&gt;
 *            &lt;auto-insert&gt;[True|False]&lt;field&gt;
 *            &lt;field-pointer&gt;field-pointer&lt;/field-pointer&gt;
 *            &lt;db-pointer-field&gt;db-pointer-field&lt;/db-pointer-field&gt;
 *            &lt;field-find-by&gt;field-find-by&lt;/field-find-by&gt;
 *            &lt;normalized-dbfields&gt;
 *                        &lt;field&gt;field filed&lt;/field&gt; 
 *                        ........
 *            &lt;/normalized-dbfields&gt;
 *   &lt;/step&gt;
 * </pre>
 */
public abstract class AbstractHashcodeStep extends AbstractNormalizationStep{

	/**  The normalized record fields as database fields.*/
	protected String[] dbNormalizedFields = null;

	/** DELIMITER */
    protected static final String DELIMITER = "$";
    
	/**
     * @see com.sydalia.api.sharedutil.configuration.Conf
     * 
     * {@inheritDoc}
     */
	@Override
	public void init( Conf conf ){
		super.init(conf);
		// Each configured field name is read from the normal record in this order, so reordering
		// the list changes every computed hash.
		dbNormalizedFields = conf.getStringArray( "normalized-dbfields", "field" );
	}

	/**
     * This method has the duty  of calculating the hashcode of the concatenated normalized fields
     *    
     * {@inheritDoc}
     */
	protected Object getNormalField(){
		// The delimiter keeps field boundaries in the hash input, so "ab"+"c" and "a"+"bc" give
		// "ab$c$" and "a$bc$", which are different strings.
		String res = concatFields(DELIMITER);
		// String.hashCode is an int and can be negative or collide for different inputs; it is
		// widened to Long to fit the long pointer fields.
		return new Long(res.hashCode());
	}

	/**
     * check if the field is empty
     *    
     * {@inheritDoc}
     */
	protected boolean isEmptyValue(){
		// Joined with no delimiter, so a single field equal to the empty value matches; with two
		// fields, "X" and "" also match an empty value of "X".
		String res = concatFields("");
		return res.equals(emptyValue);
	}
	
    /**
     *  concatenate the fields
     * 
     *  @param delimiter The value of the fields delimiter
     *  @return String of field 
     */
	protected String concatFields( String delimiter ){
		StringBuffer sb = new StringBuffer();
		Object tempValue = null;
		// A trailing delimiter is appended after every field, the last one included, and a null
		// field adds nothing but its delimiter.
		for ( int i = 0; i < dbNormalizedFields.length; i++ ) {
			tempValue = getNormalRecord().getFieldValue( dbNormalizedFields[i] );
			sb.append( tempValue == null ? "" : tempValue.toString() );
			sb.append( delimiter );
		}
		return sb.toString();
	}

	/**
     * This method is responsible for filling the Record
     *
	 * @param newRecord The Record to be filled
	 * @param currentRecord The Record for insert
	 * @return The Record after filled
	 * @throws StepException as exception
     */
	abstract protected Record fillRecord( Record newRecord, Record currentRecord ) throws StepException;
}
