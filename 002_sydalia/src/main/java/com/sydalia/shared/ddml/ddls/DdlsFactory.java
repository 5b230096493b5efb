package com.sydalia.shared.ddml.ddls;

import org.jdom.Element;

/**
 * Builds the Ddl of a ddl-definition element.
 */
public class DdlsFactory
{
	public static Ddl createDdl(Element inputDdl)
	{
		// Every element gives a plain Ddl; no choice by DBMS is made here.
		return new Ddl(inputDdl);
	}
}
