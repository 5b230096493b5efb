package com.sydalia.shared.unloader;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.jdom.Element;

/**
 * Base for one unit of unloader work. Each instance runs as a Runnable and reports its result by
 * attaching elements to a shared output element.
 */
abstract class BaseQuery implements Runnable{
	private Element m_queryRootElement = null;
	private Element m_outputElement = null;
	protected OutputStream m_os = null;
	protected boolean returnTypes = false;
	protected String streamFileName = null;
	protected int currentFileNo = 0;
	protected static final String ZEROS = "00000";
	protected Properties errorInformationProps = new Properties();
	
	
	
	protected static Logger logger = LogService.loadLogger("com.sydalia.shared.unloader" , null ,"IN" ,"INBA" , null , null ,false , null );
	
	public BaseQuery(Element queryRootElement, Element outputElement, OutputStream os, String types)
		throws UnloaderException {

		m_queryRootElement = queryRootElement;
		m_outputElement = outputElement;
		
		
		// This must follow the assignment above, because getQueryID reads the root element's "id"
		// attribute. The prefix becomes e.g. "Q1_", and the padded file number and suffix are
		// appended to it later.
		streamFileName = new StringBuffer().append(getQueryID()).append("_").toString();
		
		
		errorInformationProps.setProperty("queryId", getQueryID());

		// the passed stream is replaced by an in-memory one
		os = new ByteArrayOutputStream();

		// m_os stays this in-memory stream until a subclass opens file streams in its place.
		m_os = os;
		
		setReturnColumnsTypes(types);
		
		
	}

	
	public void logProperties(Level level) {
		
		logger.log(level,"2050000", null, new Object[] { errorInformationProps.toString() }, (Throwable) null);
		
	}
	
	/**
	 *  Returns the request root element.
	 */
	public Element getQueryRootElement() {
		return m_queryRootElement;
	}

	/**
	 *  Returns the output element - the root for the reply.
	 */
	public Element getOutputElement() {
		return m_outputElement;
	}

	/**
	 *  Returns the output stream.
	 */
	public OutputStream getOutputStream() {
		return m_os;
	}

	/**
	 *  Returns the query identifier.
	 */
	public String getQueryID() {
		return m_queryRootElement.getAttribute("id").getValue();
	}

	/**
	 *  Adds the completed query to the output element.
	 */
	public static synchronized void addQuery(Element queryElement,
											 Element rootElement) {
		// The lock is on the class, so queries on different threads that share one output element
		// add their results one at a time.
		rootElement.addContent(queryElement);
	}
	

	/**
	 *  Executes the query.
	 */
	public abstract void executeQuery() throws UnloaderException;
	
	
	/**
	 * Turns on returning column types when the given value is "true".
	 */
	 protected void setReturnColumnsTypes(String types) {
		 
		 // Only the exact lowercase string "true" turns types on. Any other value leaves the
		 // default of false.
		 if(types.equals("true")){
			 returnTypes = true;
		 }
		 
	 }

}
