package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Level;
import com.javelin.util.logging.LogRecord;

/**
 * A javelin log record with what the product's loggers add: the message's log resource, the
 * product data, the thread name, the logger's files, more data, whether duplicate filters apply,
 * and the offset of the common (i3) time.
 */
public class PssLogRecord extends LogRecord {

	private LogResource m_logResource;
	private ProductDataHolder m_productData;
	private String m_threadName;
	private String m_fileList;
	private String m_more;
	/**
	 * True by default: a record is filtered unless it opts out.
	 */
	private boolean m_useFilter = true;
	private long m_i3offset;

	public PssLogRecord(Level level, String msg) {
		super(level, msg);
	}

	/**
	 * The message is the resource's message, translated when first read.
	 */
	public PssLogRecord(Level level, LogResource logResource) {
		// The message stays null until first read, so a record nobody formats never looks up its
		// resource.
		super(level, null);
		m_logResource = logResource;
	}

	public String getMessage() {
		// When the resource gives null, the lookup is repeated on every read.
		if (super.getMessage() == null && m_logResource != null) {
			setMessage(m_logResource.getMessage());
		}
		return super.getMessage();
	}

	/**
	 * The resource id of the message, "-1" when it has none.
	 */
	public String getResourceID() {
		// "-1" is the marker that ResourceIDFilter and TimeCycleLogRecord test for.
		return m_logResource == null ? "-1" : m_logResource.getID();
	}

	public void setProductDataHolder(ProductDataHolder productData) {
		m_productData = productData;
	}

	public void setProductDataHolder(String serverName, String localServerName, String productCode,
			String installationCode, String instanceName, String technologyCode) {
		m_productData = new ProductDataHolder(serverName, localServerName, productCode, installationCode,
				instanceName, technologyCode);
	}

	public ProductDataHolder getProductDataHolder() {
		return m_productData;
	}

	public void setThreadName(String threadName) {
		m_threadName = threadName;
	}

	public String getThreadName() {
		return m_threadName;
	}

	public void setFileList(String fileList) {
		m_fileList = fileList;
	}

	public String getFileList() {
		return m_fileList;
	}

	public void setMore(String more) {
		m_more = more;
	}

	public String getMore() {
		return m_more;
	}

	public void setUseFilter(boolean useFilter) {
		m_useFilter = useFilter;
	}

	public boolean useFilter() {
		return m_useFilter;
	}

	/**
	 * Adds the offset of the common time to the record's time.
	 */
	public void addI3commonTimeOffset(long offset) {
		// Offsets add up: millis 1000 with offsets 200 and -50 gives a common time of 1150.
		m_i3offset += offset;
	}

	/**
	 * The record's time in the common (i3) time.
	 */
	public long getI3CommonMillis() {
		return getMillis() + m_i3offset;
	}
}
