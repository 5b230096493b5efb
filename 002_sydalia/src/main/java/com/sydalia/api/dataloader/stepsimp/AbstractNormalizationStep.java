package com.sydalia.api.dataloader.stepsimp;

import com.sydalia.api.dataloader.infra.datarepository.DataRepository;
import com.sydalia.api.dataloader.infra.datarepository.DataRepositoryException;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.steps.AbstractStep;
import com.sydalia.api.dataloader.steps.StepException;
import com.sydalia.api.dataloader.steps.StepStatus;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.utilities.DataLoaderRTException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Collection;

/** This is the Abstract class that doing the normalization basic functionality. <br>
 *  <br>
 * Configuration:<br>
 * <pre>
 *   &lt;step type="abstract-normalization-step"&gt;&lt;comment/&gt;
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
 *   &lt;/step&gt;
 * 
 * Defaults:<br>
 * empty value: - &lt;empty-value&gt; -like "Unknown","No City" e.t.c
 * empty pointer: - 0L&lt;empty-pointer-id&gt;
 * auto insert new values to repository: <b>false</b> &lt;auto-insert&gt;
 * </pre>
 */
public abstract class AbstractNormalizationStep extends AbstractStep {

    /**  The repository loaded by the concrete steps. It stores all the legal entries for the specified normalization.*/
    protected DataRepository normalRepository = null;

    /** The name of field in the original LineRecord/Record  that holds the normalization pointer. */
    public String fieldPointer = null;

    /** The name of field that have to be point for the entry in the repository. */
    public String dbPointerField = null;

    /** The name of field that is fetched from the original LineRecord/Record  and used to find the match. */
    public String dbFindByField = null;

    /** The empty value for this normalization. When the normalization value gotten equals to this value the entry have to marked as "not normalized". Default: "" */
    protected String emptyValue = null;

    /** The flag to indicate that if the record not found in the repository it have to be insert to the repository. */
    protected boolean bAutoInsert;

    /** The ID value to be use when the record is not found in the repository. */
    protected Object emptyPointerID;

    /** The reusable record for the search. */
    protected Record normalRecord = null;

    /**
     * @see com.sydalia.api.sharedutil.configuration.AbstractLifecycle
     * 
     * {@inheritDoc}
     */
    @Override
    public void init( Conf conf ){

        // The repository is built and reloaded here, so a reload failure aborts init with a
        // runtime exception rather than a StepException.
        super.init( conf );

        normalRepository = (DataRepository)InstanceFactory.newInstance( conf.getConf( "normalization-repository" ) );
        try{
            normalRepository.reload();
        }catch( DataRepositoryException drex ){
            throw new DataLoaderRTException( drex );
        }

        // normalRecord is created once and reused for every call to doStep, so it carries values
        // from the previous record until they are overwritten.
        bAutoInsert = conf.getBoolean( "auto-insert" );
        emptyValue = conf.getString( "empty-value", "" );
        // The empty pointer is always a Long, because SetPointerVal later parses it from its
        // string form.
        emptyPointerID = new Long( conf.getLong( "empty-pointer-id", 0 ) );
        normalRecord = normalRepository.newRecord();
    }

    /**
     * @see com.sydalia.api.dataloader.topic.Subscriber
     *
	 * @param topicManager the configured TopicMgr
     */
    @Override
    public void subscribe( TopicMgr topicManager ){
        super.subscribe( topicManager );
        // The repository subscribes as well, so it receives the same topic events as this step.
        normalRepository.subscribe( topicManager );
    }
    
    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getDebugData(){
        String strTmp = super.getDebugData();
        String strRepositoryData = null;
        if( normalRepository != null ){
            strRepositoryData = new StringBuffer().append( "DataRepository for " ).
                                append( normalRepository ).append( " record count is " ).
                                append( normalRepository.size() ).toString();
        }
        // The parent debug text and the repository summary are joined only when both exist,
        // otherwise whichever one is present is returned.
        if( strTmp != null && strRepositoryData != null ){
            return new StringBuffer().append( strTmp ).append( " ~\t" ).append( strRepositoryData ).toString();
        }else if( strRepositoryData != null ){
            return strRepositoryData;
        }else{
            return strTmp;
        }
    }
    
    /**
     * This method has the duty to extract the normalized data from the original LineRecord/Record and seek before inserting the Record to
     *  output list for datarepository is changed.
     *  
     * {@inheritDoc}
     */
    @Override
    public StepStatus doStep( Record record, Collection<Record> recordList ) throws StepException{

        // Resetting the pointer field first keeps the previous record's pointer out of the lookup
        // and insert.
        SetdbPointerVal( normalRecord, emptyPointerID );

        // Subclasses may return another record, and that record becomes the reusable search
        // record.
        normalRecord = fillRecord( normalRecord, record );

        Object pointer = emptyPointerID;
        ReadOnlyRecord foundRecord = null;

        if( isOK( record ) ){
            Object normalField = getNormalField();
            // The find-by field is set even when the value is null or empty, so the search record
            // always reflects the current input.
            normalRecord.setFieldValue( dbFindByField, normalField );
            if( normalField != null && !isEmptyValue() ){
                // Lookup happens only for a value that is not empty; empty values keep the empty
                // pointer without touching the repository.
                foundRecord = findRecord();

                if( bAutoInsert ){
                    if( foundRecord == null ){
                        // createNew returns null when the insert affects no rows, so the record is
                        // looked up once more to obtain its pointer; if that also fails, the empty
                        // pointer is used.
                        foundRecord = createNew();
                        if( foundRecord == null ){
                            // No new pointer created. Should try to find him in the repository again for having the pointer.
                            foundRecord = findRecord();
                        }
                    }else{
                        // An entry was found...
                        updateNormalRecord( foundRecord );
                    }
                }
            }

            // Without auto insert, a value that is not found leaves the empty pointer in place.
            pointer = ( foundRecord == null ) ? emptyPointerID : GetdbPointerVal( foundRecord );
            Logger.trace( Logger.FINE,
                          new StringBuffer().append( "AbstractNormalizationStep - normalField: " ).
                          append( normalField ).append( "  pointer: " ).append( pointer ).toString() );
        }

        // The record is always forwarded, even when normalization found nothing, and carries
        // either the found pointer or the empty one.
        SetPointerVal( record, pointer );
        recordList.add( record );
        return StepStatus.OK;
    }

    /**
     * Gets  the pointer  from normalization repository
     * 
	 * @param record The ReadOnlyRecord in which to get the FieldValue by index from
	 * @return The pointer  that got from the normalization repository
     */
    protected Object GetdbPointerVal( ReadOnlyRecord record ){
        return new Long( record.getLongValue( dbPointerField ) );
    }

    /**
     * Sets the pointer  from normalization repository
     * 
	 * @param record The Record whose FieldValue is to be set by <code>index</code> with the supplied value
	 * @param val The pointer  that got from the normalization repository
     */
    protected void SetPointerVal( Record record, Object val ){
        // The value passes through toString and parseLong, so it must render as a decimal long, or
        // a NumberFormatException is thrown.
        record.setLongValue( fieldPointer, Long.parseLong( val.toString() ) );
    }

    /**
     * Sets the normalize id.
     * 
	 * @param record The Record object to set its FieldValue
	 * @param val The pointer  that got from the normalization repository
     */
    protected void SetdbPointerVal( Record record, Object val ){
        record.setFieldValue( dbPointerField, val );
    }

    /**
     * This method has the duty  of find the record in the repository.
     *
     * @return The found Record or null if the record was not found.
	 * @throws StepException StepException
     */
    protected ReadOnlyRecord findRecord() throws StepException{
        ReadOnlyRecord recordRes = null;
        try{
            recordRes = normalRepository.findByConstraint( normalRecord );
        }catch( DataRepositoryException drex ){
            // Repository errors become StepException here, unlike init, which throws a runtime
            // exception.
            throw new StepException( drex );
        }
        return recordRes;
    }

    /**
     * This method  creates <b>NEW</b> record:<br>
     * 1.Create <b>NEW</b> pointer<br>
     * 2.Insert to normalization repository <br>
     * 3.Insert to normalRepository<br>
     *
     * @return The created Record
	 * @throws StepException with DataRepositoryException encapsulated
     */
    protected Record createNew() throws StepException{
        try{

            int rows = normalRepository.insert( normalRecord );
            // An insert of zero rows is treated as a non-fatal conflict, and the caller looks the
            // record up again.
            if( 0 == rows ){
                // Failed to add new record to the repository. The pointer will be fetched for new one.
                return null;
            }

        }catch( DataRepositoryException drex ){
            throw new StepException( drex );
        }
        // The reusable search record itself is returned, so its pointer field holds whatever was
        // set on it before or during the insert.
        return normalRecord;
    }
    
    /**
     * The isOK flag derived classes can use to indicate they've met a condition and may continue processing the received record.
     * 
     * @param baseRecord The Record being processed
     * @return true if the record may be normalized
     */
    protected boolean isOK( Record baseRecord ){
    	// The default accepts every record; when an override returns false, normalization is
    	// skipped and the empty pointer is written.
    	return true;
    }

    /**
     * Update Normal Record method.<br>
     * 
	 * @param repositoryRecord The ReadOnlyRecord to be update
     */
    protected void updateNormalRecord( ReadOnlyRecord repositoryRecord ){
        // DO NOTHING
    }

    /**
     * Sometimes we need more fields from the lineData in order to create a new normalized Record.<br>
     * Most of the time these fields are copied to the main line data record.
     * 
     * @param newRecord the created data Record
     * @param baseRecord the original EDR used to create it
     * @return the newRecord
     * @throws StepException With the underlying exception encapsulated
     */
    abstract protected Record fillRecord( Record newRecord, Record baseRecord ) throws StepException;

    /**
     * Returns if value is empty.
     * 
     * @return a boolean value that is true if the value is empty
     */
    abstract protected boolean isEmptyValue();

    /**
     * Returns the normal field.
     * 
     * @return an Object that represents the field
     */
    abstract protected Object getNormalField();
    
    /**
     * Get Normal Record method.<br>
     * 
     * @return Normal Record
     */
    protected Record getNormalRecord(){
        return normalRecord;
    }
}
