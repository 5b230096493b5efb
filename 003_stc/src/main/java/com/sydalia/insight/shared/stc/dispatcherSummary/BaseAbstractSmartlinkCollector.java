/*
 * Keeps an optional DSA output file per collector in the collector directory: the static block
 * registers a "write-dsa-files" registry value with Updater and calls Updater.update. The
 * constructor creates that directory and a 1024-byte buffer, and initDsaFile switches output to a
 * new named file.
 */
package com.sydalia.insight.shared.stc.dispatcherSummary;

import com.sydalia.insight.shared.stc.AbstractSmartlinkCollector;
import com.sydalia.insight.shared.stc.SmartlinkCollectors;
import com.sydalia.insight.shared.stc.SmartlinkLoggerInterface;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public abstract class BaseAbstractSmartlinkCollector extends AbstractSmartlinkCollector
{
	private final File dsaPath;

	static boolean writeDsaFlag;
	File dsa;

	WritableByteChannel channel;
	ByteBuffer buffer;

	static
	{
		final RegistryValue registryValue = new RegistryValue()
		{
			public String getName()
			{
				return "write-dsa-files";
			}

			public void setValue(String aValue)
			{
				// A null value or any value other than "true" (case ignored) turns DSA writing
				// off.
				writeDsaFlag = aValue != null && aValue.equalsIgnoreCase("true");
			}
		};
		Updater.add(registryValue);
		Updater.update();
	}

	BaseAbstractSmartlinkCollector(String aTechnology, int anInstanceId, String aPath, SmartlinkLoggerInterface aLogger) throws PssInternalException
	{
		super(aTechnology, anInstanceId, aPath, aLogger);
		dsaPath = new File(aPath);
		dsaPath.mkdirs();
		buffer = ByteBuffer.allocate(1024);
	}

	void initDsaFile(String aDsaName)
	{
		// The previous channel is closed before a new file is chosen, and a close failure is only
		// logged.
		if (channel != null)
		{
			try
			{
				channel.close();
			}
			catch (IOException e)
			{
                SmartlinkCollectors.getLogger().logWarning("3010546", "Couldn't close DSA file", new String[]{dsa.getName()}, e);
            }
		}
		if (writeDsaFlag)
		{
			dsa = new File(dsaPath, aDsaName);
			try
			{
				// Append mode keeps whatever an existing file of the same name already holds.
				channel = new FileOutputStream(dsa, true).getChannel();
			}
			catch (FileNotFoundException e)
			{
                SmartlinkCollectors.getLogger().logWarning("3010545", "Couldn't create DSA file", new String[]{dsa.getName()}, e);
            }
		}
	}



}
