package com.sydalia.autodiscovery.detectors;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A java detector: finds the instances of one technology on a host, given the request's input.
 */
public interface Detector extends Cloneable {

	public DetectorResponse detect(Integer serverId, String hostName, String input) throws PssInternalException;

	public void close();

	/**
	 * clone is declared public again because Object.clone is protected.
	 */
	public Object clone();
}
