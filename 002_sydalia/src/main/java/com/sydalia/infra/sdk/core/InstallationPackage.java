/*
 * Installs an SDK package. copyOriginalPackage copies the zip from the distribution folder into
 * the SDK folder, and it must run first, since extractPackage unzips that copy. extractPackage
 * then unzips the package into a folder named after the zip and reads etd.xml to get the
 * technology and agent type. Last, it loads the package's XML files into the registry under that
 * technology, in that fixed order because the registry paths need the technology code set by
 * initPackageParameters.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class InstallationPackage
{
	public static final String SESSION_NAME = "installation_package";
	public static final String TECHNOLOGY_CODE = "technology_code";
	public static final String AGENT_TYPE = "agent_type";

	/**
	 * The SDK folder path in OS format with a trailing separator, so file and folder names can be
	 * appended directly.
	 */
	private static final String SDK_FOLDER = new StringBuffer().append(I3Paths.toOsFormat("./products/i3fp/sdk")).append(File.separatorChar).toString();
	private static final String ETD_FILE = "etd.xml";

	private String m_installationPackageName;
	private String m_appTierName;
	private TechnologyCode m_technologyCode;
	private String m_agentType;

	public InstallationPackage(String tmpFileName)
	{
		m_installationPackageName = tmpFileName;
	}

	public void copyOriginalPackage() throws PssInternalException
	{
		// The source is relative, distribution/<package name>; the target is the same name inside
		// the SDK folder.
		String source = new StringBuffer().append("distribution").append(File.separatorChar).append(m_installationPackageName).toString();
		String target = new StringBuffer().append(SDK_FOLDER).append(m_installationPackageName).toString();

		new LocalFilesUtility().copyFile(source, target);
	}

	public void setPackageToRegistry(String transientFolder) throws PssInternalException
	{
		// The folder must already hold the extracted package; otherwise the call fails before
		// anything is written to the registry.
		File folder = new File(new StringBuffer().append(SDK_FOLDER).append(transientFolder).toString());
		if (!folder.isDirectory())
			throw new InfraException(null, new StringBuffer().append("extracted sdk folder not found ").append(folder.getAbsolutePath()).toString());

		File[] fileList = folder.listFiles();

		String path = new StringBuffer().append("/registry/external/").append(m_technologyCode).append("/").toString();

		for (File file : fileList)
		{
			// Only XML files are loaded; for each one, a registry directory named after its root
			// element is created under /registry/external/<technology>/, and the root's tree is
			// set at the technology path.
			if (new EnhancedFile(file).isXml())
			{
				Element sdkFileContent = new XmlBuilder(file).getRoot();
				QuickRegistry.createDir(new StringBuffer().append(path).append(sdkFileContent.getName()).toString());
				QuickRegistry.setTree(path, sdkFileContent);
			}
		}
	}

	public void extractPackage() throws PssInternalException
	{
		// The folder name is the package name up to its first ".zip", so "crm.zip" gives "crm". A
		// name without ".zip" makes indexOf return -1, and substring then throws.
		String transientFolder = m_installationPackageName.substring(0, m_installationPackageName.indexOf(".zip"));
		// Builds a command line for the unzip binary under ./infra/utils, with the OS binary
		// extension, that extracts SDK_FOLDER/<package> into SDK_FOLDER/<folder>.
		String commandLine = new StringBuffer().append(".").append(File.separator).append("infra").append(File.separator).append("utils").append(File.separator)
				.append("unzip").append(new LocalOsDetails().getBinaryExtension()).append(" -o ").append(SDK_FOLDER).append(m_installationPackageName)
				.append(" -d ").append(SDK_FOLDER).append(transientFolder).toString();

		SdkLogger.getLogger().fine(new StringBuffer().append("extract command is:\n").append(commandLine).toString());

		Command command = new Command(commandLine);
		command.run();
		String result = command.getAllResult();
		SdkLogger.getLogger().fine(new StringBuffer().append("result from extract is:\n").append(result).toString());
		// The extraction output is read and logged, and the call waits for the command to finish
		// before the extracted etd.xml is read.
		command.waitForCompletion();

		// This must come before setPackageToRegistry, which builds its registry path from the
		// technology code set here.
		initPackageParameters(transientFolder);

		setPackageToRegistry(transientFolder);
	}

	public void initPackageParameters(String transientFolder) throws PssInternalException
	{
		Document etdDocument;

		try
		{
			etdDocument = new XmlBuilder(new StringBuffer().append(SDK_FOLDER).append(transientFolder).append(File.separatorChar).append(ETD_FILE).toString())
					.getDocument();
		}
		catch (Exception e)
		{
			// Any failure to read or parse etd.xml is wrapped as an InfraException.
			throw new InfraException(e, "error in initialize the etd.xml file");
		}
		Element application = etdDocument.getRootElement().getChild("application");
		String technologyCode = application.getAttributeValue("id");
		// The id attribute of the application element becomes the technology code.
		m_technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode, true);

		// A package whose SDK installation code already has an installation type in the database
		// is rejected with error 17501, before the agent type or the registry settings folder are
		// touched.
		if (isApplicationIdExist())
		{
			InfraException e = new InfraException(null, "installation package with currrent GUID is already exists");
			e.setErrorNumber(17501);
			throw e;
		}

		// set the appl type
		m_agentType = application.getChild("integration").getAttributeValue("agent-type");

		createDirForTechnology();
	}

	private void createDirForTechnology() throws PssInternalException
	{
		// prepare path for the tech
		String settingPath = new StringBuffer().append("registry").append(File.separatorChar).append("external").append(File.separatorChar).append(m_technologyCode)
				.append(File.separatorChar).append("settings").toString();
		QuickRegistry.createDir(settingPath);
	}

	public void setAppTierName(String appTierName)
	{
		m_appTierName = appTierName;
	}

	public String getAppTierName()
	{
		return m_appTierName;
	}

	public void setTechnologyCode(TechnologyCode technologyCode)
	{
		m_technologyCode = technologyCode;
	}

	public TechnologyCode getTechnologyCode()
	{
		return m_technologyCode;
	}

	public String getAgentType()
	{
		return m_agentType;
	}

	public void setAgentType(String agentType)
	{
		m_agentType = agentType;
	}

	private boolean isApplicationIdExist() throws PssInternalException
	{
		// The id counts as existing when loadByCode returns a row for the SDK installation code
		// derived from the technology code.
		final InstallationCode installationCode = new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode));

		if (DbInstallationType.loadByCode(installationCode, false) == null)
		{
			return false;
		}
		return true;
	}

}
