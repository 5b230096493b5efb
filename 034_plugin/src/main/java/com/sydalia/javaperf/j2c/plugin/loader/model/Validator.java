package com.sydalia.javaperf.j2c.plugin.loader.model;

/**
 * 
 *         This interface provides a validation functionality for individual
 *         values
 */
public interface Validator {
	/**
	 * Validate a string according to a validation type. If valid return null
	 * else return the reason why the validation failed
	 * 
	 * @param toValidate
	 */
	public String validate(String toValidate);
}
