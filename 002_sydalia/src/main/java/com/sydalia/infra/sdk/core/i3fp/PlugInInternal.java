/*
 * Installs an SDK plug-in technology on the server side. serverClassFunction reads and checks the
 * tech_code parameter, runs doInternal, and writes either "+OK" or a "+FAIL" block carrying the
 * exception message. doInternal first builds admin dialog definitions from registry trees under
 * registry/external/<tech_code> (the etd application range, SLA entity and entity list, plus
 * titles-en) and stores them. It then adds a technology record if none exists and clears the UI
 * message cache. m_techCode is set in serverClassFunction and read by every helper, so it must be
 * set before doInternal runs.
 */
package com.sydalia.infra.sdk.core.i3fp;

import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.db.DbTechnologyType;
import com.sydalia.infra.dialogs.setup.AdminEntity;
import com.sydalia.infra.dialogs.setup.TechnologyAdminEntities;
import com.sydalia.infra.dialogs.setup.TechnologyAdminUIConstants;
import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.setup.ScriptInputHandler;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * performs the PSS server-side installation of an SDK plug-in.<br>
 *
 */
public class PlugInInternal implements ServerClassInterface {







	public static final String SERVICE_ID = "in-plug-in-internal";








	/**
	 * Technology code from the current request; every registry path and generated identifier in
	 * this class is built from it.
	 */
	private String m_techCode;



	public void serverClassFunction(ServerClassDataInterface serverClassData) throws PssInternalException {


		// retrieve technology:


		ScriptInputHandler inputHandler = new ScriptInputHandler(serverClassData.getInputStream());

		m_techCode = inputHandler.getParameterValue("tech_code", true);
		// This check runs before the try block, so an exception from it propagates out of
		// serverClassFunction instead of being reported as a +FAIL reply.
		ResourceTypeTechnology.isPreservedTechnology(m_techCode, true);




		// return output:


		PrintStream out = new EnhancedOutputStream(serverClassData.getOutputStream()).getUtf8PrintStream();

		try {

			doInternal();

			// Written with print rather than println, so the success reply has no line break;
			// PlugRequestResultSimple only tests the prefix.
			out.print("+OK");

		}catch(PssInternalException exception) {

			// Only PssInternalException is turned into a +FAIL reply; other exceptions leave the
			// method.
			out.println("+FAIL");
			out.println("+ErrorCode:Error in infra internal plug-in %reason%");
			out.println("+PARAM reason=" + exception.getMessage());
			exception.printMessageStackTrace(out);
		}
	}




	public void doInternal() throws PssInternalException {

		// Dialog configuration comes first, so an error while reading the etd or titles registry
		// data is thrown before any technology record is added.
		createDialogsConfiguration();
		insertTechnology();

		// Reached only when both steps completed without throwing.
		UiMessageConstants.clearCache();
	}








	private void insertTechnology()
	throws PssInternalException {

		TechnologyCode technologyCode = new TechnologyCodeSdk(m_techCode);

		// If a technology with this code already exists, the method returns without changing it
		// and without updating system permissions, so repeated installs add no second record.
		DbTechnology technology = DbTechnology.loadByCode(technologyCode, false);
		if(technology != null)
			return;

		technology = new DbTechnology(technologyCode, true);

		technology.setI3Based("SD");
		technology.setShowToUser(true);
		technology.setShowInTree(true);
		technology.setSprSupport(false);
		technology.setType(DbTechnologyType.loadByCode("AP", true));

		technology.add();

		// System permissions are updated only when a new technology record was just added.
		updateSystemPermissions();
	}










	private void updateSystemPermissions()
	throws PssInternalException {

		SystemPermissionComponents.addSdkTechnology();
	}













	private void createDialogsConfiguration()
	throws PssInternalException {

		TechnologyAdminEntities adminDefinitions = loadAdminEntities();
		adminDefinitions.add();
	}


	private TechnologyAdminEntities loadAdminEntities()
	throws PssInternalException {

		// For tech code XY these paths resolve to registry/external/XY/etd, .../etd/application,
		// .../etd/application/sla-entity and .../etd/entities.
		String ETD_PATH = "registry/external/" + m_techCode + "/etd";
		String ETD_APPLICATION_PATH = ETD_PATH + "/application";
		String ETD_SLA_ENTITY = ETD_APPLICATION_PATH + "/sla-entity";
		String ETD_ENTITIES_PATH = ETD_PATH + "/entities";

		try {

			// range is the numeric base added to every relative title id. If the attribute is
			// absent, null is passed on and the later Integer parsing throws
			// NumberFormatException.
			String resourceRange = QuickRegistry.getTree(ETD_APPLICATION_PATH).getAttributeValue("range");
			String slaEntityId   = QuickRegistry.getTree(ETD_SLA_ENTITY)    .getAttributeValue("eid");

			TechnologyAdminEntities entities = new TechnologyAdminEntities(
					m_techCode,
					EnhancedString.lower(RegisteredProductPw.PRODUCT_CODE.toString()),
					"ps_pwid_identifiers.xml",
					RegisteredProductInfrastructure.PRODUCT_CODE.toString(),
					loadUIConstants(resourceRange));

			// Each child element of the entities tree becomes one AdminEntity, in document order.
			Iterator<?> etdEntities = QuickRegistry.getTree(ETD_ENTITIES_PATH).getChildren().iterator();

			while(etdEntities.hasNext()) {

				Element etdEntity = (Element)etdEntities.next();

				AdminEntity entity = loadEntityFromEtd(etdEntity, resourceRange, slaEntityId);

				entities.setAdminEntity(entity);
			}


			// The agent id is the same product_tech string given to TechnologyAdminUIConstants in
			// loadUIConstants.
			entities.setRequiredAgent(RegisteredProductInsight.PRODUCT_CODE.toString(), RegisteredProductInsight.PRODUCT_CODE.toString() + "_" + m_techCode);

			return entities;

		} catch (InfraException e) {
			// Also catches the InfraException rethrown by loadTitlesFromFile and wraps it again
			// with the etd path.
			throw new InfraException(e, "error in getting etd data from under " + ETD_PATH);
		}
	}


	/**
	 * Builds identifiers from the tech code, the entity eid and the data element's dbcolumn. For
	 * example, tech XY, eid 3 and dbcolumn COL give "XY3N_STRING_VALUE" and "PW_XY3N_COL_N".
	 */
	private AdminEntity loadEntityFromEtd(Element etdEntityDefinition, String resourceRange, String slaEntityId) {

		String etdEntityId					= etdEntityDefinition.getAttributeValue("eid");		
		// An entity with no data child makes getChild return null, and this line then throws
		// NullPointerException.
		String dbColumn						= etdEntityDefinition.getChild("data").getAttributeValue("dbcolumn");

		AdminEntity entity = new AdminEntity(etdEntityId,
				m_techCode + etdEntityId + "N_STRING_VALUE",
				"PW_"+ m_techCode + etdEntityId + "N_" + dbColumn + "_N",
		"");


		String etdEntityPluralTitleId		= etdEntityDefinition.getAttributeValue("plural-tid");
		// The absolute title is "t" plus range plus plural-tid, for example range 5000 and
		// plural-tid 12 give "t5012". This is the same offset rule loadUIConstants uses, so the
		// title matches one of its constants.
		String activityTitle				= "t" + new Integer(new Integer(resourceRange).intValue() + new Integer(etdEntityPluralTitleId).intValue()).toString();		
		int etdEntityLength					= new Integer(etdEntityDefinition.getAttributeValue("length"));

		// Only the entity whose eid equals the sla-entity eid gets an SLA definition.
		if(etdEntityId.equals(slaEntityId)){
			entity.setSlaDefinition(activityTitle, activityTitle, 4, "t13101", 1000, etdEntityLength);
		}

		String etdEntityGroupingTitleId		= etdEntityDefinition.getAttributeValue("grouping-tid");
		// The grouping-tid value only decides whether grouping is set; the grouping itself reuses
		// activityTitle.
		if(etdEntityGroupingTitleId != null && etdEntityGroupingTitleId.length() != 0)
			entity.setGroupingDefinition(activityTitle, etdEntityLength);

		return entity;
	}














	/**
	 * The first direct <t> child of the titles tree is the technology name. Every remaining <t>
	 * element at any depth becomes a constant whose id is offset by the resource range.
	 */
	private TechnologyAdminUIConstants loadUIConstants(String resourceRange)
	throws PssInternalException {

		Element titles = loadTitlesFromFile();

		Element techTitle = titles.getChild("t");
		// Detaching the name element keeps getDescendants from also returning it as a numbered
		// constant. If there is no <t> child, getChild returns null and this line throws
		// NullPointerException.
		techTitle.detach();
		String techName = techTitle.getText();

		ElementFilter tCodeFilter = new ElementFilter("t");

		Iterator<?> iterator = titles.getDescendants(tCodeFilter);


		TechnologyAdminUIConstants languageConstants = new TechnologyAdminUIConstants(
				m_techCode,
				techName,
				RegisteredProductInsight.PRODUCT_CODE.toString() + "_" + m_techCode,
				techName + " agent");

		while(iterator.hasNext()) {

			Element title = (Element)iterator.next();

			String id = title.getAttributeValue("id");
			String value = title.getText();

			// For example, range 5000 and id 7 give "t5007".
			String absoluteId = "t" + new Integer(new Integer(resourceRange).intValue() + new Integer(id).intValue()).toString();

			languageConstants.setConstant(absoluteId, value);
		}

		return languageConstants;
	}


	private Element loadTitlesFromFile()
	throws PssInternalException {

		String SDK_TITLES_FILE = "registry/external/" + m_techCode + File.separatorChar + "titles-en";

		try {

			// A failure loading this tree is rethrown with the path that was tried.
			Element titles = QuickRegistry.getTree(SDK_TITLES_FILE);

			return titles;
		} catch (InfraException e) {
			throw new InfraException(e, "error in loading " + SDK_TITLES_FILE);
		}
	}
}
