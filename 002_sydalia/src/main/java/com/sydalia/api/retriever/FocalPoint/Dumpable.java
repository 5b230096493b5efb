package com.sydalia.api.retriever.FocalPoint;

/**
 * An object of a request that writes a readable form of itself to the log.
 */
public interface Dumpable
{
	/**
	 * @return the readable form, each line indented by indent levels
	 */
	String dump(int indent);
}
