package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.configuration.RefreshableConf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class is an implementation of a InstanceConf interface.
 * It is used to provide additional information about the instance to APIs records.
 * The information is:
 *    1. Instance description (PDQ field INSTANCEDESCRIPTION)
 *    2. instance number (Registry InstanceConf field "iis-instance-number")
 *    3. instance name (default value)
 *    4. instance tech code (Registry InstanceConf field "type")
 *    5. total time (Registry InstanceConf field "total-time-lim")
 */
public class APIInstanceConf implements InstanceConf
{
    /**
     * Used only when reading the registry raises a ConfigurationException.
     */
    private static final String DEFAULT_INSTANCE_ID = "8";

    private static final String DEFAULT_INSTANCE_NAME = "Default-Api-Instance";

    private static final String DEFAULT_INSTANCE_TECH_CODE = "AI";

    private static final double DEFAULT_INSTANCE_TOTAL_TIME = 10.0;

    /** The configuration key for the instance description field. */
    public static final String INSTANCE_dESCRIPTION = "instance-description";

    /** The configuration key for the total time field. */
    public static final String TOTAL_TIME = "total-time";

    /** The PDQ field name to retrieve instance description from. */
    private static final String INSTANCE_DESC_PDQ_FIELD = "INSTANCEDESCRIPTION";

    /** The field name to save the instance number to. */
    protected String fieldInstanceID;

    /** The field name to save the instance name to. */
    protected String fieldInstanceName;

    /** The field name to save the technology code to. */
    protected String fieldTechCode;

    /** The field name to save the total time limit to. */
    protected String fieldTotalTime;

    /** The field name to save the instance description code to. */
    protected String fieldInstanceDescription;

    /** The record to be attached to the whole API.*/
    protected Record instanceRec;
    
    /** The collection of unique record that will be used by all components. */
    private Collection<Record> instanceRecords;

    /** The "pdq" configuration for extracting the description of the instance. */
    protected RefreshableConf pdqRefreshableConf;

    /** The "reg" configuration for extracting the instance information .*/
    protected RefreshableConf regRefreshableConf;

    /**
     * The registry is read before the PDQ data, both writing into the same record; the record must
     * exist before either step runs.
     */
    public void init( Conf conf ) throws Exception
    {
        Conf pdqConf = conf.getConf( "pdq" );
        pdqRefreshableConf = pdqConf.getRefreshableConf();

        Conf regConf = conf.getConf( "reg" );
        regRefreshableConf = regConf.getRefreshableConf();

        fieldInstanceID = conf.getString( "instance-id" );
        fieldInstanceName = conf.getString( "instance-name" );
        fieldTechCode = conf.getString( "tech-code" );
        fieldTotalTime = conf.getString( "total-time" );
        fieldInstanceDescription = conf.getString( "instance-description" );

        // Every field name read above is a key inside this record.
        instanceRec = ( Record ) InstanceFactory.newInstance( conf.getConf( "record" ) );
        
        //
        // build the instance conf from the registry and pdq.
        //
        buildRegistryInstanceConf( regConf );
        buildPdqInstanceConf( pdqConf );
        
        //
        // Allocate a collection containing the unique instance record.
        //
        instanceRecords = new ArrayList<Record>();
        instanceRecords.add( instanceRec );
    }

    /*
     * Implements the InstanceConf Interface
     */

	public Collection<Record> getAllRecords()
	{
	    // The same single-record collection is returned on every call; it is null until init has
	    // run.
	    return instanceRecords;
	}

    /**
     * Every instance id gets the same record, so the argument is ignored.
     */
    public ReadOnlyRecord getRecord( Long instance )
    {
        return instanceRec;
    }

	/* (non-Javadoc)
	 * @see com.sydalia.api.dataloader.utilities.InstanceConf#isChangedConf()
	 */
	public boolean isChangedConf() 
	{
		// This configuration never reports a change, so it is never reloaded.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.api.dataloader.utilities.InstanceConf#isForcedChangedConf()
	 */
	public boolean isForcedChangedConf() 
	{
        return false;
	}
	

    /*
     * Helper methods
     */
	protected void buildPdqInstanceConf( Conf pdqConf )
    {
        //
        // Get the instance description field.
        //
        Iterator<Conf> instanceIterator = pdqConf.getConf( "rowset" ).getConfs( "row" );

        // Only the first row is used; with no rows, a fixed placeholder text is stored.
        if ( instanceIterator.hasNext() )
		{
            Conf instanceConf = instanceIterator.next();
            String instanceDesc = instanceConf.getString( INSTANCE_DESC_PDQ_FIELD );
            
            //
            // Set the instance description field as the instance reocrd.
            //
            instanceRec.setStringValue( fieldInstanceDescription, instanceDesc );
		} 
        else
		{
        	instanceRec.setStringValue( fieldInstanceDescription, "Description Not Found" );
		}
    }

    /**
     * Takes the first server header; an empty list makes get(0) throw IndexOutOfBoundsException,
     * which the catch below does not handle.
     */
    protected void buildRegistryInstanceConf( Conf regConf )
    {
        //
        // Get a list of servers and use the first one.
        //
		List<String> serverList = regConf.getConfsHeader();

        String server = serverList.get( 0 );

        Conf apiInstanceConf = regConf.getConf( server ).getConf( DEFAULT_INSTANCE_NAME );

        //
        // Setup the instance record from the registry.
        //
        try
        {
            // If any lookup raises a ConfigurationException, all four fields are reset to the
            // defaults, including values already set.
            instanceRec.setStringValue( fieldInstanceID, apiInstanceConf.getString( "iis-instance-number" ) );
            instanceRec.setStringValue( fieldTechCode, apiInstanceConf.getString( "type" ) );
            instanceRec.setDoubleValue( fieldTotalTime, apiInstanceConf.getDouble( "total-time-lim" ) );
			instanceRec.setStringValue( fieldInstanceName, "Default-Api-Instance" );
        }
        catch ( ConfigurationException ce )
        {
            setInstanceRecDefaultValues();
        }
    }

    /**
     * Does not touch the description field, which buildPdqInstanceConf sets separately.
     */
    private void setInstanceRecDefaultValues()
    {
        instanceRec.setStringValue( fieldInstanceID, DEFAULT_INSTANCE_ID );
        instanceRec.setStringValue( fieldInstanceName, DEFAULT_INSTANCE_NAME );
        instanceRec.setStringValue( fieldTechCode, DEFAULT_INSTANCE_TECH_CODE  );
        instanceRec.setDoubleValue( fieldTotalTime, DEFAULT_INSTANCE_TOTAL_TIME );
    }
}
