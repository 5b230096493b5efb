/*
 * Checks that the XML files under a registry directory tree parse. init reads the root path, which
 * defaults to the i3fp registry folder relative to the working directory. doTest walks the tree
 * depth first through checkRegistry. The first file that XmlBuilder rejects is recorded in the
 * status and stops the walk.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl.i3fp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

public class RegistryIntegrityVerifier extends AbstractVerifier {

	/**
	 * Root of the tree to scan; it is set in init and read only by doTest.
	 */
	private String m_registryRoot; 

	/*************************************************************************************************************************************************************************************************************
	 * 																		Framework Functions
	 *************************************************************************************************************************************************************************************************************/

	/**
	 * initialize an instance of this class
	 * 
	 * @param configuration
	 * @throws Exception
	 */
	public void init(Conf configuration) throws Exception
	{
		//Operate base init
		super.init(configuration);
		m_registryRoot = configuration.getString("registry-root","./products/i3fp/registry");
	}
	
		
	/*************************************************************************************************************************************************************************************************************
	 * 																			Main Validations
	 *************************************************************************************************************************************************************************************************************/

	/**
	 * Test registry integrity
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
		return checkRegistry(m_registryRoot,status);
	}


	/**
	 * Traverse registry to detect and report problem
	 * @param fileName
	 * @param status
	 * @return
	 */
	private boolean checkRegistry(String fileName,RuleStatus status)
	{
		File file = new File(fileName);
		// Directories recurse into each of their entries; a plain file is parsed only when
		// EnhancedFile reports it as XML, and any other file passes.
		if(file.isDirectory())
		{
			String[] files = file.list();
			for(int i=0;i<files.length;i++)
			{
				// Child paths are joined with '/', e.g. root ./reg and entry a.xml give
				// ./reg/a.xml.
				String fullName = fileName + "/" + files[i];
				// Stops at the first failing child, so later siblings are not checked and only one
				// path is ever reported.
				if(!checkRegistry(fullName,status))
				{
					return false;
				}
			}
		}
		else if(new EnhancedFile(fileName).isXml())
		{
			try{
				// The builder is created only to parse the file, and a parse failure arrives as a
				// PssInternalException.
				new XmlBuilder(fileName);
			}catch(PssInternalException e)
			{
				status.put("REGISTRY_PATH", fileName);
				return false;
			}
		}
		return true;
	}
}
