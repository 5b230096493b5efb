package com.sydalia.autodiscovery.detectors.parsers;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorResponse;

/**
 * Turns the text answer of a local (legacy) detector into a detector response.
 */
public interface LocalDetectorResponseParser {

	/**
	 * Parse failures come as ADException, not as a null response.
	 */
	public DetectorResponse parseLocalDetectorResponse(LegacyDetectorParams detectorParams, String detectorResponseStr) throws ADException;
}
