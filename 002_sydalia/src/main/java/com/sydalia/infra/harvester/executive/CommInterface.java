package com.sydalia.infra.harvester.executive;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;

/**
 * How the harvester reaches the servers it harvests: listing their files and deleting them.
 */
public interface CommInterface
{
	/**
	 * Lists the files of the given source folders on the named machine.
	 */
	public Document getFilesList(String machineName, List<String> sourceFoldersList, ArrayList<Attribute> rootAttributes) throws PssInternalException;

	public void deleteFile(String[] fileNames, String filesPath, String machineName, boolean isLocalHost) throws PssInternalException;
}
