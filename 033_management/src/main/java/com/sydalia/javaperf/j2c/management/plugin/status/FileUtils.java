/*
 * Static file helpers: write a string to a file, read a whole text file into a string, and
 * serialize a DOM document to a file. ConfigFilesManager uses saveTextFile to store uploaded
 * config content.
 */
package com.sydalia.javaperf.j2c.management.plugin.status;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FileUtils
{
    /**
     * Overwrites the file using the platform default encoding. The writer is closed in finally,
     * and failures propagate as IOException.
     */
    public static void saveTextFile(String fileName, String Content) throws IOException
	{
	    File file = null;
	    Writer output = null;
		try
		{
			file = new File(fileName);
			output = new BufferedWriter(new FileWriter(file));
			output.write(Content);
		}
		finally
		{
			if (output != null)
				output.close();
		}
	}
    
/**
 * Reads in 2048-character chunks until read returns -1. A null name gives the empty string, and
 * any IOException gives null.
 */
public static String readTextFile(String file) {
    try {
        StringBuffer sb = new StringBuffer();
    if (file != null && sb != null) {
     Reader rd = new FileReader(file);
     int i=0;
     char[] buffer = new char[2048];
     while ((i=rd.read(buffer, 0, 2048))>-1){
      sb.append(buffer, 0,i);
     }
     rd.close();
    }
    return sb.toString();
   } catch (IOException e) {
    return null;
   }
}

/**
 * Writes doc through a Transformer created without a stylesheet, which copies the tree unchanged.
 * Each failure is printed and returns false, and the stream is closed whether or not the transform
 * succeeds.
 */
public static boolean saveXMLDocument(String fileName, Document doc) {
	System.out.println("Saving XML file... " + fileName);
			
	File xmlOutputFile = new File(fileName);
	
	// make a transformerfactory to create the transformer
	TransformerFactory transformerFactory = TransformerFactory.newInstance();
	Transformer transformer;
	try {
		transformer = transformerFactory.newTransformer();
	} catch (TransformerConfigurationException e) {
		System.out.println("Transformer configuration error: " + e.getMessage());
		return false;
	}
	
	FileOutputStream fos;
	try {
		fos = new FileOutputStream(xmlOutputFile);
	} catch (FileNotFoundException e) {
		System.out.println("Error occured: " + e.getMessage());
		return false;
	}
	
	
	// create the source 
	DOMSource source = new DOMSource(doc);
	
	// and the resulttarget
	StreamResult result = new StreamResult(fos);
	
	// transform the xml dom object in our domSource into a serialized xml stream in the outputstreamresult object
	try {
		transformer.transform(source, result);
	} catch (TransformerException e) {
		System.out.println("Error transform: " + e.getMessage());
		return false;
	} finally {
		try {
			fos.close();
		} catch (IOException e) {
			// nothing more can be done if closing fails
		}
	}
	
	System.out.println("XML file saved.");
	return true;
}


}
