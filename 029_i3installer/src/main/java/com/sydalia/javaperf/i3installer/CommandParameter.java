package com.sydalia.javaperf.i3installer;

/**
 * One "KEY value" parameter that an installer component reads from its input.
 */
public class CommandParameter {
	private String key;
	private String value;

	/**
	 * Either may be null. Nothing here checks, trims or lower-cases the key or the value.
	 */
	public CommandParameter( String key, String value ) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey( String key ) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}
}
