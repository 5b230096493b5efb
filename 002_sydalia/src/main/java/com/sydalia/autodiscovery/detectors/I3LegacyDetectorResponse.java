package com.sydalia.autodiscovery.detectors;

/**
 * Response from i3 in legacy error format 
 * (this format need to be supported only for backward compatibility)
 */
public class I3LegacyDetectorResponse extends AbstractDetectorResponse
{
	/**
	 * Constructor which sets the technology name (e.g. weblogic, tuxedo)
	 * @param technology technology name
	 */
	public I3LegacyDetectorResponse(String technology)
	{
		super(technology);
	}

	/**
	 * Not in use as still not supporting backward compatibility format 
	 * @return error reported
	 */
	public String toString()
	{
		// Always returns this fixed text; no detector data is included.
		return "Error formant isn't supported yet";
	}
}
