package com.sydalia.api.dataloader.infra.record.recordTypes;

import com.sydalia.api.dataloader.inputmanagement.RecordIdHandlerInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

/**
 * Xml Record Type Settings, Encapsulates all the configuration information of the Record Type
 * 
 */
public class XmlRecordTypeSettings extends RecordTypeSettings
{

    /**
     * recordId Handler
     */
    private RecordIdHandlerInterface idHandler;

    /**
     * set Id Handler structure
     * 
     * @param configuration
     *            Instance of Conf class that holds the id handler structure.
     */
    public void setIdHandler(Conf configuration)
    {
        idHandler = (RecordIdHandlerInterface) InstanceFactory.newInstance(configuration);
    }

    /**
     * Method that returns the id handler object
     * 
     * @return Instance of RecordIdHandlerInterface that holds the id handler structure.
     */
    public RecordIdHandlerInterface getIdHandler()
    {
        return idHandler;
    }

    public void init(Conf configuration) throws Exception
    {
        super.init(configuration);
        try
        {
            // A missing or failing record id section leaves idHandler null; initBeforeFileProcess
            // checks for that.
            Conf idConf = configuration.getConf("record-id");
            setIdHandler(idConf);
        } catch (Exception e)
        {
        	// the record id configuration is optional
        }       
    }

    public void initBeforeFileProcess()
    {
    	// Base settings are prepared before the id handler.
    	super.initBeforeFileProcess();
    	
        if (idHandler != null) {
			idHandler.initBeforeFileProcess();
		}
    }
}
