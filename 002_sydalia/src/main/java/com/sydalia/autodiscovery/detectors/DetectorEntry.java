package com.sydalia.autodiscovery.detectors;

/**
 * The definition of one detector: its message code, target OS type, technology, class and the
 * properties its output must have.
 */
public interface DetectorEntry extends Cloneable {

	public String getClassName();

	public String getMessageCode();

	public String getTargetOSType();

	public void setTargetOSType(String type);

	public String getTechnologyName();

	public String[] getRequiredOutProperties();

	public String getDetectorResponseProcessorName();

	/**
	 * Unlike Detector.clone, this may throw CloneNotSupportedException, which callers must handle.
	 */
	public Object clone() throws CloneNotSupportedException;
}
