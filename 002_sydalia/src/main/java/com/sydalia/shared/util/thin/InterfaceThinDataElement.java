/*
 * Declares a tree node of thin data. addChild and addArray return the new child or array, so a
 * tree is built top down. setProperty stores named values given as a string, long, double or
 * boolean. The getters read children and properties back by name, and each takes a mandatory flag.
 * write and getRawAsString give the raw form of the element, and print gives a readable form.
 * getPropertiesAsParameters returns all properties at once.
 */
package com.sydalia.shared.util.thin;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.OutputStream;

/**
 * An object of thin data: named properties, child objects and child arrays.
 */
public interface InterfaceThinDataElement {
	public InterfaceThinDataElement addChild(String name) throws PssInternalException;

	public InterfaceThinDataArray addArray(String name) throws PssInternalException;

	public void setProperty(String name, String value) throws PssInternalException;

	public void setProperty(String name, long value) throws PssInternalException;

	public void setProperty(String name, double value) throws PssInternalException;

	public void setProperty(String name, boolean value) throws PssInternalException;

	// writes the element in its raw form
	public void write(OutputStream output) throws PssInternalException;

	public String getRawAsString() throws PssInternalException;

	// writes the element in readable form
	public void print(OutputStream output) throws PssInternalException;

	public InterfaceThinDataArray getChildArray(String name, boolean mandatory) throws PssInternalException;

	public InterfaceThinDataElement getChildElement(String name, boolean mandatory) throws PssInternalException;

	public Parameters getPropertiesAsParameters() throws PssInternalException;

	public String getProperty(String name, boolean mandatory) throws PssInternalException;

	public Integer getPropertyAsInt(String name, boolean mandatory) throws PssInternalException;

	public Long getPropertyAsLong(String name, boolean mandatory) throws PssInternalException;

	/**
	 * The typed getters cover int, long and double; there is no boolean getter to match the
	 * boolean setter.
	 */
	public Double getPropertyAsDouble(String name, boolean mandatory) throws PssInternalException;

	public String getSelfAsValue() throws PssInternalException;
}
