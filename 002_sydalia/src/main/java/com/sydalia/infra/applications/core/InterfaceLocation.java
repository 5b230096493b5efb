package com.sydalia.infra.applications.core;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Something drawn at a place of an application's drawing, in the 0..100 coordinates of the drawing.
 */
public interface InterfaceLocation {

	/**
	 * Both axes use the drawing's 0..100 scale; each setter changes only its own axis.
	 */
	public int getLocationX() throws PssInternalException;

	public int getLocationY() throws PssInternalException;

	public void setLocationX(int locationX) throws PssInternalException;

	public void setLocationY(int locationY) throws PssInternalException;
}
