package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.FPConf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The types of loaded files, read once from the "file-type" entries of the "pw-data-load"
 * configuration.
 */
public class FileTypesHolder
{
	/**
	 * Built lazily under the class lock by getInstance.
	 */
	private static FileTypesHolder m_instance = null;

	private final List<FileExtensions> m_fileTypes = new ArrayList<FileExtensions>();

	private FileTypesHolder(Conf pwDataLoadConf)
	{
		Iterator<Conf> fileTypes = pwDataLoadConf.getConfs("file-type");
		while (fileTypes.hasNext())
		{
			m_fileTypes.add(new FileExtensions(fileTypes.next()));
		}
	}

	public static synchronized FileTypesHolder getInstance()
	{
		if (m_instance == null)
		{
			// Read once, so later changes to the configuration are not seen by this holder.
			m_instance = new FileTypesHolder(FPConf.getConf().getConf("pw-data-load"));
		}
		return m_instance;
	}

	public Iterator<FileExtensions> getIterator()
	{
		// Iterates the holder's own list, so removing through the iterator removes the type.
		return m_fileTypes.iterator();
	}

	/**
	 * @return the type whose signal files end like fileName, or null when none does
	 */
	public FileExtensions findFileType(String fileName)
	{
		// The first match in configuration order wins. When one extension ends with another, the
		// order of the file-type entries decides. With no match, the result is null.
		for (FileExtensions fe : m_fileTypes)
		{
			if (fileName.endsWith(fe.sigFileExt))
			{
				return fe;
			}
		}
		return null;
	}
}
