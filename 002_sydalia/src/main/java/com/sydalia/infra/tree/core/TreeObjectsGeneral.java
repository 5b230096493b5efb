package com.sydalia.infra.tree.core;

import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * The objects under a tree node.
 */
public class TreeObjectsGeneral extends ObjectWithParametersList<InterfaceTreeObject>
	{
	private static final long serialVersionUID = 1L;

	/**
	 * Prints the objects that the request's filters keep, sorted and paged as it asks.
	 */
	public void print(Element request, PrintStream out) throws PssInternalException
		{
		// The request alone decides which objects are printed and in what order; this list adds
		// nothing of its own.
		handleListOrFilterRequest(request, out, null, null, I3Instances.COMPLEX_ITEMS, null);
		}
	}
