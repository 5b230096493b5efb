/*
 * Finds the archive that holds the running Java runtime's classes, then derives two values from
 * it: an identity string taken from its manifest and a CRC32 checksum of its
 * java/lang/ClassLoader.class entry. A caller typically gets a directory from getJVMDirectory,
 * passes it to findRuntimeJar, and hands the returned ZipFile to loadJVMIdentity and
 * generateCheckSum. Which archive is chosen depends on two system properties: a path-list override
 * is checked first, then fixed candidate paths under the JVM directory. Nothing here closes the
 * ZipFile that findRuntimeJar returns. Progress is printed through log.
 */
package com.sydalia.javaperf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PWCJvmUtilities
{

	/**
	 * System property holding a list of archive paths, split on File.pathSeparator; findRuntimeJar
	 * checks these before any predefined path.
	 */
	public static final String JVM_RT_LIB_LOCATION_PROPERTY = "com.wily.autoprobe.prependToJVMRuntimePath";
	/**
	 * System property naming the JVM directory; getJVMDirectory falls back to java.home when it is
	 * absent.
	 */
	public static final String JVM_LOCAL_HOME_PROPERTY = "jvm";

	// Candidate runtime libraries, relative to the JVM directory, in lookup order
	private static String[] kRuntimeRelativeFilenameOptions =
	{
		(new StringBuffer("bin")).append(File.separator) // bin, default, jclSC160
		.append("default").append(File.separator)
		.append("jclSC160").append(File.separator).append("vm.jar")
		.toString(),

		(new StringBuffer("jre")).append(File.separator) // jre, bin, default, jclSC160
		.append("bin").append(File.separator)
		.append("default").append(File.separator)
		.append("jclSC160").append(File.separator).append("vm.jar")
		.toString(),

		(new StringBuffer("lib")).append(File.separator) // lib/vm.jar
		.append("vm.jar")
		.toString(),

		(new StringBuffer("jre")).append(File.separator) // jre/lib/vm.jar
		.append("lib").append(File.separator)
		.append("vm.jar")
		.toString(),

		(new StringBuffer("lib")).append(File.separator) // lib,ppc64,default,jclSC160
		.append("ppc64").append(File.separator)
		.append("default").append(File.separator)
		.append("jclSC160").append(File.separator).append("vm.jar")
		.toString(),

		(new StringBuffer("lib")).append(File.separator) // lib/rt.jar
		.append("rt.jar")
		.toString(),

		(new StringBuffer("jre")).append(File.separator) // jre/lib/rt.jar
		.append("lib").append(File.separator)
		.append("rt.jar")
		.toString(),

		(new StringBuffer("lib")).append(File.separator) // lib/core.jar
		.append("core.jar")
		.toString(),

		(new StringBuffer("jre")).append(File.separator) // jre/lib/core.jar
		.append("lib").append(File.separator)
		.append("core.jar")
		.toString(),

		(new StringBuffer("..")).append(File.separator) // ../Classes/classes.jar
		.append("Classes").append(File.separator)
		.append("classes.jar")
		.toString()
	};

	/**
	 * The first existing prepend path wins; otherwise the first existing candidate resolved
	 * against jvmDirectory wins. The file extension picks the type: .jar opens a JarFile, which
	 * lets loadJVMIdentity use getManifest, and .zip opens a plain ZipFile. Example on Unix: with
	 * the property set to "/a/x.jar:/b/y.jar" and /a/x.jar missing, /b/y.jar is opened as a
	 * JarFile.
	 */
	public final static ZipFile findRuntimeJar(File jvmDirectory) throws IOException,
																			PWCException
	{
		String[] prependPaths;
		File runtimeFile;
		ZipFile result;

		prependPaths = getPrependPaths();
		if (prependPaths != null)
		{
			for (int i=0; i<prependPaths.length; i++)
			{
				runtimeFile = new File(prependPaths[i]);
				// An existing file that has neither extension ends the search with an exception;
				// later paths are not tried.
				if (runtimeFile.exists())
				{
					result = null;
					if (isJarFile(runtimeFile))
					{
						result = new JarFile(runtimeFile);
					}
					else if (isZipFile(runtimeFile))
					{
						result = new ZipFile(runtimeFile);
					}
					else
					{
						throw new PWCException("Unable to locate the Java runtime classes to build the ClassLoader.");
					}

					if (result != null)
					{
						log("Using ClassLoader container library:" + result.getName());
					}

					return(result);
				}

			}
		}

		// Reached when the property is unset or when none of its paths exist.
		log(JVM_RT_LIB_LOCATION_PROPERTY + " System property was not set, scanning predefined paths...");
		for (int i=0; i<kRuntimeRelativeFilenameOptions.length; i++)
		{
			// If jvmDirectory is null, File treats the candidate as relative to the working
			// directory.
			runtimeFile = new File(jvmDirectory, kRuntimeRelativeFilenameOptions[i]);
			log("\t...checking " + runtimeFile.getAbsolutePath());
			if (runtimeFile.exists())
			{
				result = null;
				if (isJarFile(runtimeFile))
				{
					result = new JarFile(runtimeFile);
				}
				else if (isZipFile(runtimeFile))
				{
					result = new ZipFile(runtimeFile);
				}
				else
				{
					throw new PWCException("Unable to locate the Java runtime classes to build the ClassLoader.");
				}

				if (result != null)
				{
					log("Using ClassLoader container library for computing JVM Identity and the Checksum: " + result.getName());
					log("This is the Wily way to find it so we do the same...");
				}

				return(result);
			}
		}

		throw new PWCException("Unable to locate the Java runtime classes to build the ClassLoader.");
	}

	/**
	 * Tests the canonical path, so a link is judged by its target's name. The test ignores case,
	 * so "RT.ZIP" counts. Canonicalising can throw IOException.
	 */
	private final static boolean isZipFile(File file) throws IOException
	{
		if (file != null)
		{
			String path = file.getCanonicalPath();
			if (path != null)
			{
				path = path.trim();
				return(path.toLowerCase().endsWith(".zip"));
			}
		}

		return(false);
	}

	private final static boolean isJarFile(File file) throws IOException
	{
		if (file != null)
		{
			String path = file.getCanonicalPath();
			if (path != null)
			{
				path = path.trim();
				return(path.toLowerCase().endsWith(".jar"));
			}
		}

		return(false);
	}

	/**
	 * StringTokenizer drops empty tokens, so "a.jar::b.jar" yields two paths. The result is null
	 * when the property is missing or holds only separators, and the caller then skips the prepend
	 * loop.
	 */
	private final static String[] getPrependPaths()
	{
		String[] result = null;
		String prependProp = System.getProperty(JVM_RT_LIB_LOCATION_PROPERTY);
		if (prependProp != null)
		{
			StringTokenizer st = new StringTokenizer(prependProp, File.pathSeparator);
			int nTokens = st.countTokens();
			if (nTokens > 0)
			{
				result = new String[nTokens];
				int index = 0;
				while (st.hasMoreTokens())
				{
					result[index++] = st.nextToken();
				}
			}
		}

		if (result != null)
		{
			for (int i=0; i<result.length; i++)
			{
				log("Using prepend path: " + result[i]);
			}
		}

		return(result);
	}

	/**
	 * The "jvm" property takes precedence over java.home; the result is null only if neither is
	 * set.
	 */
	public static File getJVMDirectory()
	{
		File dir = null;
		String jvmDirectoryName = System.getProperty(JVM_LOCAL_HOME_PROPERTY);
		if (jvmDirectoryName == null)
		{
			jvmDirectoryName = System.getProperty("java.home");
		}
		if (jvmDirectoryName != null)
		{
			dir = new File(jvmDirectoryName);
		}
		return(dir);
	}



	/**
	 * For a JarFile, a missing manifest is an error. For a plain ZIP, the manifest is read by
	 * entry name, and a missing one yields a fixed identity string instead of an exception.
	 */
	public static String loadJVMIdentity(ZipFile runtimeZip) throws PWCException, IOException
	{
		String identity = null;
		if (runtimeZip instanceof JarFile)
		{
			JarFile runtimeJar = (JarFile)runtimeZip;
			Manifest manifest = runtimeJar.getManifest();
			if (manifest == null)
			{
				throw new PWCException("Unable to locate manifest for the Java runtime classes.");
			}
			identity = getMainAttributeFromManifest(manifest, "Created-By");
		}
		else // else, not a JarFile, it must be a ZIP
		{
			Manifest manifest = getManifestFromZIP(runtimeZip);
			if (manifest == null)
			{
				identity = "IBM_J9_Hybrid";
			}
			else
			{
				identity = getMainAttributeFromManifest(manifest, "Created-By");
			}
		}

		return(identity);

	}

	/**
	 * Returns the main "Created-By" attribute; an absent or empty value throws rather than
	 * returning null.
	 */
	public final static String getMainAttributeFromManifest(Manifest manifest, String attributeName)
																			throws PWCException
	{
		String identity = null;
		Attributes attributes = manifest.getMainAttributes();
		if (attributes == null)
		{
			throw new PWCException("Unable to locate manifest entries for the Java runtime classes.");
		}

		identity = attributes.getValue("Created-By");
		if (identity == null || identity.length() == 0)
		{
			throw new PWCException("Unable to locate 'Created-By' manifest entry for the Java runtime classes.");
		}

		return(identity);
	}



	/**
	 * Returns null for a null zipFile or when the entry is absent.
	 */
	public final static Manifest getManifestFromZIP(ZipFile zipFile) throws IOException
	{
		Manifest manifest = null;
		if (zipFile != null)
		{
			// try to get the manifest as if it is a Jar file
			ZipEntry zipEntry = zipFile.getEntry("META-INF/MANIFEST.MF");
			if (zipEntry != null)
			{
				manifest = new Manifest(zipFile.getInputStream(zipEntry));
			}
		}

		return(manifest);
	}

	/**
	 * Any failure, including a missing ClassLoader entry, is wrapped in PWCException. The finally
	 * block closes the entry stream and swallows a close error, so a computed checksum is still
	 * returned.
	 */
	public final static long generateCheckSum(ZipFile runtimeJar) throws PWCException
	{
		InputStream classLoader = null;
		long l;
		try {
			classLoader = loadClassLoader(runtimeJar);
			CRC32 crc = new CRC32();
			l = computeCheckSum(crc, classLoader);
			log("Checksum computed:"+l);
		} catch (Throwable ex) {
			throw new PWCException(ex);
		} finally {
			try {
				if (classLoader != null) {
					classLoader.close();
				}
			} catch (IOException ignore) {
			}
		}
		return(l);
	}

	public final static InputStream loadClassLoader(ZipFile runtimeJar) throws PWCException, IOException
	{
		// ZIP entry names always use '/', whatever the platform separator.
		ZipEntry entry = runtimeJar.getEntry("java/lang/ClassLoader.class");
		if (entry == null)
		{
			throw new PWCException("Unable to locate the java.lang.ClassLoader classfile.");
		}
		log("Found ZipEntry containing ClassLoader" + entry.getName() + " in zip " + runtimeJar.getName());
		return(runtimeJar.getInputStream(entry));
	}

	private static long computeCheckSum(CRC32 crc, InputStream input) throws IOException
	{
		byte[] temp = new byte[1024];
		int size;
		// With a non-empty buffer, read returns 0 only at end of stream, so the loop consumes the
		// whole entry. getValue gives the unsigned 32-bit CRC as a long.
		while((size = input.read(temp)) > 0)
		{
			crc.update(temp, 0, size);
		}
		return(crc.getValue());
	}

	/**
	 * Prints the system properties that change this tool's behaviour.
	 */
	public static void help()
	{
		System.out.println("\nPWC usage:");
		System.out.println("PWC -DforceCheckSum={CheckSum number} [optional]");
		System.out.println("PWC -D" + JVM_RT_LIB_LOCATION_PROPERTY + "={path-to-ClassLoader Container-jar or zip} [optional]");
		System.out.println("or PWC -D" + JVM_LOCAL_HOME_PROPERTY + "={your-java-home}  [optional but some java.home should be set]");
		System.out.println(" -Ddiagnostic={true/false}  - inserts trace into the ClassLoader");
		System.out.println("You may want use -Xj9 on some IBM platforms!");
		System.out.println("\n");
	}

	/**
	 * Throwables go to standard error as stack traces; everything else goes to standard output
	 * with a fixed prefix.
	 */
	public static void log(Object o)
	{
		if (o instanceof Throwable)
		{
			((Throwable)o).printStackTrace();
		}
		else
		{
			System.out.println("PWC says:"+o);
		}
	}
}
