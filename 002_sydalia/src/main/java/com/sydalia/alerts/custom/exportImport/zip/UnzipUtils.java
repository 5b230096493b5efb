/*
 * Reads entries one by one from a single ZipInputStream and resolves each against the canonical
 * target folder. File entries are written through copy, which closes the output file but leaves
 * the zip stream open for the next entry.
 */
package com.sydalia.alerts.custom.exportImport.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip that ZipUtils made.
 */
public class UnzipUtils
{
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Unpacks <code>zipFilePath</code> into <code>targetDir</code>, creating the folders it needs.
	 */
	public static void unzip(String zipFilePath, String targetDir)
	{
		ZipInputStream zis = null;
		try
		{
			File root = new File(targetDir);
			root.mkdirs();
			zis = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				File file = new File(root, entry.getName());
				String rootPath = root.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// An entry such as "../x" resolves outside the folder and stops the unpacking;
				// files written before it stay.
				if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator))
				{
					throw new IOException("Zip entry is outside the target folder: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					file.mkdirs();
					continue;
				}
				// A file entry may come before or without its folder entry, so its parent folders
				// are made here.
				file.getParentFile().mkdirs();
				copy(zis, new FileOutputStream(file));
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			try { if (zis != null) zis.close(); } catch (IOException e) {};
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
		}
		finally
		{
			out.close();
		}
	}
}
