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
import com.sydalia.insight.grouping.Like;

import java.util.Collection;
import java.util.Iterator;

/** The is responsible for bind between BT to URL, preforming the Behavioral Targeting (BT) function.<br>
 *  <br>
 * Configuration:<br>
 * <pre>
 * &lt;step type="URL-bt-step"&gt;&lt;comment/&gt;
             &lt;bt-rules-repository type="x" &gt;
                       &lt;init&gt;...&lt;/init&gt;
             &lt;/bt-rules-repository&gt;
             ...
             &lt;bt-url-repository type="x" &gt;
                        &lt;init&gt;
                                 &lt;dbFieldBTURLRuleID type="Long"&gt;x&lt;/dbFieldBTURLRuleID&gt;
                                 &lt;dbFieldBTURLTransID type="Long"&gt;x&lt;/dbFieldBTURLTransID&gt;
                                 &lt;dbFieldBTURLURLID type="Long"&gt;x&lt;/dbFieldTitle&gt;
                        &lt;/init&gt;
             &lt;/bt-url-repository&gt;
             &lt;fieldURL&gt;URL&lt;/fieldURL&gt;
             &lt;fieldTitle&gt;Title&lt;/fieldTitle&gt;
             &lt;fieldIsNewURL&gt;Is_New_URL&lt;/fieldURL&gt;
             &lt;fieldURLID&gt;URL_ID&lt;/fieldURLID&gt;
             &lt;dbFieldRuleType&gt;RuleType&lt;/dbFieldRuleType&gt;
             &lt;dbFieldWorkOnType&gt;Work_On_Type&lt;/dbFieldWorkOnType&gt;
             &lt;dbFieldRegExp&gt;RegExp&lt;/dbFieldRegExp&gt;
             &lt;dbFieldRuleID&gt;Rule_ID&lt;/dbFieldRuleID&gt;
             &lt;dbFieldTransID&gt;Transaction_ID&lt;/dbFieldTransID&gt;
    &lt;/step&gt;
 * 
 * Record created in this step are bulk inserted to the repository. <br>
 *  * Records from repository are loaded every time step is constructed.<br><br>
 *   
 *   The field "Is_New_URL" is used to indicator if this a new URL & Title pair. <br>
 *   The role of this step is to bind BT to the new URL. <br><br>
 *   
 *   Only New URL will be matched against the BT rules repository. The repository is treated as "ordered set". <br>
 *   For the URL & Title pair the first matched rule will be used.<br><br>
 *   
 *   New bind between rule and URL will be added in memory and inserted to repository only in bulk insert.<br>
 *  When the step is constructed the DB will be empty.<br> 
 *       
 *       
 */
public class BTStep extends AbstractStep{

	/**  The repository loaded by the concrete URL BT steps. It stores all the legal entries for the specified BT rules (RE)*/
	protected DataRepository drBTRuleRepository = null;

	/**  The bind between url-title pair with BT rule will be stored in repository*/
	protected DataRepository drBTURLRepository = null;

	/** The reusable record for the search. */
	protected Record btRecord = null;

	/**The flag determines the line should be proceeds*/
	protected boolean bIsNewURL = false;

	/** The value that represents the location of each URL in the LineRecord/Record FieldValue array. */
	public String fieldURL = null;

	/** The value that represents the location of each Title in the LineRecord/Record FieldValue array. */
	public String fieldTitle = null;

	/** The value that represents the URL location in the LineRecord/Record FieldValue in the array.  */
	public String fieldIsNewURL = null;

	/** The URL pointer. */
	public String fieldURLID = null;

	/** The rule type. */
	public String dbFieldRuleType = null;

	/** Database work on type field. */
	public String dbFieldWorkOnType = null;

	/** Database Regular Expression  field. */
	public String dbFieldRegExp = null;

	/** Database Rule ID field. */
	public String dbFieldRuleID = null;

	/** Database Transaction ID  field. */
	public String dbFieldTransID = null;

	/** Database BT-URL BT rule ID  field. */
	public String dbFieldBTURLRuleID = null;

	/** Database BT-URL  Transaction ID  field. */
	public String dbFieldBTURLTransID = null;

	/** Database URL  ID  field. */
	public String dbFieldBTURLURLID = null;

	/**
     * @see com.sydalia.api.sharedutil.configuration.AbstractLifecycle
     * {@inheritDoc}
     */
	@Override
	public void init( Conf conf ){

		super.init( conf );

		drBTRuleRepository = (DataRepository)InstanceFactory.newInstance( conf.getConf( "bt-rules-repository" ) );

		drBTURLRepository = (DataRepository)InstanceFactory.newInstance( conf.getConf( "bt-url-repository" ) );

		try{
			// Both repositories are loaded during init; a failure aborts construction with a
			// runtime exception.
			drBTRuleRepository.reload();
			drBTURLRepository.reload();
		}
		catch( DataRepositoryException drex ){
			throw new DataLoaderRTException( drex );
		}

		// One bind record is reused for every insert, so insert must take its values before the
		// next call overwrites them.
		btRecord = drBTURLRepository.newRecord();
	}

	/**
     * This method has the duty  of bind the new BT to URL only for the new URL & Title pair.
     *
     * {@inheritDoc}
     */
	@Override
	public StepStatus doStep( Record record, Collection<Record> recordList )throws StepException{

		// A field value of 1 marks a new URL
		bIsNewURL = (record.getLongValue( fieldIsNewURL ) == 1);
		// Only records flagged as new URLs are matched; all records are forwarded either way.
		if(bIsNewURL)
			bindBTtoPage(record);

		recordList.add( record );

		return StepStatus.OK;
	}

	/**
     * Bind the BT to Page
     *
	 * @param record The record that created from original LineRecord/Record
	 * @throws StepException to skip line
     */
	protected void bindBTtoPage( Record record )throws StepException{

		Iterator<ReadOnlyRecord> iterator = null;
		try{
			// Rules are walked in the order the repository returns them, and only the first match
			// is bound.
			iterator = drBTRuleRepository.getAllDataRecords().iterator();
		}
		catch( DataRepositoryException ex ){
			throw new StepException( ex );
		}

		String url = record.getStringValue( fieldURL );
		String title = record.getStringValue( fieldTitle );
		ReadOnlyRecord roRecord = null;
		// If no rule matches, nothing is recorded for this URL.
		while( iterator.hasNext() ){
			roRecord = iterator.next();
			if(isRuleMatch( roRecord, url, title )){
				addNewBTURLBind( roRecord, record );
				break;
			}
		}
	}

	/**
     * Is Rule Matc method
     *
	 * @param roRecord The roRecord record that created from original fields
	 * @param url The url
	 * @param title The title
	 * @return a boolean that is <b>true</b> if a rule match
     */
	protected boolean isRuleMatch( ReadOnlyRecord roRecord, String url, String title ){
		int ruleType = (int)roRecord.getLongValue( dbFieldRuleType );
		int workOnKey = (int)roRecord.getLongValue( dbFieldWorkOnType );
		String regExp = roRecord.getStringValue( dbFieldRegExp );

		// Rule type 1: exact match on the URL (case-insensitive) or the title
		if(ruleType== 1 && ( (workOnKey == 1 && url.equalsIgnoreCase( regExp )) || (workOnKey == 2 && title.equals( regExp )) ))
			return true;

		// Rule type 2: pattern match on the URL or the title
		Like like = new Like( regExp, '\n', true );
		// A null url or title throws a NullPointerException on the branch that uses it.
		if(ruleType == 2 &&( (workOnKey == 1 && like.compare( url )) ||(workOnKey == 2 && like.compare( title )) ))
			return true;

		return false;

	}

	/**
     * This method  has duty responsible on adding new BT-Rule to URL record. <br>
     * The record will be inserted to the repository at end of the cycle.<br>
     * 
	 * @param roRecord The ReadOnlyRecord to add
	 * @param recored The record
	 * @throws StepException to skip line
     */
	protected void addNewBTURLBind( ReadOnlyRecord roRecord, Record recored )throws StepException{
		btRecord.setLongValue( dbFieldBTURLRuleID, roRecord.getLongValue( dbFieldRuleID ) );
		btRecord.setLongValue( dbFieldBTURLTransID, roRecord.getLongValue( dbFieldTransID ) );
		btRecord.setLongValue( dbFieldBTURLURLID, recored.getLongValue( fieldURLID ) );
		try{
			// The insert's row count is ignored; only repository exceptions become a
			// StepException.
			drBTURLRepository.insert( btRecord );
		}
		catch( DataRepositoryException ex ){
			throw new StepException( ex );
		}
	}
}
