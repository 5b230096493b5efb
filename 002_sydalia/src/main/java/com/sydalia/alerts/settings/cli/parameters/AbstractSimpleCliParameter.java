package com.sydalia.alerts.settings.cli.parameters;

import com.sydalia.alerts.settings.cli.validators.CliArgumentsValidator;
import com.sydalia.alerts.settings.cli.validators.ValidatorsFactory;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class AbstractSimpleCliParameter extends AbstractCliParameter {

	
	/**
	 * The validator is chosen by getValidatorName, called from this constructor before subclass
	 * fields are initialised, so that method must not rely on them.
	 */
	public AbstractSimpleCliParameter(String parameterName, String originalValue) throws PssInternalException{
		super(parameterName);
		this.m_originalValue=originalValue;
		this.m_validator = ValidatorsFactory.getValidtator(this.getValidatorName(), originalValue);
	}
	
	
	
	/**
	 * Returns the value of the parameter as defined in the command line.
	 * @return the value of this parameter.
	 */
	public final String getOriginalValue(){
		return this.m_originalValue;
	}
	
	/**
	 * returns true if the parameter has been defined in the command line.
	 * @return true if the parameter has been defined in the command line.
	 */
	public final boolean hasBeenDefined(){
		// Defined means non-null and not empty.
		return (this.m_originalValue!=null) && !this.m_originalValue.equals("");
	}
	
	/**
	 * Validate the arguments of this parameter.
	 * @throws PssInternalException if a validation error occurs.
	 */
	public void validateArguments() throws PssInternalException{
		m_validator.validate();
		}
	
	protected  CliArgumentsValidator getValidator(){
		return this.m_validator;
	}
	
	/**
	 * Defaults to the raw command line text; subclasses may map it to a query value.
	 */
	public String getValueForQuery() throws PssInternalException {
		return this.getOriginalValue();
	}
	
	public String toString(){
	    return new StringBuffer().append(this.getValidatorName()).append(": ").append(this.getOriginalValue()).toString();
	 }
	
	
	
	private CliArgumentsValidator m_validator;
	private String m_originalValue;
}
