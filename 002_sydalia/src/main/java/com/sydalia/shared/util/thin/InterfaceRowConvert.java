package com.sydalia.shared.util.thin;

/**
 * Converts a row of a thin table before it is injected.
 */
public interface InterfaceRowConvert {
	public String[] convert(String[] row) throws Exception;
}
