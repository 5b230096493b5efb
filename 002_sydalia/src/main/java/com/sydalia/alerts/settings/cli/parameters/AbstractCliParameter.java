package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

/**
 * Base for command line parameters; accessors may require validate to have succeeded on the
 * calling thread first.
 */
public abstract class AbstractCliParameter implements CliParameter {

	protected AbstractCliParameter(String parameterName){
		this.setParameterName(parameterName);
		// The validated flag lives in a ThreadLocal, so this value is seen only by the
		// constructing thread; on other threads get returns null.
		m_hasBeenValidated.set(Boolean.valueOf(false));
	}
	protected void setParameterName(String parameterName){
		this.m_parameterName=parameterName;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getParameterName(){
		return this.m_parameterName;
	}
	
	/**
	 * Validate the arguments of this parameter.
	 * @throws PssInternalException if a validation error occurs.
	 */
	public abstract void validateArguments() throws PssInternalException;		
	
	/**
	 * {@inheritDoc}
	 */
	public final void  validate() throws PssInternalException{
		this.validateArguments();
		// Set only after validateArguments returns without throwing, so a failed validation leaves
		// the parameter unvalidated.
		m_hasBeenValidated.set(Boolean.valueOf(true));
	}
	
	/**
	 * Allows to verify that this parameter has been validated before permitting the accessors to be used.
	 * @throws PssInternalException If the parameter has not been validated.
	 */
	protected void verifyValidated() throws PssInternalException{
		// On a thread that never set the flag, get returns null and unboxing throws a
		// NullPointerException instead of this error.
		if(!this.m_hasBeenValidated.get().booleanValue()){
			// Thrown as a runtime exception even though the method declares the checked one.
			PssInternalRuntimeException e = new PssInternalRuntimeException(new StringBuffer().append("Parameter ").append(this.getParameterName()).append(" missing").toString());
			throw e;
		}

	}
	
	/**
	 * Sets whether this parameter counts as validated.
	 * @param hasBeenValidated the validation state to set
	 */
	public void setHasBeenValidated(boolean hasBeenValidated){
		this.m_hasBeenValidated.set(Boolean.valueOf(hasBeenValidated));
	} 
	/**
	 * Per thread state: validating on one thread does not validate the parameter for another.
	 */
	private ThreadLocal<Boolean> m_hasBeenValidated = new ThreadLocal<Boolean>();

	private String m_parameterName;

}
