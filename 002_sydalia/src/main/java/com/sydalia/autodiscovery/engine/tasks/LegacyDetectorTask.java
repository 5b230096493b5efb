/*
 * Runs a legacy detector command on a remote host through a transport session and turns its text
 * output into a task result. run opens a session for the host and looks up a local detector entry
 * for the command's message code and the host's OS type. When an entry exists, run switches the
 * command to the entry's legacy message code before executing it with the task timeout. Output
 * from a command with an entry goes to parseLocalDetectorResult, which may build a result with a
 * parser class loaded by name and then pass it to a response processor; output without an entry is
 * wrapped as a plain legacy result. The session is closed in the finally block.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.detectors.LocalDetectorEntry;
import com.sydalia.autodiscovery.detectors.parsers.LocalDetectorResponseParser;
import com.sydalia.autodiscovery.detectors.processors.AbstractDetectorResponseProcessor;
import com.sydalia.autodiscovery.detectors.processors.DetectorResponseProcessor;
import com.sydalia.autodiscovery.engine.ADExecutorResult;
import com.sydalia.autodiscovery.engine.LegacyDetectorResult;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ReflectionUtils;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.logger.Level;

import java.io.IOException;

/**
 * AutoDiscovery task execution class.
 * this class responsible to create The session and Run the command on the remote host.
 * There are two constructors one for regular run and one for main thread run.
 */

public class LegacyDetectorTask extends ADTask{
	
	private String m_hostName;
	private I3DetectorCommand m_command;
	private long m_taskTimeout;
	private Integer m_hostId;
	/**
	 * Applied to the executing thread at the start of run; the four-argument constructor leaves it
	 * false.
	 */
	private boolean m_ShouldRunInMainThread = false;
	
	public LegacyDetectorTask(Integer hostId, String hostName, I3DetectorCommand command,long taskTimeout) {
		this(hostId,hostName,command,taskTimeout,false);
	}
	
	public LegacyDetectorTask(Integer hostId, String hostName, I3DetectorCommand command,long taskTimeout, boolean ShouldRunInMainThread) {
		m_hostName = hostName;
		m_command = command;
		m_taskTimeout = taskTimeout;
		m_hostId = hostId;
		m_ShouldRunInMainThread = ShouldRunInMainThread;
	}
	
	/**
	 *Main run method of the class.
	 */
	public void run() {
		ADTransportSession session = null;
		ADExecutorResult rc = null;
		try {
			MainThread.setMainThread(m_ShouldRunInMainThread);
			session = ADTransportSessionFactory.createADTransportSession(m_hostId, m_hostName);
			Topology topology = Topology.getInstance();
			String detectorTargetOSType = topology.getServerOSType(m_hostId,m_hostName);
			String msgCode = m_command.getMsgCode();
			
			LocalDetectorEntry localDetectorEntry =DetectorsFactory.getDetectorsFactory().
			getLocalDetectorEntry(msgCode, detectorTargetOSType);
			
			
			ADLogger.focalLogger.log(Level.FINER,ADLogger.NO_RESOURCE, new StringBuffer().
					append("going to run command : ").append(m_command)
					.append(" on host: ").append(m_hostName).toString(), null);
			
			if (localDetectorEntry!=null){
			// This mutates the shared command, so the later getMsgCode calls in
			// parseLocalDetectorResult see the legacy code, not the original one.
			m_command.setMsgCode(localDetectorEntry.getLegacyMessageCode());	
			}
			
			String result = session.runCommandByMsgCode(m_command,m_taskTimeout);
			
			ADLogger.focalLogger.
			log(Level.FINER,ADLogger.NO_RESOURCE, 
					new StringBuffer().append("result of command : ")
					.append(m_command).append(" on host: ").
					append(m_hostName).append(" is:").append(result).toString(), null);
			
			// A null output leaves rc null, so m_result is set to null without any exception being
			// recorded.
			if (result != null){
				
				if (localDetectorEntry!=null){
					
				rc= parseLocalDetectorResult(localDetectorEntry,result);
				}
				
				else {
			    rc = new LegacyDetectorResult(result);}
			}	

			m_result = rc;
			
		} catch (Throwable e) {
			Object[] params = {m_hostName,m_command };
			ADLogger.focalLogger.log(Level.SEVERE, "1005175", params, e);
			// An ADException is kept as thrown; anything else is wrapped with code 1005175 and the
			// host and command parameters, so failures from the run itself reach callers as
			// ADException.
			if(e instanceof ADException){
				m_exception = e;
			} else {
				m_exception = new ADException("1005175",params,12,e);
			}
		}finally{
			if(session != null){
				try {
					session.close();
				} catch (Exception e) {
					// A failure while closing the session is also stored in m_exception and
					// replaces any exception recorded by the catch above.
					m_exception = e;
				}
			}
		}
	
	} 
	
/**
 * Builds the result in two optional stages chosen by the entry: a parser class named by
 * getClassName turns the raw output into a result, and a processor class named by
 * getDetectorResponseProcessorName then transforms it. When no parser is named, rc stays null and
 * that null is what reaches the processor; when neither is named, null is returned.
 */
private ADExecutorResult parseLocalDetectorResult(LocalDetectorEntry localDetectorEntry, String result) throws ADException{

		ADExecutorResult rc = null;
	
		String parserClassName = localDetectorEntry.getClassName();
		
		if (parserClassName!=null){
			
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
					new StringBuffer().append("going to parse result : ").
					append(result).append(" for legacy command: ").
					append(m_command).append(" with parser class ").append(parserClassName).toString(), null);
			
			LegacyDetectorParams legacyParams = null;
			try {
				
				// The command's input stream is read fully into a string, so the parser receives
				// the host, message code, input text and whether that input is XML.
				String inputStream= StringUtils.readInputStreamToString(m_command.getInputStream());
				legacyParams =new LegacyDetectorParams(m_hostName,m_command.getMsgCode() , inputStream, m_command.getIsXmlInputStream());
				
			} catch (IOException e) {
				throw new ADException("1005223",null,12,e);
			}
			
			try {
				// The parser is instantiated reflectively from its class name; any failure in
				// creation, in the cast or in parsing is wrapped as code 1005224.
				LocalDetectorResponseParser localParser= (LocalDetectorResponseParser)ReflectionUtils.createObject(parserClassName);
				rc = localParser.parseLocalDetectorResponse(legacyParams,result);
				ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
						new StringBuffer().append("The result after parsing :").
						append(rc).append(" for legacy command: ").
						append(m_command).toString(), null);
				
			} catch (Exception e) {
				throw new ADException("1005224", new Object[]{parserClassName, m_command.getMsgCode(), m_hostName} 
				,12, e);
			}
			
			
		}
		
		String detectorResponseProcessorClass = localDetectorEntry.getDetectorResponseProcessorName();
		
		
		 if (detectorResponseProcessorClass != null) {
		      DetectorResponseProcessor detectorProcessor = null;
		      try {
		        // Only a NullPointerException from creating the processor is caught here; it is
		        // logged and then rethrown as 1005151.
		        detectorProcessor = AbstractDetectorResponseProcessor.createDetectorProcessorObject(detectorResponseProcessorClass);
		      } catch (NullPointerException exception) {
		        Object[] params = { detectorResponseProcessorClass, localDetectorEntry.getMessageCode(), m_hostName };
		        ADLogger.focalLogger.log(Level.SEVERE, "1005151", params, exception);
		        throw new ADException("1005151", params, 12, exception);
		      }
		      try {
		        // The parsed result must be a DetectorResponse; a failed cast, like any other
		        // processing failure, becomes code 1005154.
		        rc = detectorProcessor.processDetectorResponse((DetectorResponse)rc);
		        
		      } catch (Throwable throwable) {
		        Object[] params = { detectorResponseProcessorClass, localDetectorEntry.getMessageCode(), m_hostName };
		        throw new ADException("1005154", params, 12, throwable);
		      } 
		    } 
		
		
        return rc;
		
		
		
		
		
	}

	/**
	 *Returns the object as a string
	 */
	public String toString() {
		return new StringBuffer()
			.append("LegacyDetectorTask: running on host: ")
			.append(m_hostName)
			.append(" ")
			.append(m_command).toString();
	}

}
