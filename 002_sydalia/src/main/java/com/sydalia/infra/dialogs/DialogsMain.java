/*
 * Serves dialog requests that list, save and delete definitions and their rules.
 * serverClassFunction reads the request XML and resets the query builder and response element.
 * parseExecDialogsRequest then either answers an "init" element through getGuiConstants or uses
 * reflection to call the public method named in the request's meta-data, passing it the "queries"
 * element. getDefinitionsList, deleteDefinition and setDefinition queue predefined queries, named
 * by the PDQ fields a subclass fills, into the shared InfraQueriesBuilder, send them in one batch,
 * and append the outcome to the shared responseElm. Subclasses also supply the query file, logger
 * name and the abstract validation, translation and informer hooks. An InfraException reaching
 * serverClassFunction becomes an error element in the response rather than propagating.
 */
package com.sydalia.infra.dialogs;

import com.sydalia.infra.db.DbDefinition;
import com.sydalia.infra.db.DbInstanceSlaAvailability;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.infra.dialogs.utils.DialogTrackChange;
import com.sydalia.infra.dialogs.utils.DialogsErr;
import com.sydalia.infra.dialogs.utils.DialogsUtils;
import com.sydalia.infra.dialogs.utils.TrackChange;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.dbms.DbField;
import com.sydalia.shared.util.dbms.HsqldbSequence;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.roles.core.resources.ResourcesFactory;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;

/**
 * This class contains all definition methods. each type of definition should extend this class
 */


public abstract class DialogsMain
{

	/**
	 * Scratch holder for the name of the query being queued; every queuing method overwrites it
	 * before each addPredefinedInfra call.
	 */
	private String predefQueryName;
	/**
	 * Property table for the query being queued, rebuilt by DialogsUtils.initPropery from
	 * parameter elements on each call, so it only reflects the most recent queuing step.
	 */
	private Hashtable<String, String> params = new Hashtable<String, String>();
	/**
	 * Built only by handleException; serverClassFunction sends it back after catching an
	 * InfraException.
	 */
	private Document responseDoc = null;
	/**
	 * Recreated by initial() for each request; collects queued predefined queries until
	 * sendRequestToFocal sends them together as one batch.
	 */
	protected InfraQueriesBuilder queriesBuilder;
	/**
	 * Set true by every method that queues a query; runQueries sends nothing while it is false, so
	 * a save whose definition section is unchanged and has no rule changes makes no repository
	 * call.
	 */
	private boolean m_queryRequired = false;
	/**
	 * Root "dialogs-response" element, recreated by initial(); each operation appends either an
	 * error element or a no-error element plus its results.
	 */
	protected Element responseElm;
	/**
	 * Static, so every instance shares whichever logger initial() loaded last.
	 */
	private static Logger logger = null;
	/**
	 * Passed with every queued query to addPredefinedInfra alongside the query name; a subclass
	 * sets it.
	 */
	protected String predefinedFileName;
	/**
	 * Must be set by the subclass before serverClassFunction runs, because initial() loads the
	 * logger by this name.
	 */
	protected String loggerName;
	/**
	 * Handed to the InfraQueriesBuilder constructor in initial(), so a subclass has to change it
	 * before a request arrives for the change to take effect.
	 */
	protected String connPool = "main";

	/**
	 * Queued one after another in array order; for a new definition all of them receive the same
	 * generated id.
	 */
	protected String[] insertDefPDQ;
	/**
	 * Queued once for each rule in the "new" section of the rules difference.
	 */
	protected String insertRulePDQ;

	/**
	 * Queued in array order by deleteDefinition and by the delete branch of setDefinitionWrapped.
	 */
	protected String[] deleteDefPDQ;
	/**
	 * Queued by deleteDefinition after the definition queries and with the same properties, so the
	 * definition's rules go out in the same batch.
	 */
	protected String deleteRuleByDefIdPDQ;
	/**
	 * Queued by setDefinitionWrapped once for each rule in the "delete" section of the rules
	 * difference.
	 */
	protected String deleteRuleByRuleIdPDQ;

	/**
	 * Always queued by getDefinitionsList.
	 */
	protected String getDefListPDQ;
	/**
	 * Queued by getDefinitionsList only when hasRules() is true.
	 */
	protected String getRulesListPDQ;

	/**
	 * Queued once for each rule in the "update" section of the rules difference.
	 */
	protected String updateRulePDQ;
	/**
	 * Queued in array order for an updated definition, each with the id taken from the updated
	 * parameters element.
	 */
	protected String[] updateDefPDQ;

	/**
	 * Id of the definition handled by the latest save; each rule query gets it as def_id, and
	 * updateTranslations loads the definition by it.
	 */
	protected int m_defId = 0;
	
	/**
	 * Filled by getDefinitionNewParameters on its first non-null read and then reused whatever
	 * definition element later calls pass.
	 */
	private Parameters m_definitionNewParameters = null;
	/**
	 * Same lazy caching as the field above, for the "update" section.
	 */
	private Parameters m_definitionUpdateParameters = null;
	/**
	 * Same lazy caching, for the "unchanged" section.
	 */
	private Parameters m_definitionUnchangedParameters = null;
	/**
	 * Filled by getDefinitionRulesNewParameters; an empty list counts as "not read yet", so an
	 * empty section is parsed again on every call.
	 */
	private List<Parameters> m_definitionRulesNewParameters = new LinkedList<Parameters>();
	/**
	 * Same lazy filling, for rules in the "update" section.
	 */
	private List<Parameters> m_definitionRulesUpdateParameters = new LinkedList<Parameters>();
	/**
	 * Same lazy filling, for rules in the "unchanged" section.
	 */
	private List<Parameters> m_definitionRulesUnchangedParameters = new LinkedList<Parameters>();

	/**
	 * @return the insertDefPDQ
	 */
	public String[] getInsertDefPDQ()
	{
		// Returns the field itself; the save and delete loops call this getter on every step, so
		// the array must not be replaced while they run.
		return insertDefPDQ;
	}

	/**
	 * @return the insertRulePDQ
	 */
	public String getInsertRulePDQ()
	{
		return insertRulePDQ;
	}

	/**
	 * @return the deleteDefPDQ
	 */
	public String[] getDeleteDefPDQ()
	{
		return deleteDefPDQ;
	}

	public String getdeleteRuleByRuleIdPDQ()
	{
		return deleteRuleByRuleIdPDQ;
	}

	public String getdeleteRuleByDefIdPDQ()
	{
		return deleteRuleByDefIdPDQ;
	}

	/**
	 * @return the getDefListPDQ
	 */
	public String getGetDefListPDQ()
	{
		return getDefListPDQ;
	}

	/**
	 * @return the getRulesListPDQ
	 */
	public String getGetRulesListPDQ()
	{
		return getRulesListPDQ;
	}

	/**
	 * @return the updateDefPDQ
	 */
	public String[] getUpdateDefPDQ()
	{
		return updateDefPDQ;
	}

	/**
	 * @return the updateRulePDQ
	 */
	public String getUpdateRulePDQ()
	{
		return updateRulePDQ;
	}

	/**
	 * set default values
	 */
	private void initial()
	{
		queriesBuilder = new InfraQueriesBuilder(connPool, true);

		responseElm = new Element("dialogs-response");
		logger = LogService.loadLogger(loggerName,null,"IN","FP",null,null,false,null);
	}

	/**
	 * receive the consumer request and perform the opreation corresponding to the actionName
	 * @param data the consumer request
	 */
	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		// Only InfraException is caught here; anything else thrown by getXml, putXml or the
		// parsing escapes to the caller.
		try
		{
			Document requestDoc = data.getXml();

			// Called after the request is read but before parsing, so the logger used by
			// parseExecDialogsRequest is the one named by loggerName.
			initial();

			Document responseDocument = parseExecDialogsRequest(requestDoc);

			data.putXml(responseDocument);
		}
		catch (InfraException e)
		{
			// handleException fills responseDoc, which is why the following putXml sends the error
			// document and not a null one.
			handleException(e);
			data.putXml(responseDoc);
		}
	}


	/**
	 * @param e
	 * @throws PssInternalException
	 */
	private void handleException(InfraException e) throws PssInternalException
	{
		// handle an exception that was caught
		logger.log(Level.WARNING, "1000190", null, null, e);

		// Chooses between a message derived from the exception and the fixed generic error; see
		// getDialogsError.
		DialogsErr dialogsError = getDialogsError(e);

		// Appended after whatever the failed operation had already added to responseElm, so a
		// failure after a partial response carries both the partial result and the error.
		responseElm.addContent(dialogsError.getErrorElement());

		responseDoc = new Document(responseElm);

		logger.log(Level.CONFIG, "1000191", null,
				new Object[] { "The consumer request is:\n" + DialogsUtils.printXmlDoc(responseDoc, true) });
	}


	/**
	 * @param e
	 */
	private DialogsErr getDialogsError(InfraException e) throws PssInternalException
	{
		DialogsErr dialogsError;

		// A cause means the exception wraps another error; the catch blocks in this class always
		// pass one, so the UiMessage built from the exception is used. Without a cause, the fixed
		// code 11090 with a generic message is returned.
		Throwable cause = e.getCause();
		if(cause != null)
		{
			dialogsError = new DialogsErr(new UiMessage(e), "Error");
		}
		else
		{
			dialogsError = new DialogsErr(11090, "An error occurred in the server. Look at the exceptions below.", "Error", null);
		}
		return dialogsError;
	}


	/**
	 * parse the consumer request , get the actionName and then perform opreation corresponding to the actionName.
	 * @param requestDoc the consumer request
	 */
	private Document parseExecDialogsRequest(Document requestDoc) throws PssInternalException
	{
		Document dialogsResponse = null;
		Element rootElm = requestDoc.getRootElement();
		// Read before the try block, so a missing or non-numeric login-user-id is not wrapped by
		// the catches below.
		int userId  = XmlUtility.getChildTextMandatoryAsInt(rootElm, "login-user-id");
		String methodName = null;

		try
		{
			// Every dialog method invoked through reflection must take exactly one
			// org.jdom.Element parameter.
			Class[] paramTypes = { Class.forName("org.jdom.Element") };

			logger.log(Level.FINE, "The consumer request is:\n" + DialogsUtils.printXmlDoc(requestDoc, false));

			// Only a root named "dialogs-request" is accepted.
			if (rootElm.getName().compareTo("dialogs-request") != 0)
				throw new InfraException(null, "Invalid root element: " + rootElm.getName());

			// An "init" child takes priority over any queries; getGuiConstants throws unless a
			// subclass overrides it.
			Element initElm = rootElm.getChild("init");
			if (initElm != null)
			{
				dialogsResponse = getGuiConstants(userId);
			}
			else
			{
				// A missing "queries" element causes a NullPointerException on the next line,
				// which the first catch reports as an XML validation error.
				Element queries = rootElm.getChild("queries");
				// The user id, and the language when one is given, are copied into the queries
				// element because the dialog methods read them from there; for example,
				// getDefinitionsList parses login-user-id and verifyPermissions requires it.
				queries.addContent(new Element("login-user-id").setText(Integer.toString(userId)));
				String language = rootElm.getChildText("language-code");
				if (language != null && language != "")
				{
					queries.addContent(new Element("language-code").setText(language));
				}

				// For a method text of "setDefinition", getMethod looks up setDefinition(Element)
				// on the runtime class. getMethod only finds public methods, inherited ones
				// included, so only public dialog methods can be reached.
				methodName = queries.getChild("meta-data").getChild("method").getText();

				Object[] paramVal = { queries };

				Class requiredClass = this.getClass();
				Method method = requiredClass.getMethod(methodName, paramTypes);
				dialogsResponse = (Document) method.invoke(this, paramVal);

				logger.log(Level.FINE, "The final response document is:\n" + DialogsUtils.printXmlDoc(dialogsResponse, true));
			}

		}catch (NullPointerException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (NoSuchMethodException e){
			throw new InfraException(e, "Invalid dialog method: " + methodName);
		}catch (InvocationTargetException e){
			throw new InfraException(e.getTargetException(), null);
		}catch (Exception e){
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}


		return dialogsResponse;

	}
	/**
	* get gui constants from setup.
	*/
	protected Document getGuiConstants(int userId) throws PssInternalException
	{
		throw new InfraException(null, "An error occurred on dialog initialization.");
	}

	/**
	 * send a request to the focal server
	 */
	protected Document sendRequest() throws Exception {
		// Sends whatever the builder has queued so far.
		return queriesBuilder.sendRequestToFocal();
	}

	/**
	* is the current dialog has rules by default return true
	*/
	protected boolean hasRules()
	{
		return true;
	}

	/**
	 * get the list of the existing definitions from the repository
	 * @param queries the consumer request
	 */
	public Document getDefinitionsList(Element queries) throws PssInternalException
	{
		// Queues the definitions-list query and, when there are rules, the rules-list query with
		// the same properties, and sends both in one batch. If the reply carries error codes, it
		// returns error 11051. Otherwise DialogsHierarchy builds the hierarchy from the reply for
		// the user, language and technology, and the hierarchy is appended after a no-error
		// element.
		List parameters = new ArrayList();
		Document hierarchyDoc = null;
		Document pwResponse = null;

		try
		{
			Element predefQuery = queries.getChild("predefined-request");
			// A request without a predefined-request or parameters element fails here with a
			// NullPointerException, which is reported as an XML validation error.
			parameters = predefQuery.getChild("parameters").getChildren("parameter");
			params = DialogsUtils.initPropery(parameters);
			predefQueryName = getGetDefListPDQ();
			m_queryRequired = true;
			queriesBuilder.addPredefinedInfra(predefQueryName, predefQueryName, null,null, predefinedFileName, null, params, null);
			if(hasRules())
			{
				predefQueryName = getGetRulesListPDQ();
				queriesBuilder.addPredefinedInfra(predefQueryName, predefQueryName, null,null, predefinedFileName,null, params, null);
			}

			logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

			pwResponse = queriesBuilder.sendRequestToFocal();

			logger.log(Level.FINE, "The response from Performance Warehouse is:\n" + DialogsUtils.printXmlDoc(pwResponse, true));

			if (DialogsUtils.checkErrorCodesExistence(pwResponse))
			{
				logger.warning("-1", "Failed to retrieve definitions list. Error details: " + DialogsUtils.printXmlDoc(pwResponse, true),null);
				responseElm.addContent(new DialogsErr(11051, "could not get definitions list", "Error", null).getErrorElement());
				return new Document(responseElm);
			}

			DialogsHierarchy hierarchy = new DialogsHierarchy();
			// The user id was copied into queries by parseExecDialogsRequest.
			int userId = Integer.parseInt(queries.getChildText("login-user-id"));

			String technology = getTechnology(queries);
			hierarchyDoc = hierarchy.getHirarchyDoc(pwResponse, this, hasRules(),
													userId, new UiLanguage(queries), technology);

			responseElm.addContent(new DialogsErr().getNoError());
			// The hierarchy root is detached first because a JDOM element may have only one
			// parent.
			return new Document(responseElm.addContent(hierarchyDoc.getRootElement().detach()));

		}catch (NullPointerException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (RetrieverException e) {
			throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
		}catch (Exception e) {
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}
	}

	/**
	 * returns the technology to filter by.
	 * @param queries
	 * @return the name of the technology or null if no technology is set.
	 */
	private String getTechnology(Element queries)
	{
		// Returns the value of the first parameter named "technology" under
		// predefined-request/parameters; for a parameter with name "technology" and value "X" it
		// returns "X". It returns null when there is no parameters element or no parameter with
		// that name.
		XmlFlat xmlFlat = new XmlFlat(queries);
		Element parameters = xmlFlat.getElement("predefined-request/parameters");
		if (parameters == null)
		{
			return null;
		}
		for (Element parameter : XmlUtility.getChildren(parameters, "parameter"))
		{
			String name = parameter.getAttributeValue("name");
			if (name != null && name.equals("technology"))
			{
				String technology = parameter.getAttributeValue("value");
				return technology;
			}
		}
		return null;
	}

	/**
	 * delete a definition from the repository
	 * @param queries the consumer request
	 */
	public Document deleteDefinition(Element queries) throws PssInternalException
	{
		List parameters;
		Document pwResponse = null;

		// The permission check runs before anything is read or queued, so a denied user changes
		// nothing.
		verifyDeletePermissions(queries);

		try
		{
			Element predefQuery = queries.getChild("predefined-request");
			parameters = predefQuery.getChild("parameters").getChildren("parameter");
			params = DialogsUtils.initPropery(parameters);

			// A request without an "id" parameter makes parseInt receive null and throw
			// NumberFormatException, which the last catch reports as a general server error.
			int deletedDefId = Integer.parseInt(params.get("id"));

			// Runs before the batch is sent, so it does not wait for the outcome of the delete
			// queries.
			deleteTranslations(deletedDefId);

			// Every definition delete query and then the rules-by-definition delete query are
			// queued with the same properties and sent together.
			for (int i = 0; i < getDeleteDefPDQ().length; i++)
			{
				predefQueryName = getDeleteDefPDQ()[i];
				queriesBuilder.addPredefinedInfra(predefQueryName, predefQueryName, null,null, predefinedFileName, null, params, null);
			}

			m_queryRequired = true;

			predefQueryName = getdeleteRuleByDefIdPDQ();
			queriesBuilder.addPredefinedInfra(predefQueryName, predefQueryName, null,null, predefinedFileName, null, params, null);

			logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

			pwResponse = queriesBuilder.sendRequestToFocal();

			logger.log(Level.FINE, "The response from Performance Warehouse is:\n" + DialogsUtils.printXmlDoc(pwResponse, true));

			// Both error codes in the reply and a reply reporting that the action was not done
			// produce error 11053.
			if (DialogsUtils.checkErrorCodesExistence(pwResponse))
			{
				logger.warning("-1", "Failed to delete definition. Error details: " + DialogsUtils.printXmlDoc(pwResponse, true),null);
				responseElm.addContent(new DialogsErr(11053, "could not delete definition", "Error", null).getErrorElement());
			}
			else if (!DialogsUtils.checkIfActionDone(pwResponse))
			{
				responseElm.addContent(new DialogsErr(11053, "could not delete definition", "Error", null).getErrorElement());
			}
			else
				responseElm.addContent(new DialogsErr().getNoError());


			// inform all proxies
			SyncProxy.syncToAllProxies(false, true, true);
			// Proxies are synced and informed whichever branch above ran.
			for (DbProxy dbProxy: DbProxies.loadAll(true))
				informProxy(dbProxy.getId());

		}catch (NullPointerException e) {
   			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (RetrieverException e) {
			throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
		}catch (Exception e) {
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}

		return new Document(responseElm);
	}

	/**
	 * Verifies the permission to delete the definition that the request names: by default the check
	 * of a save; a dialog whose verifyPermissions reads the definition from the request checks the
	 * stored definition here instead.
	 */
	protected void verifyDeletePermissions(Element queries) throws PssInternalException
	{
		// With this default, a delete request must also carry definition/new/parameters, because
		// verifyPermissions reads them.
		verifyPermissions(queries);
	}

	protected void verifyPermissions(Element xml) throws PssInternalException
	{
		// Reads definition/new/parameters. If its id attribute names an existing SLA availability
		// record, it checks the ADMINISTRATE/EXECUTE permission on that record's INSTANCE
		// resource. Otherwise it checks the same permission on the TECHNOLOGY resource named by
		// the first parameter called "technology" or "source".
		final int userId = XmlUtility.getChildTextMandatoryAsInt(xml, "login-user-id");

		User user = User.loadById(userId);
		Element delement = xml.getChild("definition");

		Element parameters = delement.getChild("new").getChild("parameters");

		Permission permission = PermissionsFactory.produce(PermissionTypes.ADMINISTRATE.toString(), PermissionOperations.EXECUTE.toString());

		String slaInstance = parameters.getAttributeValue("id");

		DbInstanceSlaAvailability dbInstanceSlaAvailability;

		// A non-numeric id attribute makes parseInt throw here; when no record is found, the check
		// falls through to the technology path below.
		if (slaInstance != null && (dbInstanceSlaAvailability = DbInstanceSlaAvailability.loadById(Integer.parseInt(slaInstance), false)) != null)
		{
			String instanceId = String.valueOf(dbInstanceSlaAvailability.getInstance().getId());
			if (!user.checkPermission(ResourcesFactory.produce("INSTANCE", instanceId), true, permission))
			{
				throw new InfraException(17859, "No permissions");
			}
			// The instance check replaces the technology check; both are never applied to the same
			// request.
			return;

		}

		Element parameterXml;
		String technology = null;

		// Every child must carry a name attribute, because equals is called on it directly; when
		// no parameter matches, technology stays null.
		for (Object o : parameters.getChildren())
		{
			parameterXml = (Element) o;
			String name = parameterXml.getAttributeValue("name");
			if (name.equals("technology") || name.equals("source"))
			{
				technology = parameterXml.getAttributeValue("value");
				break;
			}
		}

		if (!user.checkPermission(ResourcesFactory.produce("TECHNOLOGY", technology), true, permission))
		{
			throw new InfraException(17859, "No permissions");
		}
	}



	/**
	 * Turns each parameters element under "new" into a Parameters object and adds its id attribute
	 * as an "id" parameter, so callers can identify each rule.
	 */
	private List<Parameters> getDefinitionRulesNewParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionRulesNewParameters.size() == 0)
		{
			List newRulesParameters = definition.getChild("new").getChildren("parameters");
			if (newRulesParameters.size() > 0)
			{
				for (Object ruleParameters : newRulesParameters)
				{
					Parameters parameters = ParametersXml.produce((Element) ruleParameters);
					m_definitionRulesNewParameters.add(parameters);
					parameters.setParameter("id", ((Element) ruleParameters).getAttributeValue("id"));
				}
			}
		}
		return m_definitionRulesNewParameters;
	}

	/**
	 * Same conversion for the "update" section; each element's id attribute becomes its "id"
	 * parameter.
	 */
	private List<Parameters> getDefinitionRulesUpdateParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionRulesUpdateParameters.size() == 0)
		{
			List updateRulesParameters = definition.getChild("update").getChildren("parameters");
			if (updateRulesParameters.size() > 0)
			{
				for (Object ruleParameters : updateRulesParameters)
				{
					Parameters parameters = ParametersXml.produce((Element) ruleParameters);
					m_definitionRulesUpdateParameters.add(parameters);
					parameters.setParameter("id", ((Element) ruleParameters).getAttributeValue("id"));
				}
			}
		}
		return m_definitionRulesUpdateParameters;
	}

	/**
	 * Same conversion for the "unchanged" section.
	 */
	private List<Parameters> getDefinitionRulesUnchangedParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionRulesUnchangedParameters.size() == 0)
		{
			List updateRulesParameters = definition.getChild("unchanged").getChildren("parameters");
			if (updateRulesParameters.size() > 0)
			{
				for (Object ruleParameters : updateRulesParameters)
				{
					Parameters parameters = ParametersXml.produce((Element) ruleParameters);
					m_definitionRulesUnchangedParameters.add(parameters);
					parameters.setParameter("id", ((Element) ruleParameters).getAttributeValue("id"));
				}
			}
		}
		return m_definitionRulesUnchangedParameters;
	}

	/**
	 * Returns a fresh list each call holding new, then update, then unchanged rules in that order,
	 * although each part is cached.
	 */
	protected List<Parameters> getDefinitionRulesParameters(Element definition) throws PssInternalException
	{
		List<Parameters> definitionRulesParameters = new LinkedList<Parameters>();
		definitionRulesParameters.addAll(getDefinitionRulesNewParameters(definition));
		definitionRulesParameters.addAll(getDefinitionRulesUpdateParameters(definition));
		definitionRulesParameters.addAll(getDefinitionRulesUnchangedParameters(definition));
		return definitionRulesParameters;
	}

	/**
	 * Reads only the first "parameters" child of "new"; a missing "new" element throws
	 * NullPointerException.
	 */
	private Parameters getDefinitionNewParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionNewParameters == null)
		{
			Element newParameters = definition.getChild("new").getChild("parameters");
			if (newParameters != null)
				m_definitionNewParameters = ParametersXml.produce(newParameters);
		}
		return m_definitionNewParameters;
	}

	/**
	 * Same for the first "parameters" child of "update".
	 */
	private Parameters getDefinitionUpdateParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionUpdateParameters == null)
		{
			Element updateParameters = definition.getChild("update").getChild("parameters");
			if (updateParameters != null)
				m_definitionUpdateParameters = ParametersXml.produce(updateParameters);
		}
		return m_definitionUpdateParameters;
	}

	/**
	 * Same for the first "parameters" child of "unchanged".
	 */
	private Parameters getDefinitionUnchangedParameters(Element definition) throws PssInternalException
	{
		// Use lazy method to maintain the parameters list and allow other methods to use it
		if (m_definitionUnchangedParameters == null)
		{
			Element unchangedParameters = definition.getChild("unchanged").getChild("parameters");
			if (unchangedParameters != null)
				m_definitionUnchangedParameters = ParametersXml.produce(unchangedParameters);
		}
		return m_definitionUnchangedParameters;
	}



	/*
	 * get the id of the updated definition
	 */
	protected String getDefinitionId(Element definition){
		// Takes the id attribute from the first parameters element under "update", or else under
		// "unchanged"; "new" is not consulted. It returns "-1" when neither section has
		// parameters, and null when the element found lacks an id attribute.
		String definitionId = "-1";

		Element parameters = definition.getChild("update").getChild("parameters");
		if (parameters == null){
			parameters =  definition.getChild("unchanged").getChild("parameters");
		}

		if (parameters != null)
			definitionId = parameters.getAttributeValue("id");
		return definitionId;
	}

	/*
	 * get the value of a parameter of the definition
	 */
	protected String getDefinitionParameter(Element definition, String parameterName) throws PssInternalException
	{
		// Looks in the first section that has parameters, in the order new, update, unchanged, and
		// returns that section's value for parameterName; it returns null when no section has
		// parameters.
		String definitionName = null;

		Parameters parameters = getDefinitionNewParameters(definition);
		if (parameters == null)
			parameters = getDefinitionUpdateParameters(definition);
		if (parameters == null)
			parameters = getDefinitionUnchangedParameters(definition);

		if (parameters != null)
			definitionName = parameters.getParameter(parameterName, true).getValue();

		return definitionName;
	}

	/*
	 * get the name of the definition
	 */
	protected String getDefinitionName(Element definition) throws PssInternalException
	{
		return getDefinitionParameter(definition, "name");
	}

	
	/*
	 * get the proxy alias of the definition
	 */
	protected String getDefinitionProxyAlias(Element definition) throws PssInternalException
	{
		return getDefinitionParameter(definition, "proxy_alias");
	}
	
	
	/**
	 * Receives the root of the definition difference. It is called after the definition queries
	 * are queued but before runQueries, so throwing here stops the save before anything is sent.
	 */
	protected abstract void validateDefinition(Element definition) throws PssInternalException;

	/**
	 * Receives the definition and rules difference roots; it also runs before runQueries, so it
	 * can stop the whole save.
	 */
	protected abstract void validateDefinitionRule(Element definitionNewAndUpdate, Element rule) throws PssInternalException;

	/**
	 * Passed into every InformerParameters that informProxy builds.
	 */
	protected abstract String getInformerMode() throws PssInternalException;

	/**
	 * Delete the translations for the corresponding definition
	 * @param defId the definition identifier
	 */
	protected abstract void deleteTranslations(int defId) throws PssInternalException;

	/**
	 *  update the repository according to the difference between the old and new document
	 * @param queries the consumer request xml
	 * @return the changes made to the repository
	 */
	public Document setDefinition(Element queries) throws PssInternalException
	{
		// InfraException is caught first so it passes through unchanged instead of being wrapped
		// again by the general catch; other failures are wrapped with a message matching their
		// kind.
		logger.log(Level.FINE, DialogsUtils.printXmlDoc(queries.getDocument(), false));

		try
		{
			return setDefinitionWrapped(queries);
		}catch (InfraException e) {
			throw e;
		}catch (NullPointerException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (RetrieverException e) {
			throw new InfraException(e, "An error occurred on the Performance Warehouse retrieval module:\n");
		}catch (Exception e) {
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}
	}


	/**
	 * @param queries
	 * @throws PssInternalException
	 */
	private Document setDefinitionWrapped(Element queries) throws PssInternalException
	{
		// Difference roots from calcDifference are read through their new, update, delete and
		// unchanged children, each holding parameters elements. Only the first non-empty
		// definition section in that order is handled, and an all-empty difference is rejected as
		// an unhandled condition.
		TrackChange tracker = new DialogTrackChange();

		verifyPermissions(queries);

		Element oldElmDef = queries.getChild("definition").getChild("old");
		Element newElmDef = queries.getChild("definition").getChild("new");
		String updateDate  = queries.getChild("meta-data").getChildText("last_updated");

		Document updateDoc = tracker.calcDifference(oldElmDef, newElmDef);

		logger.log(Level.FINE, DialogsUtils.printXmlDoc(updateDoc, true));

		//get parameters list from differenceList Element
		Element difListElm = updateDoc.getRootElement();
		int id = 0;

		//get the parameters list from new section
		if (difListElm.getChild("new").getChildren("parameters").size() > 0)
		{
			validateParameters(difListElm.getChild("new").getChildren("parameters"));
			// One id is taken before the loop, so every insert query for the new definition shares
			// it; with two insert names and a counter value of N, both queries carry id N and
			// m_defId becomes N.
			id = HsqldbSequence.getCounter();
			for (int i = 0; i<getInsertDefPDQ().length; i++)
			{
				m_defId = updateDef(difListElm.getChild("new").getChildren("parameters"), getInsertDefPDQ()[i], updateDate, "new", id);
			}
		}

		//get the parameters list from update section
		else if (difListElm.getChild("update").getChildren("parameters").size() > 0)
		{
			// For updates, updateDef reads each id from the element's id attribute and ignores the
			// id argument.
			validateParameters(difListElm.getChild("update").getChildren("parameters"));
			for (int i = 0; i<getUpdateDefPDQ().length; i++)
				m_defId = updateDef(difListElm.getChild("update").getChildren("parameters"), getUpdateDefPDQ()[i], updateDate, "update", id);
		}
		//get the parameters list from delete section
		else if (difListElm.getChild("delete").getChildren("parameters").size() > 0)
		{
			// The delete branch passes the action "update", so ids are read from the elements
			// rather than taken from the id argument.
			for (int i = 0; i<getDeleteDefPDQ().length; i++)
				m_defId = updateDef(difListElm.getChild("delete").getChildren("parameters"), getDeleteDefPDQ()[i], updateDate, "update", id);
		}
		else if (difListElm.getChild("unchanged").getChildren("parameters").size() > 0)
		{
			// For an unchanged definition no definition query is queued; only its id is kept, so
			// rules can still be attached to it.
			Element parameters = difListElm.getChild("unchanged").getChild("parameters");
			m_defId = XmlUtility.getAttributeMandatoryAsInt(parameters, "id");
		}
		else
		{
			throw new InfraException(null, "Unhandled condition");
		}
		// Validation runs after queuing but before sending, so a failure here leaves the queued
		// queries unsent.
		validateDefinition(updateDoc.getRootElement());
		
		logger.log(Level.FINE, new XmlPrinter(difListElm).toString());

    	//new element for rulesList
		Element rulesListElm = null;
		
		if (hasRules())
		{
		    // When rules are enabled, the request must carry rules/old and rules/new; otherwise a
		    // NullPointerException is reported by setDefinition as an XML validation error.
		    Element oldElmRule = queries.getChild("rules").getChild("old");
		    Element newElmRule = queries.getChild("rules").getChild("new");
		    Document rulesUpdateDoc = tracker.calcDifference(oldElmRule, newElmRule);
		    logger.log(Level.FINE, DialogsUtils.printXmlDoc(rulesUpdateDoc, true));
		    rulesListElm = rulesUpdateDoc.getRootElement();
		    // The three rule sections are queued independently with the same m_defId as def_id, so
		    // one save can add, update and delete rules at once.
		    if (rulesListElm.getChild("new").getChildren("parameters").size() > 0)
		        updateRule(rulesListElm.getChild("new").getChildren("parameters"), getInsertRulePDQ(), updateDate, "new", m_defId);
		    if (rulesListElm.getChild("update").getChildren("parameters").size() > 0)
		        updateRule(rulesListElm.getChild("update").getChildren("parameters"), getUpdateRulePDQ(), updateDate, "update", m_defId);
		    if (rulesListElm.getChild("delete").getChildren("parameters").size() > 0)
		        updateRule(rulesListElm.getChild("delete").getChildren("parameters"), getdeleteRuleByRuleIdPDQ(), updateDate, "delete", m_defId);
		    logger.log(Level.FINE, new XmlPrinter(difListElm).toString());
		    // The new rules are validated after updateRule has appended an id parameter to them;
		    // validateParameters ignores "id", so that addition does not affect the check.
		    validateParameters(rulesUpdateDoc.getRootElement().getChild("new").getChildren("parameters"));
		    validateDefinitionRule(updateDoc.getRootElement(), rulesUpdateDoc.getRootElement());
		}

		//execute the queued queries
		Document errorXml = runQueries();
		if (errorXml != null)
			return errorXml;

   		//create output xml document
		responseElm.addContent(prepareSetResponse(difListElm, rulesListElm));
		responseElm.addContent(new DialogsErr().getNoError());

		// Runs after the batch has been sent, so the definition saved in it can be loaded by id.
		updateTranslations(m_defId);

		// inform the affected proxies
		SyncProxy.syncToAllProxies(false, true, true);

		// Informs only the proxy named by the definition's proxy alias when one is found, and
		// otherwise every proxy.
		handleInformer(updateDoc.getRootElement());
		return new Document(responseElm);
	}


	/**
	 * @throws PssInternalException
	 */
	private Document runQueries() throws PssInternalException
	{
		// When nothing was queued, nothing is sent and null means success.
		if (!m_queryRequired)
		{
			return null;
		}

		Document pwResponse;
		pwResponse = queriesBuilder.sendRequestToFocal();

		logger.log(Level.FINE, "The response from Performance Warehouse is:\n" + DialogsUtils.printXmlDoc(pwResponse, true));


		// Error codes in the reply and a reply reporting that the action was not done both give
		// error 11054 and a finished response document.
		if (DialogsUtils.checkErrorCodesExistence(pwResponse))
		{
			logger.warning("-1", "Failed to set definition. Error details: " + DialogsUtils.printXmlDoc(pwResponse, true),null);
			responseElm.addContent(new DialogsErr(11054, "could not set the definition", "Error", null).getErrorElement());
			return new Document(responseElm);
		}
		else if (!DialogsUtils.checkIfActionDone(pwResponse))
		{
			responseElm.addContent(new DialogsErr(11054, "could not set the definition", "Error", null).getErrorElement());
			return new Document(responseElm);
		}
		return null;
	}


	/**
	 * @param definition
	 * @throws PssInternalException
	 */
	private void handleInformer(Element definition) throws PssInternalException
	{
		DbProxy proxy = null;

		// A null alias, or an alias with no matching proxy, leaves proxy null, which sends the
		// request to every proxy loaded by DbProxies.loadAll(true).
		String proxyAlias = getDefinitionProxyAlias(definition);
		if (proxyAlias != null)
		{
			proxy = DbProxy.loadByAlias(proxyAlias, false);
		}

		if (proxy != null)
		{
			int proxyId = proxy.getId();
			informProxy(proxyId);
		}
		else
		{
			for (DbProxy dbProxy: DbProxies.loadAll(true))
				informProxy(dbProxy.getId());
		}
	}


	/**
	 * @param proxyId
	 * @throws PssInternalException
	 */
	private void informProxy(int proxyId) throws PssInternalException
	{
		// Builds one request per proxy from the product code, the FOCAL installation code, the
		// proxy id and the subclass's informer mode, and sends it at once; informing N proxies
		// makes N sends.
		InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode(), null, Integer.valueOf(proxyId), getInformerMode());
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}


	/**
	 * @param defId
	 * @throws PssInternalException
	 */
	private void updateTranslations(int defId) throws PssInternalException
	{
		// Compares the exact runtime class with equals, not instanceof, so only
		// AvailabilitySlaDialog itself skips the translation update.
		if (this.getClass().equals(AvailabilitySlaDialog.class))
		{
			return;
		}
		// Loads the definition through the subclass hook, using the id stored by the save.
		DbDefinition definition = getSavedDefinition(defId);
		definition.updateTranslations(null);
	}


	/**
	 * @param defId
	 * @throws PssInternalException
	 */
	protected abstract DbDefinition getSavedDefinition(int defId) throws PssInternalException;


	/**
	 * @param name
	 * @throws PssInternalException
	 */
	protected abstract void deleteOldDefinition(String name) throws PssInternalException;

	/**
	 * Delete all the translations for a specific rule.
	 * @param ruleId
	 * @throws PssInternalException
	 */
	protected abstract void deleteRuleTranslation(int ruleId) throws PssInternalException;

	
	/**
	 * Validate the parameters
	 * @param parametersList
	 * @throws PssInternalException
	 */
	private void validateParameters(List<?> parametersList) throws PssInternalException
	{
		// Each list entry must be an Element, or the cast throws ClassCastException.
		for (Object parameters:parametersList)
		{
			Element parametersElement = (Element)parameters;
			validateParameters(parametersElement);
		}
	}
	
	/**
	 * Validate the parameters
	 * @param parametersElement
	 * @throws PssInternalException
	 */
	private void validateParameters(Element parametersElement) throws PssInternalException
	{
		// Only parameters named name, value1 or value2 are passed to DbField.isValidDbTextField
		// with DialogsConsts.getValidChars(); all others, including id parameters, are skipped.
		for (Object parameter: parametersElement.getChildren("parameter"))
		{
			String parameterName;
			String parameterValue;
			Element parameterElement = (Element)parameter;
			parameterName = parameterElement.getAttributeValue("name");
			if (parameterName == null || !(parameterName.equals("name") || parameterName.equals("value1") || parameterName.equals("value2")))
			{
				continue;
			}
			parameterValue = parameterElement.getAttributeValue("value");
			DbField.isValidDbTextField(parameterValue, true, DialogsConsts.getValidChars());
		}
	}
	
	/**
	 *  update definition in the repository
	 * @param parametersList
	 * @param queryName
	 * @param updateDate
	 * @param action
	 * @param id
	 */
	private int updateDef(List<?> parametersList, String queryName, String updateDate, String action, int id) throws PssInternalException
	{
		// For each parameters element, picks the id: the given id for "new", otherwise the
		// element's integer id attribute. It queues queryName with properties built from a quoted
		// clone of the element, then appends an id parameter to the list taken from the original
		// element. It returns the id of the last element, or 0 for an empty list. A missing id
		// attribute throws NullPointerException and a non-integer one throws
		// DataConversionException, each reported as an XML validation error.
		ListIterator<?> paramIterator =  parametersList.listIterator();
		List<Element> paramList = null;
		int definitionId = 0;

		try
		{
			while (paramIterator.hasNext())
			{
				Element parametersElm = (Element)paramIterator.next();
				if (action.compareTo("new") == 0){
					definitionId = id;
				}

				else
					definitionId = parametersElm.getAttribute("id").getIntValue();

				// copy element and quote the values of the clone
				Element clonedElm = (Element)parametersElm.clone();

				// Values are quoted only on the clone, so the query gets the escaped text while
				// the original element keeps the raw values for the response.
				paramList = XmlUtility.getList(clonedElm.getChildren("parameter"));

				for (int i=0; i<paramList.size(); i++)
				{
					Element paramTmpElm = paramList.get(i);
					paramTmpElm.setAttribute("value", DialogsUtils.multipleQuot(paramTmpElm.getAttributeValue("value")));
				}

				// The id is added as a query property because the request's parameter elements
				// carry it as an attribute, not as a parameter; for id 42 the query receives
				// id=42.
				Element param = new Element("parameter").setAttribute("name", "id");
				param.setAttribute("value", String.valueOf(definitionId));
				paramList.add(param);

				// get properties from parameters list
				params = DialogsUtils.initPropery(paramList);

				m_queryRequired = true;
				queriesBuilder.addPredefinedInfra(queryName, queryName, null, null, predefinedFileName, null, params, null);

				logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

				// add element id to parameters list for response
				paramList = XmlUtility.getList(parametersElm.getChildren("parameter"));

				param = new Element("parameter").setAttribute("name", "id");
				param.setAttribute("value", String.valueOf(definitionId));
				paramList.add(param);
			}

			return definitionId;

		}catch (NullPointerException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (DataConversionException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (Exception e) {
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}

	}

	/**
	 * add/update/delete rule in the repository
	 * @param parametersList
	 * @param queryName
	 * @param updateDate
	 * @param action
	 * @param defId
	 */
	private void updateRule(List<?> parametersList, String queryName, String updateDate, String action, int defId) throws PssInternalException
	{
		// Works like updateDef, with three differences. Each new rule gets its own counter id. A
		// deleted rule has its translations removed before its query is queued. Every query also
		// receives the owning definition id as def_id.
		ListIterator<?> paramIterator =  parametersList.listIterator();
		List<Element> paramList = null;

		try
		{
			while (paramIterator.hasNext())
			{
				Element parametersElm = (Element)paramIterator.next();

				int id;
				if (action.compareTo("new") == 0)
					id = HsqldbSequence.getCounter();

				else
					id = parametersElm.getAttribute("id").getIntValue();

				if (action.equals("delete"))
					deleteRuleTranslation(id);

				// copy element and make wildcard changes to the clone
				Element clonedElm = (Element)parametersElm.clone();

				paramList = XmlUtility.getList(clonedElm.getChildren("parameter"));

				for (int i=0; i<paramList.size(); i++)
				{
					Element paramTmpElm = paramList.get(i);
					String tmpStr = paramTmpElm.getAttributeValue("value");
					// Replaces '*' with '%' before quoting, so a value of "db*" is sent as "db%".
					// A parameter without a value attribute throws NullPointerException here.
					tmpStr = tmpStr.replace('*', '%');
					paramTmpElm.setAttribute("value", DialogsUtils.multipleQuot(tmpStr));
				}

				Element param = new Element("parameter").setAttribute("name", "id");
				param.setAttribute("value", String.valueOf(id));
				paramList.add(param);

				// Links the rule to its definition; createDefRuleElement leaves def_id out of the
				// response.
				param = new Element("parameter").setAttribute("name", "def_id");
				param.setAttribute("value", String.valueOf(defId));
				paramList.add(param);


				// get properties from parameters list
				params = DialogsUtils.initPropery(paramList);

				m_queryRequired = true;
				queriesBuilder.addPredefinedInfra(queryName, queryName, null, null, predefinedFileName, null,params, null);

				logger.log(Level.FINE, "The QueryBuilder content before sending to the database:\n" + DialogsUtils.printXmlDoc(queriesBuilder.toDocument(), true));

				// add element id to parameters list for response
				paramList = XmlUtility.getList(parametersElm.getChildren("parameter"));

				param = new Element("parameter").setAttribute("name", "id");
				param.setAttribute("value", String.valueOf(id));
				paramList.add(param);
			}

		}catch (NullPointerException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (DataConversionException e) {
			throw new InfraException(e, "An error occurred while reading the XML request. Check the XML validation.");
		}catch (Exception e) {
			throw new InfraException(e, "An error occurred in the server. Look at the exceptions below.");
		}
	}

	/**
	 * returns a list of parameters that include the changes made to the repository
	 * @param difListElm the changes made to the definition
	 * @param rulesListElm the changes made to the definition rules
	 * @return the new definition xml
	 */
	private Element prepareSetResponse(Element difListElm, Element rulesListElm)
	{
		// Builds the definition's attributes from the first parameters element among new, update
		// and unchanged. When rules are enabled, it adds each rule as a <rule> element, sorted
		// with DialogsValuesComperator. Delete sections are not part of the response.
		Element defenition = new Element("definition");
		ArrayList<Element> parametersList = prepareOneList(difListElm);
		if (hasRules())
		{
    		createDefRuleElement(parametersList.get(0), defenition);
    
    		parametersList = prepareOneList(rulesListElm);
    
    		ListIterator<Element> parametersIterator = parametersList.listIterator();
    		Element rules = new Element("rules");
    		List<Element> ruleSortList = new ArrayList<Element>();
    
    		while (parametersIterator.hasNext())
    		{
    			Element rule = new Element("rule");
    			createDefRuleElement(parametersIterator.next(), rule);
    			ruleSortList.add(rule);
    		}
    		DialogsValuesComperator comparator = new DialogsValuesComperator();
    		Collections.sort(ruleSortList, comparator);
    		// setContent replaces any content of "rules" with the sorted list.
    		rules = rules.setContent(ruleSortList);		
    		defenition.addContent(rules);
		}
    	return defenition;
	}

	/**
	 * prepare one rules arrray list from all different lists (new, update, unchanged)
	 * @param element
	 */
	private ArrayList<Element> prepareOneList(Element element)
	{
		// Collects in the order new, update, unchanged; that order decides which element get(0)
		// picks in prepareSetResponse.
		ArrayList<Element> parametersList = new ArrayList<Element>();
		// add elemets that are under new definition
		addElemetsToList(parametersList, element, "new");
		// add elemets that are under update definition
		addElemetsToList(parametersList, element, "update");
		// add elemets that are under unchanged definition
		addElemetsToList(parametersList, element, "unchanged");

		return parametersList;
	}

	/**
	 * @param parametersList
	 * @param element
	 * @param dialogType
	 */
	private void addElemetsToList(ArrayList<Element> parametersList, Element element, String dialogType)
	{
		for (Object child: element.getChild(dialogType).getChildren("parameters"))
		{
			Element parameter = (Element)child;
			parametersList.add(parameter);
		}
		// After this the section no longer holds any parameters children, so later readers of the
		// same difference element find that section empty.
		element.getChild(dialogType).removeChildren("parameters");
	}

	/**
	 * @param parameters
	 * @param retElm
	 */
	private void createDefRuleElement(Element parameters, Element retElm)
	{
		// Copies each parameter's name and value onto retElm as an attribute, leaving out def_id.
		// When no id parameter is present, it copies the id attribute of the parameters element
		// instead. For example, a parameters element with id="7" and one parameter name="a"
		// value="b" gives a="b" and id="7".
		ListIterator<?> attrIterator = parameters.getChildren("parameter").listIterator();
		boolean hasID = false;
    
		while (attrIterator.hasNext())
		{
			Element parameterElm = (Element)attrIterator.next();
			String attName = parameterElm.getAttributeValue("name");
			if (attName.compareTo("id") == 0)
				hasID = true;
			if (attName.compareTo("def_id") != 0)
				retElm.setAttribute(attName, parameterElm.getAttributeValue("value"));
		}
		if (hasID == false)
			retElm.setAttribute("id", parameters.getAttributeValue("id"));
	}

	/**
	 * adds a modification flag to the regexp parameter during rule update/add
	 * @param queries the elment containing the addition/updatinag rules
	 * @throws PssInternalException
	 */
	protected void handleRulesRegExp(Element queries) throws PssInternalException
	{
		// Applies DialogsUtils.addRegExpModParameter to every child of rules/old and rules/new. A
		// missing element is reported as an XML validation error whose exception carries no cause.
		try
		{
			ListIterator<?> oldParamIterator = queries.getChild("rules").getChild("old").getChildren().listIterator();
			ListIterator<?> newParamIterator =  queries.getChild("rules").getChild("new").getChildren().listIterator();

			while (oldParamIterator.hasNext())
			{
				DialogsUtils.addRegExpModParameter((Element)oldParamIterator.next());
			}

			while (newParamIterator.hasNext())
			{
				DialogsUtils.addRegExpModParameter((Element)newParamIterator.next());
			}
		}catch (NullPointerException e) {
			throw new InfraException(null, "An error occurred while reading the XML request. Check the XML validation.");
		}
	}
}
