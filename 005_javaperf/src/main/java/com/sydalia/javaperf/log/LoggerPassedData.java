package com.sydalia.javaperf.log;

import com.sydalia.javaperf.lib.aggregator.HashingProvider;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifier;
import com.sydalia.javaperf.sql.SQLInfos;

/**
 * This class is used to store all the information that needs to be shared
 * between logging methods.
 ***/

public class LoggerPassedData implements Cloneable {

	/***
	 * arbitrary message-type that represents no type
	 **/
	public static final int NO_TYPE = -1;
//	marks an unset timestamp
	public static final long EMPTY_TIME_L = -1;
//	marks that there is no CPU-time
	public static final double EMPTY_TIME_D = -1;

//	type of message
	private int messageType = NO_TYPE;
//	type of message
	private int logEvent = NO_TYPE;
//	The ID of the JVM in the platform.
	private int processId = NO_TYPE;
//	Type of the method E.G. Web or Business
	private String invocationType;
//	Class name of business method
	private String className;
//	method name of business method
	private String methodName;
//	Short name E.G. IConnection
	private String shortName;
//	Full method name E.G. IConnection.getConnection()
	private String fullName;
//	Destination of external
	private String destination;
//	Http method-call information
	private String httpUril;
	/**
	 * HTTP method that goes with httpUril.
	 */
	private String httpMethod;
//	Generated color for the smartlinks
	private String smartLinkColor;
// Captured arguments for the current method.
	private Object capturedArguments;

	/**
	 * Text form of the captured arguments.
	 */
	private String capturedArgumentString;
	/**
	 * sql informations of the statement
	 **/
	private SQLInfos sql;
//	The time and date of the logging event
	private long eventTimestamp = EMPTY_TIME_L;

	// Offset of the clients time from the collector.
	private long timeOffset = 0;

	// minimum sql duration for sql to be sent.
	private long minSqlThreshold;

	/**
	 * Key that identifies this invocation for aggregation.
	 */
	private InvocationIdentifier invocationIdentifier;

	private String sapSystem;
	/**
	 * Boxed so that null can mean no indication was set; JCOLoggerWrapper sets it to the
	 * exit-point value.
	 */
	private Integer connectivityIndication;
	private String coloring;

	private HashingProvider hashingProvider;

	public String getSapSystem() {
		return sapSystem;
	}

	public void setSapSystem(String sapSystem) {
		this.sapSystem = sapSystem;
	}

	public InvocationIdentifier getInvocationIdentifier() {
		return invocationIdentifier;
	}

	public void setInvocationIdentifier(InvocationIdentifier invocationIdentifier) {
		this.invocationIdentifier = invocationIdentifier;
	}

	public long getMinSqlThreshold() {
		return minSqlThreshold;
	}

	public void setMinSqlThreshold(long minSqlThreshold) {
		this.minSqlThreshold = minSqlThreshold;
	}

	public long getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
	}

	/**
	 * Limit on how many SQL statements to report, set by the caller; defaults to 0.
	 */
	private int topNSQL;

	public int getTopNSQL() {
		return topNSQL;
	}

	public void setTopNSQL(int topNSQL) {
		this.topNSQL = topNSQL;
	}

//	cpu-time spent in method
	private double cpuTime = EMPTY_TIME_D;

	public LoggerPassedData() {
	}

	/***
	 * returns the type of the message
	 **/
	public int getMessageType() {
		return this.messageType;
	}

	/***
	 * set the type of the message
	 * 
	 * @param messageType type of message
	 **/
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getLogEvent() {
		return this.logEvent;
	}

	public void setLogEvent(int logEvent) {
		this.logEvent = logEvent;
	}

	public String getInvocationType() {
		return this.invocationType;
	}

	public void setInvocationType(String invocationType) {
		this.invocationType = invocationType;
	}

	public String getClassName() {
		return this.className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String set_destination) {
		this.destination = set_destination;
	}

	public Object getCapturedArguments() {
		return this.capturedArguments;
	}

	public void setCapturedArguments(Object capturedArguments) {
		this.capturedArguments = capturedArguments;
	}

	public String getCapturedArgumentString() {
		return this.capturedArgumentString;
	}

	public void setCapturedArgumentString(String capturedArgumentString) {
		this.capturedArgumentString = capturedArgumentString;
	}

	public SQLInfos getSql() {
		return this.sql;
	}

	public void setSql(SQLInfos sql) {
		this.sql = sql;
	}

	public long getEventTimestamp() {
		return this.eventTimestamp;
	}

	public void setEventTimestamp(long eventTimestamp) {
		this.eventTimestamp = eventTimestamp;
	}

	public String getHttpUril() {
		return httpUril;
	}

	public void setHttpUril(String set_httpUril) {
		this.httpUril = set_httpUril;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String set_httpMethod) {
		this.httpMethod = set_httpMethod;
	}

	public String getSmartLinkColor() {
		return smartLinkColor;
	}

	public void setSmartLinkColor(String set_smartlinkColor) {
		this.smartLinkColor = set_smartlinkColor;
	}

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public double getCpuTime() {
		return this.cpuTime;
	}

	public void setCpuTime(double cpuTime) {
		this.cpuTime = cpuTime;
	}

	/**
	 * Overwrites the per-event fields in one call; httpUril, httpMethod, processId and cpuTime are
	 * left as they were.
	 */
	public void assign(int messageType, String invocationType, Object capturedArguments, String capturedArgumentString,
			String className, String methodName, int logEvent, SQLInfos sql, String smartlinkColor,
			long eventTimestamp) {

		this.messageType = messageType;
		this.invocationType = invocationType;
		this.capturedArguments = capturedArguments;
		this.capturedArgumentString = capturedArgumentString;
		this.className = className;
		this.methodName = methodName;
		this.logEvent = logEvent;
		this.sql = sql;
		this.smartLinkColor = smartlinkColor;
		this.eventTimestamp = eventTimestamp;
	}

	public void assign(String shortName, String fullName, String destination) {
		this.shortName = shortName;
		this.fullName = fullName;
		this.destination = destination;
	}

	/**
	 * The array order is the wire layout the consumer expects, so reordering these fields changes
	 * what it reads.
	 */
	public String[] getStringData() {
		return new String[] { this.invocationType, this.className, this.methodName, this.httpUril, this.httpMethod,
				this.smartLinkColor, this.shortName, this.fullName, this.destination };
	}

	/**
	 * Order matters to the consumer: logEvent first, then processId.
	 */
	public int[] getIntData() {
		return new int[] { this.logEvent, this.processId };
	}

	public void setConnectivityIndication(Integer connectivityIndication) {
		this.connectivityIndication = connectivityIndication;
	}

	public Integer getConnectivityIndication() {
		return connectivityIndication;
	}

	/**
	 * Shallow copy, so the SQLInfos, captured arguments and hashing provider stay shared with the
	 * original; returns null only if cloning fails.
	 */
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public LoggerPassedData cloneLPD() {
		return (LoggerPassedData) this.clone();
	}

	public void setColoring(String coloring) {
		this.coloring = coloring;
	}

	public String getColoring() {
		return coloring;
	}

	public HashingProvider getHashingProvider() {
		return hashingProvider;
	}

	public void setHashingProvider(HashingProvider hashingProvider) {
		this.hashingProvider = hashingProvider;
	}

}
