package com.sydalia.autodiscovery.detectors.processors;

import com.sydalia.autodiscovery.detectors.DetectorResponse;

/**
 * Works a detector's response over (adds or corrects instance properties) before it is returned.
 */
public interface DetectorResponseProcessor {

	/**
	 * Callers use the returned response, which need not be the object passed in.
	 */
	public DetectorResponse processDetectorResponse(DetectorResponse response);
}
