package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

/**
 * Names the data file of a key record and its signature (sign) file.
 */
public interface FileNameBuilder
{
	String getDataFileName(Record keyRecord);

	/**
	 * Derives the sign file's name from the data file's name.
	 */
	String getSignFileName(String fileName);

	String getSignatureFileExt();

	String getDataFileExt();
}
