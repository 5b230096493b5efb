/*
 * Command-line tool that rewrites a jar: every entry of the input jar is copied, in enumeration
 * order, into a new jar. The one exception is java/lang/ClassLoader.class, whose bytes are read
 * instead from the file at that relative path under the current working directory. main checks the
 * arguments, opens both files, and then streams the entries. Any failure prints a stack trace and
 * the usage text, and main returns normally.
 */
package com.sydalia.javaperf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

// Patch the file specified.
// Add the change to the original jar file and
// create a new jar file

public class PWCjar
{
	public static void main(String[] args)
	{
		String inJarName, outJarName;
		JarFile inJar;
		JarOutputStream outJarStream;
		Enumeration inEntries;
		JarEntry inEntry;

		// Takes one or two arguments: the input jar and an optional output path.
		if (args.length<1 || args.length>2)
		{
			printUsage();
			return;
		}

		inJarName = args[0];
		outJarName = (args.length>=2? args[1] : buildOutJarName(inJarName));
		inJar = null;
		outJarStream = null;

		try
		{
			inJar = new JarFile(inJarName);
			outJarStream = new JarOutputStream(new FileOutputStream (outJarName));
		}
		catch (Exception e)
		{
			System.err.println();
			System.err.println("**** ERROR ****");
			e.printStackTrace();
			printUsage();
			return;
		}

		try
		{
			for (inEntries=inJar.entries(); inEntries.hasMoreElements(); )
			{
				inEntry = (JarEntry) inEntries.nextElement();
				if (inEntry == null)
					continue;
				// Only an exact name match is replaced; an input without this entry produces a
				// plain copy.
				if (inEntry.getName().equals("java/lang/ClassLoader.class"))
				{
					// Replace with the patched class
					addNewFile("java/lang/ClassLoader.class", outJarStream);
				} else {
					copyFile(inJar, inEntry, outJarStream);
				}
			}
			outJarStream.close();
		}
		catch (Exception e)
		{
			System.err.println();
			System.err.println("**** ERROR ****");
			e.printStackTrace();
			printUsage();
			return;
		}

		System.out.println();
		System.out.println("**** INFO ****");
		System.out.println("Successfully created " + outJarName);
	}

	private static void printUsage()
	{
		System.out.println();
		System.out.println("**** INFO ****");
		System.out.println("Usage: PWCjar <rt.jar> <full-path-output-jar>");
		System.out.println("Second arg is optional. if omitted, output is rtpwc.jar in same path as input");
	}

	/**
	 * Uses the platform separator if the name contains it, else '/'. On Windows,
	 * "C:\jre\lib\rt.jar" gives "C:\jre\lib\rtpwc.jar", and a bare "rt.jar" gives "rtpwc.jar".
	 */
	private static String buildOutJarName(String inJarName)
	{
		char fileSeparatorChar = (inJarName.indexOf(File.separatorChar)>=0 ? File.separatorChar : '/');
		if (inJarName.indexOf(fileSeparatorChar)<0)
			return("rtpwc.jar");
		String path = inJarName.substring(0,inJarName.lastIndexOf(fileSeparatorChar)+1);
		return(path+"rtpwc.jar");
	}

	private static void copyFile(JarFile inJar, JarEntry inEntry, JarOutputStream outJarStream) throws IOException
	{
		int bytesRead = 0;
		byte[] buffer = new byte[1024];

		InputStream entryStream = inJar.getInputStream(inEntry);
		// Copying the input entry carries over its stored size and CRC. If the entry's data does
		// not match those values, the output stream can throw.
		JarEntry outEntry = new JarEntry(inEntry);
		// Entries are recompressed on output, so the source's compressed size may not hold.
		// Setting -1 lets the stream compute it instead of failing on a size mismatch.
		outEntry.setCompressedSize(-1);
		outJarStream.putNextEntry(outEntry);
		for (bytesRead=entryStream.read(buffer); bytesRead>-1; bytesRead=entryStream.read(buffer))
			outJarStream.write(buffer,0,bytesRead);

		outJarStream.closeEntry();
	}

	// This call uses a relative path and assume the java/lang/ClassLoader.class file exists
	private static void addNewFile(String fileName, JarOutputStream outJarStream) throws IOException
	{
		int bytesRead = 0;
		byte[] buffer = new byte[1024];

		outJarStream.putNextEntry(new JarEntry(fileName));
		// Relative to the working directory. A missing file throws into main's catch, leaving a
		// partly written output jar.
		FileInputStream entryStream = new FileInputStream ("./" + fileName);
		for (bytesRead=entryStream.read(buffer); bytesRead>-1; bytesRead=entryStream.read(buffer))
			outJarStream.write(buffer,0,bytesRead);

		outJarStream.closeEntry();
	}
}
