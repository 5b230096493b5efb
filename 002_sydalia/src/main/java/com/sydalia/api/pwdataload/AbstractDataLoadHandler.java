package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;
import com.sydalia.shared.util.communication.ServerClassDataInterface;

import java.io.File;
import java.io.OutputStream;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;

public abstract class AbstractDataLoadHandler implements Configurable
{
	
	//	The xml string that contains details pertaining to the events contained in the data-load file
	public static final String SQL_QUERY_XML_ELEMENT = "sql-query";
	public static final String META_DATA_XML_ELEMENT = "meta-data";
	public static final String JOB_GROUP_XML_ELEMENT = "job-group";
	public static final String JOB_GROUP_ID_XML_ELEMENT = "job-group-id";
	public static final String PROCESS_ID_XML_ELEMENT = "process-id";
	public static final String JOB_GROUP_START_XML_ELEMENT = "job-group-start";
	public static final String PRODUCT_CODE_XML_ELEMENT = "product-code";
	public static final String INSTANCE_ID_XML_ELEMENT = "instance-id";
	
	protected String[] prefixFieldOrder = null;
	protected String fieldSeparator;
	protected long retryAmount;
	protected boolean continueOnError;
	protected boolean alwaysRetry;
	protected boolean useStreamWrappers;
	
	
	public void init(Conf pwDataLoadConf) throws PWDataLoadException
	{
		// Missing keys fall back to defaults: separator "_", no retries, continue on error, no
		// forced retry.
		useStreamWrappers = pwDataLoadConf.getBoolean("using-stream-wrapper",false);
		Conf dataLoadConf = pwDataLoadConf.getConf("data-load-files");
		prefixFieldOrder = dataLoadConf.getStringArray("prefix-fields",
																		   "name");
		fieldSeparator = dataLoadConf.getString("file-name-separator", "_");		
		retryAmount = dataLoadConf.getLong("retry-amount", 0);
		continueOnError = dataLoadConf.getBoolean("continue-on-error", true);
		alwaysRetry = dataLoadConf.getBoolean("always-retry", false);
		
		// The prefix falls back to the calling thread's group name; the result is built but not
		// stored in any field.
		String logContexPrefix =  pwDataLoadConf.getString("product-log-prefix", Thread.currentThread().getThreadGroup().getName());
		logContexPrefix = new StringBuffer().append(logContexPrefix).append(".pwdataload").toString();
	}
	
	/**
	 * Method initExport.
	 * @throws PWDataLoadException
	 */
	protected abstract void initExport(OutputStream outputStream) throws PWDataLoadException;

	/**
	 * Method export.
	 * @param messageFile File
	 * @throws PWDataLoadException
	 */
	protected abstract void export(File messageFile) throws PWDataLoadException;
	
	/**
	 * The <code>recieve</code> method.
	 *
	 * @param data
	 *
	 * @throws Exception
	 */
	protected void recieve(final ServerClassDataInterface data) throws Exception
	{
		
		// load and fill job group data
		JobGroup jobGroup = null;
		Document request = data.getXml();
		
		try
		{
			// Parsing or loading errors are printed and rethrown to the caller.
			jobGroup = createJobGroupObj(request.getRootElement());
						
			// create the data loader object
			CommonDataLoader loader = DataLoaderFactory.produce(true,jobGroup, data);
			
			loader.runLoadProcess();			
		}
		catch (Exception e)
		{	
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// set job group end times and finished flag up in DB
			try
			{
				// When job group creation failed, jobGroup is still null here; the resulting
				// exception is swallowed by the inner catch.
				jobGroup.updateEndTime();
				jobGroup.setFinished();
			}
			catch (Exception e)
			{
				//			 no hurt if cant flag job group with external variables or not
			}
		}	
	}
	
	/** Method createJobGroupObj.
	 * @param root
	 * @return JobGroup
	 */
	private JobGroup createJobGroupObj(Element root)
	{
		JobGroup jg = null;
		Integer processId= null;
		Integer jobGroupId= null;
		Timestamp jobGroupStart =null;
		
		// 	retrieve element from the root
		Element jobGroupData = root.getChild(AbstractDataLoadHandler.SQL_QUERY_XML_ELEMENT).getChild(AbstractDataLoadHandler.META_DATA_XML_ELEMENT).getChild(AbstractDataLoadHandler.JOB_GROUP_XML_ELEMENT);

		String processIdStr = jobGroupData.getChildText(AbstractDataLoadHandler.PROCESS_ID_XML_ELEMENT);
		// Absent fields stay null and are passed as null to the job group; present ones must parse
		// or throw NumberFormatException.
		if (processIdStr != null)
		{
			processId = Integer.valueOf(processIdStr);	
		}
	
		String jobGroupIdStr = jobGroupData.getChildText(AbstractDataLoadHandler.JOB_GROUP_ID_XML_ELEMENT);
		if (jobGroupIdStr != null)
		{
			jobGroupId = Integer.valueOf(jobGroupIdStr);	
		}
		
		String jobGroupStartStr = jobGroupData.getChildText(AbstractDataLoadHandler.JOB_GROUP_START_XML_ELEMENT);
		if (jobGroupStartStr != null)
		{
			// Timestamp.valueOf requires the yyyy-mm-dd hh:mm:ss[.f...] form, otherwise
			// IllegalArgumentException.
			jobGroupStart = Timestamp.valueOf(jobGroupStartStr);	
		}
		
		jg = new PersistentJobGroup(processId, jobGroupId, jobGroupStart);		
		return jg;
	}		
}
