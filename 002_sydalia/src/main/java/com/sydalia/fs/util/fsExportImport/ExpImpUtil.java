package com.sydalia.fs.util.fsExportImport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.sydalia.shared.util.logger.Logger;

/**
 * Files and messages of the report export and import utilities. An exported report is a zip of
 * its files, each under its own name.
 */
public class ExpImpUtil
{
	public static void handleInfoMessages(String resourceId, String defaultMessage, Object[] params, Logger logger)
	{
		logger.info(resourceId, defaultMessage, params);
	}

	public static void handleSevereMessages(String resourceId, String defaultMessage, Object[] params, Throwable thrown, Logger logger)
	{
		logger.severe(resourceId, defaultMessage, params, thrown);
	}

	/**
	 * Marks the file for deletion when the program ends: the export and the import still use the
	 * files that they mark in their temporary folder.
	 */
	public static void deleteFile(String fileName)
	{
		// Nothing is deleted now; the file goes only when the JVM ends normally.
		new File(fileName).deleteOnExit();
	}

	/**
	 * Deletes the folder with all that it holds.
	 */
	public static void deleteTmpFile(File folder)
	{
		// listFiles gives null for a plain file or an unreadable folder, so the recursion stops
		// there and only the delete below runs.
		File[] files = folder.listFiles();
		if (files != null)
		{
			for (File file : files)
				deleteTmpFile(file);
		}
		// The result is ignored: whatever cannot be deleted stays, and so does a folder that still
		// holds it.
		folder.delete();
	}

	/**
	 * @param files the zip file to create, then the files that it takes
	 */
	public static void doCreateZipFile(String[] files) throws IOException
	{
		// files[0] is the zip itself; an array of one entry makes an empty zip.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(files[0]));
		try
		{
			for (int i = 1; i < files.length; i++)
			{
				File file = new File(files[i]);
				// The entry takes the bare file name, with no folder path.
				zip.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				try
				{
					copy(in, zip);
				}
				finally
				{
					in.close();
				}
				zip.closeEntry();
			}
		}
		finally
		{
			zip.close();
		}
	}

	/**
	 * Extracts the files of the zip into the folder.
	 */
	public static void doUnzipFiles(String zipFileName, String folder) throws IOException
	{
		ZipFile zip = new ZipFile(zipFileName);
		try
		{
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				// Any folder path in the entry name is dropped, so every file lands directly in
				// the folder, and an entry with the same name as an earlier one replaces its file.
				File target = new File(folder, new File(entry.getName()).getName());
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try
				{
					copy(in, out);
				}
				finally
				{
					out.close();
					in.close();
				}
			}
		}
		finally
		{
			zip.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		// read gives -1 at the end; the loop also stops on 0, which read never returns for a
		// non-empty buffer.
		while ((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
	}
}
