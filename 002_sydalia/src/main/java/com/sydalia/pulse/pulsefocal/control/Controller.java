package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.pulse.pulsefocal.util.PssException;

/**
 * A part of the focal point that the FocalController starts with init.
 */
public interface Controller
{
	/**
	 * Throws PssException when this part cannot start.
	 */
	public void init() throws PssException;
}
