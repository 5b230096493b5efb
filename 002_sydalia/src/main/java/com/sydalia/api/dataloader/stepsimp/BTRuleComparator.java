package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;

import java.util.Comparator;

/** Class that is responsible to comparison between the collection values <br>
 *  <br>
 * Configuration:<br>
 * <pre>

   	&lt;rule-type-field&gt;rule_typefield&lt;/rule-type-field&gt;
	&lt;work-on-type-field&gt;work_on_typefield&lt;/work-on-type-field&gt;
	&lt;regular-expression-field&gt;regular_expressionfield&lt;/regular-expression-field&gt;
       
 * </pre>
 * 
 * Note: regExp For Specifies
 * 
 *   1. The URL  must exactly match the regular expression.
 *   2. The Site Content must exactly match the regular expression.
 */
public class BTRuleComparator implements Comparator<Object>, Configurable{

	/** The Rule Name that the type is pending on. */
	protected String ruleType;

	/** The work on type  field. */
	protected String workOnType;

	/** the Name of the regular expression field */
	protected String regExp;

	/**
     * @see com.sydalia.api.sharedutil.configuration.AbstractLifecycle
     * {@inheritDoc}
     */
	public void init(Conf configuration) throws Exception{
		ruleType = configuration.getString( "rule-type-field" );
		workOnType = configuration.getString( "work-on-type-field" );
		regExp = configuration.getString( "regular-expression-field" );
	}

	/**
     * Basic comparison method to sort the rules in bt-rules-repository.
     * 
     * {@inheritDoc}
     */
	public int compare(Object o1, Object o2 ){
		ReadOnlyRecord r1 = (ReadOnlyRecord)o1;
		ReadOnlyRecord r2 = (ReadOnlyRecord)o2;

		// Records sort by rule type, then by work-on type, both ascending, then by regular
		// expression string descending.
		if( r1.getLongValue( ruleType ) != r2.getLongValue( ruleType ) )
			return (int)(r1.getLongValue( ruleType ) - r2.getLongValue( ruleType ));
		else if( r1.getLongValue( workOnType ) != r2.getLongValue( workOnType ) )
			return (int)(r1.getLongValue( workOnType ) - r2.getLongValue( workOnType ));
		else
			return -r1.getStringValue( regExp ).compareTo( r2.getStringValue( regExp ) );
	}
}
