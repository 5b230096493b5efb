/*
 * Carries out the publish section of an SDK plug-in for one product and technology: file-transfer
 * entries are copied between servers first, then each message entry is built into an SdkMessage
 * and performed. Servers are found through each product's focal installation on the proxy. The
 * local server is the one whose name matches the i3fp server address. A file moves directly when
 * either end is local; otherwise it is fetched into a transit folder on the local server and sent
 * on from there.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

public class PublishParser
{

	private Element m_publish;
	private String m_productCode;
	private TechnologyCode m_technologyCode;
	private DbProxy m_proxy;

	/**
	 * The proxy scopes the server and installation lookups and is passed to each message.
	 */
	public PublishParser(Element publish, String productCode, TechnologyCode techCode, DbProxy proxy) throws PssInternalException
	{
		m_publish = publish;
		m_productCode = productCode;
		m_technologyCode = techCode;
		m_proxy = proxy;
	}

	@SuppressWarnings("unchecked")
	public void parse() throws PssInternalException
	{
		// File transfers run before any message, each section is skipped when its element is
		// absent, and the first failure stops the rest.
		if (m_publish.getChild("file-transfer") != null)
		{
			Iterator<Element> files = m_publish.getChild("file-transfer").getChildren().iterator();
			while (files.hasNext())
			{
				Element file = files.next();
				transferFile(file);
			}
		}

		if (m_publish.getChild("messages") != null)
		{
			Iterator<Element> messages = m_publish.getChild("messages").getChildren().iterator();
			while (messages.hasNext())
			{
				Element message = messages.next();
				// The factory picks the message type from the element; each message is performed
				// with the technology code, product code and proxy.
				SdkMessage sdkMessage = SdkMessageFactory.getMessage(message);
				sdkMessage.perform(m_technologyCode, m_productCode, m_proxy);
			}
		}

	}

	private void transferFile(Element file) throws PssInternalException
	{
		String fileNameAndPath = file.getAttributeValue("src");

		// The source is the focal server of this product, read from products/<product
		// folder>/plug-in/dist_files/<technology>/.
		String sourceServer = getProductFPServer(m_productCode);
		String sourceRootDirectory = new StringBuffer().append("products/").append(getProductDirName()).append("/plug-in/dist_files/").append(m_technologyCode)
				.append("/").toString();

		// dest_server holds a product code, not a server name; it is resolved to that product's
		// focal server.
		String destinationServer = getProductFPServer(file.getAttributeValue("dest_server"));
		String destinationRootDirectory = file.getAttributeValue("dest");

		// If the destination is local, the file is pulled, even when the source is local too. If
		// only the source is local, the file is pushed. If neither is local, the file goes through
		// the local transit folder.
		if (isServerLocal(destinationServer))
		{
			transferToLocalServer(fileNameAndPath, sourceServer, sourceRootDirectory, destinationRootDirectory);
		}
		else if (isServerLocal(sourceServer))
		{
			transferToRemoteServer(fileNameAndPath, sourceRootDirectory, destinationServer, destinationRootDirectory);
		}
		else
		{
			transferUsingLocalServerAsTransit(fileNameAndPath, sourceServer, sourceRootDirectory, destinationServer, destinationRootDirectory);
		}

	}

	private boolean isServerLocal(String server) throws PssInternalException
	{
		try
		{
			// The server name is matched, ignoring case, against the i3fp server address from
			// SiteConfigParms; a CommunicationException is rewrapped as an InfraException.
			return (new SiteConfigParms().getI3FPServerAddress().equalsIgnoreCase(server));
		}
		catch (CommunicationException e)
		{
			throw new InfraException(e, "CommunicationException in SiteConfigParms().isLocalAddress()");
		}
	}

	private void transferToLocalServer(String fileNameAndPath, String sourceServer, String sourceRootDirectory, String destinationRootDirectory)
			throws PssInternalException
	{
		String logMessage = new StringBuffer().append("moving ").append(fileNameAndPath).append(" from root path ").append(sourceRootDirectory).append("\n")
				.append("on server ").append(sourceServer).append(" to root path ").append(destinationRootDirectory).append("\n").append("on i3fp (local) server")
				.toString();

		SdkLogger.getLogger().fine(logMessage);

		try
		{
			// The FilesHandler is bound to the source server and fetches sourceRoot+file to
			// destinationRoot, separator, file, so dist_files/<tech>/a/b.xml goes to
			// <dest>/a/b.xml; any exception is wrapped with the log message.
			FilesHandler destHandler = new FilesHandler(DbServer.loadByProxyAndName(m_proxy, sourceServer, false, true));
			destHandler.getFile(new StringBuffer().append(sourceRootDirectory).append(fileNameAndPath).toString(), new StringBuffer().append(
					destinationRootDirectory).append(File.separatorChar).append(fileNameAndPath).toString());
		}
		catch (Exception ex)
		{
			throw new InfraException(ex, new StringBuffer().append("Error occured while ").append(logMessage).toString());
		}
	}

	private void transferToRemoteServer(String fileNameAndPath, String rootOfLocalPath, String destinationServer, String destinationRootDirectory)
			throws PssInternalException
	{
		// The destination root is passed through getStandardName before it is logged and sent.
		destinationRootDirectory = new EnhancedFile(destinationRootDirectory).getStandardName(true, false);
		String logMessage = new StringBuffer().append("moving ").append(fileNameAndPath).append(" from root path ").append(rootOfLocalPath).append("\n").append(
				"on local (i3fp) server").append(" to root path ").append(destinationRootDirectory).append(" \n").append("on remote server ").append(
				destinationServer).toString();

		SdkLogger.getLogger().fine(logMessage);

		try
		{
			// ConfigFilesUpdater is given the local root and the file and aimed at the destination
			// server, and handleServer writes under the destination root; only InfraException is
			// rewrapped here.
			ConfigFilesUpdater updater = new ConfigFilesUpdater(rootOfLocalPath, fileNameAndPath);
			DbServer dbServer = DbServer.loadByProxyAndName(m_proxy, destinationServer, false, true);
			updater.setTarget(dbServer);
			updater.handleServer(destinationRootDirectory);
		}
		catch (InfraException ex)
		{
			throw new InfraException(ex, new StringBuffer().append("Error occured while ").append(logMessage).toString());
		}
	}

	private void transferUsingLocalServerAsTransit(String fileNameAndPath, String sourceServer, String sourceRootDirectory, String destinationServer,
			String destinationRootDirectory) throws PssInternalException
	{
		//if the file is 'yak/samter.be' then we need to create the directory in the transit folder
		String filePath = new EnhancedFile(fileNameAndPath).getStandardName(false, false);
		// The transit root is products/sdk/files-transit/<product code>/, so for product P and
		// file a/b.xml the file sits at products/sdk/files-transit/P/a/b.xml between the two hops.
		String transitRootDirectoy = new StringBuffer().append("products/sdk/files-transit/").append(m_productCode).append("/").toString();
		new EnhancedFile(new StringBuffer().append(transitRootDirectoy).append(filePath).toString()).createFoldersForFile();
		//transfer the file from the source to the local 
		transferToLocalServer(fileNameAndPath, sourceServer, sourceRootDirectory, transitRootDirectoy);

		//transfer the file from the local to the destination
		transferToRemoteServer(fileNameAndPath, transitRootDirectoy, destinationServer, destinationRootDirectory);
	}

	private String getProductFPServer(String productCode) throws PssInternalException
	{
		// Loads the product's focal installation on this proxy and returns the name of its server.
		DbInstallation focal = DbInstallation.loadByProductAndType(m_proxy, RegisteredProducts.getInstance().produceProduct(productCode), InstallationCode.FOCAL,
				false, true);

		return focal.getServer().getName();
	}

	private String getProductDirName() throws PssInternalException
	{
		// Gets the folder name stored for the product in the database, which is used in the source
		// path.
		DbProduct dbProduct = DbProduct.loadByCode(RegisteredProducts.getInstance().produceProduct(m_productCode), true);
		return dbProduct.getFolder();
	}
}
