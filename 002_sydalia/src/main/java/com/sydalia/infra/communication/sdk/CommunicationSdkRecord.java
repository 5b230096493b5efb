/*
 * Builds one record of a communication service call. The constructor stamps the start time on both
 * the local clock and I3Time. Setters and byte counters fill it in, and getFields turns it into a
 * map of named fields, computing service time as the time elapsed since construction.
 */
package com.sydalia.infra.communication.sdk;

import com.sydalia.shared.util.communication.PreciseServer;
import com.sydalia.shared.util.sdk.SdkRecord;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.HashMap;

public class CommunicationSdkRecord extends SdkRecord
	{

	private String m_serviceId = null;
	private String m_handlerType = null;
	private String m_className = null;
	private String m_cmdline = null;
	private String m_serverProduct = null;
	private String m_error = null;
	private String m_realCommunication = null;

	private String m_clientHost = null;
	private String m_clientProduct = null;

	/**
	 * Running totals; each add call adds to the current value.
	 */
	private long m_bytesRead = 0;
	private long m_bytesWrite = 0;

	private long m_startTime ;
	/**
	 * Common time is used only for the timestamp, while the local start time is used only for the
	 * duration.
	 */
	private long m_startTimeCommonTime ;
	
	public CommunicationSdkRecord()
		{
		super();
		m_startTime = System.currentTimeMillis();
		m_startTimeCommonTime = I3Time.getTime();
		}
	
	public void setServiceId(String id)
		{
		m_serviceId = id;
		}

	public void setHandlerType(String type)
		{
		m_handlerType = type;
		}

	public void setClassName(String className)
		{
		m_className = className;
		}

	public void setCmdLine(String cmdline)
		{
		m_cmdline = cmdline;
		}

	public void setServerProduct(String code)
		{
		// code must not be null. "local-run" marks an internal call and is replaced by any
		// registered product; if none is registered, "local-run" stays. Any other code counts as
		// "real".
		if (code.equals("local-run"))
			{
			m_realCommunication = "internal";
			String product = PreciseServer.getAnyRegisteredProduct();
			if (product != null)
				code = product;
			}
		else
			m_realCommunication = "real";

		m_serverProduct = code ;
		}

	public void setError(String error)
		{
		m_error = error;
		}

	public void setClientHost(String host)
		{
		m_clientHost = host;
		}

	public void setClientProduct(String product)
		{
		m_clientProduct = product;
		}

	public void addBytesRead(long amount)
		{
		m_bytesRead += amount;
		}

	public void addBytesWrite(long amount)
		{
		m_bytesWrite += amount;
		}

	protected HashMap<String, Object> getFields() throws Exception
		{
		long serviceTime = System.currentTimeMillis() - m_startTime;
		// Clamps to zero if the local clock went back during the call.
		if (serviceTime < 0)
			serviceTime = 0;
		HashMap<String, Object> record = new HashMap<String, Object>();

		record.put("timestamp", PsDateFormat.formatGMT(m_startTimeCommonTime));
		record.put("server-product" , m_serverProduct );
		record.put("service-id" , m_serviceId);
		record.put("handler-type" , m_handlerType);
		record.put("class-name" , m_className);
		record.put("real-communication" , m_realCommunication);
		// Only the command line and the error pass through getXmlSafeText; other strings go in as
		// they are and may be null.
		record.put("command-line" , getXmlSafeText(m_cmdline));
		record.put("exit-code" , getXmlSafeText(m_error));
		// The elapsed milliseconds are formatted by getXmlSafeTextForDuration.
		record.put("service-time" ,getXmlSafeTextForDuration(serviceTime));
		record.put("bytes-read" , new Long(m_bytesRead));
		record.put("bytes-write" , new Long(m_bytesWrite));
		record.put("client-product" , m_clientProduct);
		record.put("client-host" , m_clientHost);
		return record;
		}
	}
