/*
 * Carries one request to a remote side and its reply: an action name, a parameter list, a result
 * list, and flags for completion and failure. In Collector.getAllMetrics the caller adds
 * parameters and registers the call. The reply side adds results and calls executionComplete,
 * after which the waiter reads isExecuted, isInError and the results.
 */
package com.sydalia.javaperf.j2c;

import java.util.ArrayList;
import java.util.List;

public class AsynchronousCall {
	
	protected String action;
	protected List parameters;
	protected List results;
	protected boolean executed = false;
	protected boolean inError = false;
	protected String errorMessage;
	
	/**
	 * Creates a new AsynchronousCall object.
	 */
	public AsynchronousCall(String action) {
		this.action = action;
		parameters = new ArrayList();
		results = new ArrayList();		
	}
	
	public String getAction() {
		return action;
	}
	
	protected List getResults() {
		return results;
	}
	
	public void addResult(Object result) {
		results.add(result);
	}

	public List getParameters() {
		return parameters;
	}
	
	protected void addParameter(Object param) {
		parameters.add(param);
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Marks the call as failed with the given message.
	 */
	protected void setErrorMessage(String errorMessage) {
		inError = true;
		this.errorMessage = errorMessage;
	}
	
	public boolean isInError() {
		return inError;
	}
	
	protected boolean isExecuted() {
		return executed;
	}
	
	public void executionComplete() {
		executed = true;
	}

}
