/*
 * Receives an XML file name and only prints it to standard output.
 */
package com.sydalia.pw.bean;

public class TablesStreamReader
{
	public void setXmlFile(String xmlFile)
	{
		System.out.println("xmlFile = " + xmlFile);
	}
}
