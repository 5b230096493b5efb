package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is an abstract definition of the InstanceConf interface.
 * The class can serve as a base for extensions.
 */
public abstract class AbstractInstanceConf implements InstanceConf
{
    /** Save the instance records for providing. */
    private HashMap<Object, Record> instanceRecordMap = null;

    protected Record instanceRec;

    /**
     * The configuration to init if needed for the first time.
     * The configuration is then used to initialize the instance configuration at first access to it 
     * or at startup.
     */
    protected Conf tempConf;

    /** The name of the file to store the instance records in. */
    protected String backupFileName;

    /*
     * AbstractInstanceConf Interface methods.
     */
    protected abstract void intrnalInit( Conf config ) throws Exception;

    /*
     * InstanceConf Interface methods.
     */
    public final void init( Conf configuration ) throws Exception
    {
        //
        // Get the record for instances.
        //
        instanceRec = ( Record ) InstanceFactory.newInstance( configuration.getConf( "record" ) );

        // With no backup file configured, both storing and loading state do nothing.
        backupFileName = configuration.getString( "backup-file", null );

        // Keeps a copy of the configuration so loading can be retried later; it is set to null
        // once loading succeeds.
        tempConf = new Conf( configuration );
        // Fails only when both the live load and the backup file fail.
        if ( !initIfNeeded() )
        {
            Logger.severe( "9010180" );

            throw new ConfigurationException(
                    "Failed to read instances configuration from settings and from backup file." );
        }
    }

    /**
     * Returns true only on the call that actually completes initialization; later calls return
     * false.
     */
    protected boolean initIfNeeded()
    {
        boolean isInit = false;
        if ( tempConf != null )
        {
            // 1. Try to load the instances configuration.
            try
            {
                // tempConf is cleared only after intrnalInit succeeds, so a failure is retried on
                // the next access.
                intrnalInit( tempConf );
                tempConf = null;
                isInit = true;
            }
            catch ( Throwable t )
            {
                // Press on
                // 2. Try to recover from presisted instances configuration file.
                if ( instanceRecordMap == null )
                {
                    isInit = loadState();
                }
            }
        }
        return isInit;
    }

    public Collection<Record> getAllRecords()
    {
        initIfNeeded();
        // Throws NullPointerException if neither the live load nor the backup has produced a map
        // yet.
        return instanceRecordMap.values();
    }

    public ReadOnlyRecord getRecord( Long instance )
    {
        Record instRec = null;
        initIfNeeded();
        if ( instanceRecordMap != null )
        {
            instRec = instanceRecordMap.get( instance );
            if ( instRec == null )
            {
                // 1. Check if conf was changed and try again
                if ( isForcedChangedConf())
                {
                    instRec = instanceRecordMap.get( instance );
                }

                if ( instRec == null )
                {
                    // 2. Log a warning.
                    Logger.warning( "9010178", instance );
                }
            }
        }

        return instRec;
    }

    public boolean isChangedConf()
    {
        // Reports a change only when a delayed initialization has just succeeded.
        return initIfNeeded();
    }

    public boolean isForcedChangedConf()
    {
        return initIfNeeded();
    }

    /**
     * Every new map is written to the backup file at once.
     */
    protected void setInstanceRecords( HashMap<Object, Record> newRecordMap )
    {
        instanceRecordMap = newRecordMap;
        storeState();
    }

    protected void storeState()
    {
        if ( backupFileName != null )
        {
            ObjectOutputStream oos = null;
            try
            {
                oos = new ObjectOutputStream( new FileOutputStream( backupFileName ) );
                // A write failure is logged only, and the in-memory map stays in use.
                UnsharedObjectsSerializor.writeMap( instanceRecordMap, oos );
            }
            catch ( Exception e )
            {
                // Just log. Do not care
                Logger.warning( "9010181", new Object[] { e.getMessage() }, new Object[] { e } );
            }
            finally
            {
                if ( oos != null )
                {
                    try
                    {
                        oos.close();
                    }
                    catch ( IOException e )
                    {
                        // Ignore.
                    }
                }
            }
        }
    }

    protected boolean loadState()
    {
        boolean loaded = false;
        if ( backupFileName != null )
        {
            ObjectInputStream ois = null;
            try
            {
                // Reads into a temporary map so that a failed read leaves instanceRecordMap
                // untouched.
                Map<Object, Object> tempMap = new HashMap<Object, Object>();
                ois = new ObjectInputStream( new FileInputStream( backupFileName ) );
                UnsharedObjectsSerializor.readMap( tempMap, ois );
                /*
                 * from the DS perspective the following 2 objects should be identical:
                 * from the run-time perspective we must create all existing record in the record manager
                 * pool so we let the persistent part be the "local" record"
                 */
                instanceRecordMap = new HashMap<Object, Record>();
                Iterator<Map.Entry<Object, Object>> entryIter = tempMap.entrySet().iterator();
                while ( entryIter.hasNext() )
                {
                    Map.Entry<Object, Object> entry = entryIter.next();
                    Record curRecord = ( Record ) entry.getValue();
                    Object curKey = entry.getKey();
                    //
                    // Create persistent record.
                    //
                    curRecord.setPersistent( instanceRec );
                    instanceRecordMap.put( curKey, curRecord );
                }
                loaded = true;
            }
            catch ( Exception e )
            {
                // Just log. Do not care
                Logger.severe( "9010182", new Object[] { e.getMessage() }, new Object[] { e } );
            }
            finally
            {
                if ( ois != null )
                {
                    try
                    {
                        ois.close();
                    }
                    catch ( IOException e )
                    {
                        // Ignore. Do not care
                    }
                }
            }
        }
        return loaded;
    }
}
