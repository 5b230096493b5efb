package com.sydalia.foresight.reports;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeEnvironment;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Job: This class gives the main functionality of the copy user defined report.
 * 
 */
public class UserDefinedReport {
	private DbEnvironment m_sourceEnvironment;
	private DbEnvironment m_targetEnvironment;
	private int m_sourceId;
	private int m_targetId;
	private boolean m_sourceCrossAppTiers;
	private boolean m_targetCrossAppTiers;
	private String m_sourceReport;
	private UserPermissionsManager m_userPermissionsManager;
	private static final String EXPORT_MSG_CODE = "fs-export-import";
	private static final String ROOT_STR = "root";
	private static final String NAME_STR = "name";
	private static final String EXPORT_STR = "Export";
	private static final String IMPORT_STR = "Import";
	private static final String REPORT_NAME_STR = "report-name";
	private static final String APPTIER_STR = "apptier";
	private static final String ZIP_NAME_ELEMENT = "zip-name";
	private static final String LOCAL_COPY_TO_PATH = "./distribution/foresight/";

	/**
	 * Job: This constructor is initializing the property values.
	 *  
	 */
	public UserDefinedReport(String sourceEnvironment, String sourceAppTier,
			String sourceReport, String targetEnvironment,
			String targetAppTier, int userId) throws PssInternalException {
		m_sourceEnvironment = DbEnvironment.loadByName(sourceEnvironment, true);
		m_targetEnvironment = DbEnvironment.loadByName(targetEnvironment, true);

		m_sourceId = getId(m_sourceEnvironment, sourceAppTier);
		m_targetId = getId(m_targetEnvironment, targetAppTier);
		m_sourceCrossAppTiers = sourceAppTier.equals("Cross-AppTiers");
		m_targetCrossAppTiers = targetAppTier.equals("Cross-AppTiers");

		m_sourceReport = sourceReport;

		m_userPermissionsManager = new UserPermissionsManager(userId);
	}

	/**
	 * Job: This method gives core functionality Send export request to server,
	 * copy report to main server ,send to target server and try to import.
	 * 
	 */
	public void copy() throws PssInternalException {
		// The checks run before any export, so a failed technology, installation or permission
		// check leaves nothing exported or transferred. Each step after that takes the previous
		// step's result: export zip name, then local path, then target file name, then import.
		ensureSameTechnology();
		ensureForesightInstalled(m_sourceEnvironment);
		ensureForesightInstalled(m_targetEnvironment);
		checkPermissions();
		String zipName = sendExportRequest();
		String localFullPath = bringZipReportToMainServer(zipName);
		String fileName = sendZipReportToDestination(localFullPath);
		sendImportRequest(fileName);

	}

	/**
	 * Job: This method returns the environment id for cross Apptiers, else it
	 * returns the apptier id
	 * 
	 * @param dbEnvironment,apptierName
	 * @return int (id)
	 * 
	 */
	private int getId(DbEnvironment dbEnvironment, String apptierName)
			throws PssInternalException {

		// The literal "Cross-AppTiers" selects the whole environment, and the environment id is
		// returned in place of an app tier id.
		if (apptierName.equals("Cross-AppTiers")) {
			return dbEnvironment.getId();
		}

		return DbAppTier.loadByEnvironmentAndName(dbEnvironment, apptierName,
				true).getId();
	}

	/**
	 * Job: This method is ensure Foresight installed or not.
	 * @throws PssInternalException 
	  
	 */
	private void ensureForesightInstalled(DbEnvironment dbEnvironment) throws PssInternalException {

		DbProxy dbProxy = dbEnvironment.getProxy();

		if (RegisteredProductForesight.TYPE_FOCAL.isInstalled(dbProxy)) {
			return;
		}

		InfraException e = new InfraException(null, "foresight must be installed");
		e.setErrorNumber(11402);
		e.setParameter("proxy", dbProxy.getAlias());
		throw e;

	}

	/**
	 * Job: This method check Technology of source and target is same or not. if its source and target both non cross Apptiers
	 * then it will compare technology code of source and target.
	  * @throws PssInternalException 
	 * 
	 */
	private void ensureSameTechnology() throws PssInternalException {
		DbAppTier source = m_sourceCrossAppTiers ? null : DbAppTier.loadById(m_sourceId,false);
		DbAppTier target = m_targetCrossAppTiers ? null : DbAppTier.loadById(m_targetId,false);

		if (source == null && target == null) {
			return;
		} 

		boolean same = true;

		if (source == null || target == null) {
			same = false;
		}
		else if (!source.getTechnologyCode().equals(target.getTechnologyCode())) {
			same = false;
		}

		if (same) {
			return;
		}

		InfraException e = new InfraException(null,"technology must be identical");
		e.setErrorNumber(11401);
		throw e;

	}

	/**
	 * Job: This method check the permission of user.
	 * 
	 */
	private void checkPermissions() throws PssInternalException {
		// Full monitor control is required on both environments. A check that fails throws before
		// any request is sent.
		m_userPermissionsManager.verifyPermission(ResourceTypeEnvironment
				.getInstance(), m_sourceEnvironment.getId(),
				new Permission[] { UserPermissionsManager.MONITOR_FULL_CONTROL });

		m_userPermissionsManager.verifyPermission(ResourceTypeEnvironment
				.getInstance(), m_targetEnvironment.getId(),
				new Permission[] { UserPermissionsManager.MONITOR_FULL_CONTROL });

	}

	/**
	 * Job: This method is used to copy report to the target Foresight server. 
	 * 
	 */
	private String sendZipReportToDestination(String localFullPath)
			throws PssInternalException {
		DbProxy proxy = m_targetEnvironment.getProxy();

		DbInstallation foresightInstallation = RegisteredProductForesight.TYPE_FOCAL
				.getInstalledDbInstallation(proxy);
		
		DbServer server = foresightInstallation.getServer();
		FilesHandler fileH = new FilesHandler(server);
		// Forward slashes are tried first and backslashes only when none is found. With neither,
		// the index stays -1 and the whole path is used as the file name.
		int indexOfSeparator = localFullPath.lastIndexOf('/');

		if (indexOfSeparator == -1) {
			indexOfSeparator = localFullPath.lastIndexOf('\\');
		}

		String fileName = localFullPath.substring(indexOfSeparator + 1);
		fileH.transferFile(localFullPath, fileName);
		
		return fileName;
		
	}

	/**
	 * Job:This method is used to send the import request to the Foresight
	 * server that responsible for the import the report.
	 * @throws PssInternalException 
	 *  
	 */
	private void sendImportRequest(String zipName) throws PssInternalException {

		int proxyID = m_targetEnvironment.getProxy().getId();
		// Both requests go to the Foresight product on the proxy of their own environment. The
		// export goes to the source proxy and the import to the target proxy.
		String alias = "/proxy/" + proxyID + "/product_n_code/" + "FS/FP";

		ClientRequestor requestor = new ClientRequestor(EXPORT_MSG_CODE, alias);

		ClientData data = new ClientData(getImportRequestDoc(zipName));
		data = requestor.sendAndReceive(data);

		Document responseDoc = data.getReturnedXml();

		// Make sure there is no error.
		XmlAnswer.checkNoError(responseDoc.getRootElement());
	}

	/**
	 * Job: This method is used to bring zip report to main server.
	 * @return String(local full path of the copied report)
	 * @throws PssInternalException 
	 */
	private String bringZipReportToMainServer(String zipNameFullPath) throws PssInternalException {
		DbProxy proxy = m_sourceEnvironment.getProxy();

		DbInstallation foresightInstallation = RegisteredProductForesight.TYPE_FOCAL
				.getInstalledDbInstallation(proxy);
		
		DbServer server = foresightInstallation.getServer();
		int indexOfSeparator = zipNameFullPath.lastIndexOf('/');

		if (indexOfSeparator == -1) {
			indexOfSeparator = zipNameFullPath.lastIndexOf('\\');
		}

		// For example, "C:\a\products\r.zip" has no '/', so the last '\' is used and the file name
		// is "r.zip".
		String fileName = zipNameFullPath.substring(indexOfSeparator + 1);
		
		// The zip is kept under the main server's local foresight distribution folder under its
		// own file name, so a later copy of a zip with the same name reuses that path.
		String localFullPath = LOCAL_COPY_TO_PATH + fileName;
	
		FilesHandler fileH = new FilesHandler(server);
		// The path sent to the source server starts at the last "products" in it, so an export
		// path without "products" makes substring throw. For example, "/opt/x/products/fs/r.zip"
		// becomes "products/fs/r.zip".
		zipNameFullPath = zipNameFullPath.substring(zipNameFullPath
				.lastIndexOf("products"));
		fileH.getFile(zipNameFullPath, localFullPath);

		return localFullPath;
	}
	
	/**
	 * Job:This method is used to send export request to Foresight server.
	 * @return String(zip name)
	 * @throws PssInternalException 
	 */
	private String sendExportRequest() throws PssInternalException {
		int proxyID = m_sourceEnvironment.getProxy().getId();
		String alias = "/proxy/" + proxyID + "/product_n_code/" + "FS/FP";

		ClientRequestor requestor = new ClientRequestor(EXPORT_MSG_CODE, alias);

		ClientData data = new ClientData(getExportRequestDoc());
		data = requestor.sendAndReceive(data);

		Document responseDoc = data.getReturnedXml();

		// Make sure there is no error.
		XmlAnswer.checkNoError(responseDoc.getRootElement());

		Element root = responseDoc.getRootElement();

		// The export answer must carry a zip-name child element, and its text is the full path of
		// the exported zip on the source server.
		Element zipNameE = XmlUtility.getChildMandatory(root, ZIP_NAME_ELEMENT);

		String zipName = zipNameE.getValue();

		return zipName;

	}

	/**
	 * Job:This method is used to build the document for the export request.
	 * 
	 */
	private Document getExportRequestDoc() {

		Element root = new Element(ROOT_STR);

		Attribute name = new Attribute(NAME_STR, EXPORT_STR);
		root.setAttribute(name);

		Element reportNameE = new Element(REPORT_NAME_STR);
		reportNameE.addContent(m_sourceReport);

		Element apptierE = new Element(APPTIER_STR);
		// This id is an environment id for cross app tier reports and an app tier id otherwise.
		apptierE.addContent(Integer.toString(m_sourceId));

		root.addContent(reportNameE);
		root.addContent(apptierE);

		Document doc = new Document(root);

		return doc;

	}

	/**
	 * Job: This method is used to get import request document.
	 *
	 */
	private Document getImportRequestDoc(String zipName) {

		Element root = new Element(ROOT_STR);

		Attribute name = new Attribute(NAME_STR, IMPORT_STR);
		root.setAttribute(name);

		Element reportNameE = new Element(REPORT_NAME_STR);
		// The report-name element carries the transferred zip file name here, not the report name
		// used for export.
		reportNameE.addContent(zipName);

		Element apptierE = new Element(APPTIER_STR);
		apptierE.addContent(Integer.toString(m_targetId));

		root.addContent(reportNameE);
		root.addContent(apptierE);

		Document doc = new Document(root);

		return doc;

	}
}
