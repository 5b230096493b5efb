package com.sydalia.pw.setup.components.utils;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Runs the schema script of a product on the PW focal server: it installs the product's tables in
 * the warehouse when the component is installed and drops them when it is uninstalled. The schema
 * code names the product's table definitions; it is the product code unless set otherwise. Nothing
 * runs when the schema is installed manually.
 */
public class SchemaInstallScript
{
	/**
	 * Service ids of the scripts that ScriptInstallation runs on the PW focal database server.
	 */
	public static final String SERVICE_INSTALL = "pw-install-schema";
	public static final String SERVICE_UNINSTALL = "pw-uninstall-schema";
	public static final String SERVICE_UPGRADE = "pw-upgrade-schema";
	public static final String SERVICE_MOVE_DDML_FILES = "pw-transfer-ddml-tmp-files";

	private SetupProcess m_process;
	private ComponentInstallation m_component;
	private String m_schemaCode;

	public SchemaInstallScript(SetupProcess process, ProductCode productCode, ComponentInstallation component) throws PssInternalException
	{
		m_process = process;
		m_component = component;
		m_schemaCode = productCode.toString();
	}

	protected void setSchemaCode(String schemaCode)
	{
		m_schemaCode = schemaCode;
	}

	/**
	 * @return the service of the component's mode, or null when nothing runs
	 */
	private String getServiceId() throws PssInternalException
	{
		// Checked before the mode, so a manual schema runs nothing even on install or uninstall.
		if (isManualSchemaMode(m_process, m_process.getProxy()))
			return null;
		SetupMode mode = m_component.getMode();
		if (mode instanceof SetupModeInstall)
			return SERVICE_INSTALL;
		if (mode instanceof SetupModeUninstall)
			return SERVICE_UNINSTALL;
		// Any other mode runs nothing here; schema upgrades go through runSchemaScriptUpgrade.
		return null;
	}

	public void doWork() throws PssInternalException
	{
		String serviceId = getServiceId();
		if (serviceId == null)
			return;
		// Built with mandatory true, so a missing server, port or user throws before any script
		// runs.
		ScriptInput input = getScriptInput(m_process, new DbmsParameters(m_process, true), m_schemaCode, null, null);
		invoke(m_process, serviceId, input, true);
	}

	public int getTimeEstimation() throws PssInternalException
	{
		// Kept in step with doWork: 0 exactly when doWork returns without running anything.
		return getServiceId() == null ? 0 : 10;
	}

	private static void invoke(SetupProcess process, String serviceId, ScriptInput input, boolean oldFormat) throws PssInternalException
	{
		// The script always runs on the database server of the PW focal installed under the
		// process's proxy.
		DbServer pwServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(process.getProxy());
		ScriptInstallation script = new ScriptInstallation(process, serviceId, input, pwServer);
		script.setOldStdoutFormat(oldFormat, false);
		script.invoke();
	}

	/**
	 * The input of a schema script: the product, the PW database with its DBA user and storage,
	 * and the DDML folders.
	 */
	public static ScriptInput getScriptInput(SetupProcess process, DbmsParameters parameters, String schemaCode,
			String oldDdmlsFolder, String newDdmlsFolder) throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine(BaseSchemaInstaller.DDML_NAME, schemaCode);
		// Always adds the DBA user and the storage values, when they are present.
		parameters.addParametersForScript(input, true, true);
		updateScriptInput(input, oldDdmlsFolder, newDdmlsFolder);
		return input;
	}

	/**
	 * Adds the DDML folders of an upgrade, the old and the new; a null folder is left out.
	 */
	public static void updateScriptInput(ScriptInput input, String oldDdmlsFolder, String newDdmlsFolder)
	{
		if (oldDdmlsFolder != null)
			input.addLine(BaseSchemaInstaller.OLD_DDML_PATH, oldDdmlsFolder);
		if (newDdmlsFolder != null)
			input.addLine(BaseSchemaInstaller.NEW_DDML_PATH, newDdmlsFolder);
	}

	/**
	 * Upgrades the schema of a product from the DDML folder of the last update to the new one.
	 * @param forcedScriptFolder the DDML folder of the product, such as "ortun", that names the
	 *        product instead of the schema code; null for the schema code
	 */
	public static void runSchemaScriptUpgrade(DbProxy proxy, String schemaCode, String oldDdmlsFolder, String newDdmlsFolder,
			String forcedScriptFolder, boolean oldFormat) throws PssInternalException
	{
		SetupProcessDummy process = new SetupProcessDummy(null);
		// The dummy process carries the proxy id, since invoke reaches the proxy through
		// process.getProxy().
		process.getParameters().setParameter("detected-proxy-id", proxy.getId());
		// A forced folder is upper-cased and replaces the schema code as the DDML name.
		String product = forcedScriptFolder == null ? schemaCode : EnhancedString.upper(forcedScriptFolder);
		// Values come from the registry, so they are all mandatory.
		ScriptInput input = getScriptInput(process, new DbmsParameters(proxy), product, oldDdmlsFolder, newDdmlsFolder);
		invoke(process, SERVICE_UPGRADE, input, oldFormat);
	}

	/**
	 * Moves the table definitions of the schema type from the tmp folder of the PW server into its
	 * DDML folder.
	 */
	public static void moveDdmlFiles(DbmsParameters parameters, String schemaType, SetupProcess process) throws PssInternalException
	{
		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		input.addLine("dbms", parameters.getDbmsType());
		input.addLine("productCode", schemaType);
		invoke(process, SERVICE_MOVE_DDML_FILES, input, false);
	}

	/**
	 * Whether the PW schema is installed by hand: the process says so, or else the registry.
	 */
	public static boolean isManualSchemaMode(SetupProcess process, DbProxy proxy) throws PssInternalException
	{
		// A value in the process, even "false", overrides the registry. Anything other than
		// "true", in any case, counts as false.
		String value = process.getParameters().getParameterValue("manual-schema", false);
		if (value != null)
			return Boolean.parseBoolean(value);
		return isManualSchemaEnabledInRegistry(proxy);
	}

	public static boolean isManualSchemaEnabledInRegistry(DbProxy proxy) throws PssInternalException
	{
		RegistryParameter parameter = new RegistryParameter("manual-schema", DbmsParameters.REGISTRY_PATH + "manual-schema");
		// A missing entry gives null, which Boolean.parseBoolean reads as false.
		return Boolean.parseBoolean(parameter.getFromRegistryIgnoreNotFound(proxy));
	}
}
