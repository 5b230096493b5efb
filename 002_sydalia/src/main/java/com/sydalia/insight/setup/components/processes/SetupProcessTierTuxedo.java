/*
 * Configures the Tuxedo application tier on top of a local-tier setup process, with the technology
 * fixed to RegisteredProductInsight.TECHNOLOGY_TUXEDO. getCollectionEntries adds the Tuxedo
 * questions and checks after the inherited entries, and getComponents registers a single mandatory
 * Tuxedo collector. loadSelfParameters runs the inherited load before the Tuxedo installer's
 * registryLoad. getTuxedoScriptInput turns the collected version, directory and config-file
 * parameters into script lines under a registry path built from the instance's database server and
 * instance name.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntrySetDynamicPort;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoConfigFile;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoDirectory;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoGetServers;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoInstanceSyntax;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoServer;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVerifyInstance;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVersion;
import com.sydalia.insight.setup.components.entries.apptier.tuxedo.EntryTuxedoVersionSyntax;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceTuxedo;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierTuxedo extends SetupProcessTierLocal {

  /**
   * Keys of the Tuxedo parameters; getTuxedoScriptInput reads the version, directory and
   * config-file values through these constants.
   */
  public static final String PARAMETER_TUXEDO_DIRECTORY = "tuxedo-directory";

  public static final String PARAMETER_TUXEDO_VERSION = "tuxedo-version";

  public static final String PARAMETER_TUXEDO_CONFIG_FILE = "tuxedo-config-file";

  public static final String PARAMETER_TUXEDO_DOMAIN = "tuxedo-domain";

  public static final String PARAMETER_TUXEDO_USER_ID = "tuxedo-user-id";

  public SetupProcessTierTuxedo() {
    super();
  }

  /**
   * Always returns the Tuxedo technology, which the Focal-installed and framework entries below
   * also name directly.
   */
  public TechnologyCode getInstanceTechnology() {
    return RegisteredProductInsight.TECHNOLOGY_TUXEDO;
  }

  /**
   * Returns null rather than a SetupProcesses collection, so this process supplies no required
   * processes.
   */
  protected SetupProcesses getRequiredProcesses() throws PssInternalException {
    return null;
  }

  /**
   * Builds script input with auto input off. It adds lines in a fixed order: the database server's
   * installation folder, the registry prefix, then three "key value" lines under that prefix for
   * version, directory and config file. Example: for database server "db1" and instance "inst1",
   * the prefix is /registry/instances/tuxedo/db1/inst1 and the first value line is
   * "/registry/instances/tuxedo/db1/inst1/tux_version " followed by the tuxedo-version parameter
   * value.
   */
  public ScriptInput getTuxedoScriptInput() throws PssInternalException {
    DbServer dbServer = getInstanceDbServer();
    // Registry prefix is derived from the database server name and the instance name, so both must
    // be available before this method is called.
    String prefix = "/registry/instances/tuxedo/" + dbServer.getName() + "/" + getInstanceName();
    ScriptInput input = new ScriptInput();
    input.setAutoInput(false);
    input.addLineWithoutValue(dbServer.getInstallationFolder());
    input.addLineWithoutValue(prefix);
    input.addLineWithoutValue(prefix + "/tux_version " + getParameters().getParameterValue(PARAMETER_TUXEDO_VERSION,
                                                                                           true));
    input.addLineWithoutValue(prefix + "/tux_dir " + getParameters().getParameterValue(PARAMETER_TUXEDO_DIRECTORY,
                                                                                       true));
    input.addLineWithoutValue(prefix + "/tux_config " +
                              getParameters().getParameterValue(PARAMETER_TUXEDO_CONFIG_FILE, true));
    return input;
  }

  /**
   * Appends Tuxedo entries after the inherited ones: version and instance syntax checks, server
   * discovery, version and server, dynamic port, instance verification, instance name with its
   * validation, directory and config file. The shared tier-name, Focal and framework entries
   * follow.
   */
  public CollectionEntries getCollectionEntries() throws PssInternalException {
    CollectionEntries entries = super.getCollectionEntries();

    entries.addEntry(new EntryTuxedoVersionSyntax(this));
    entries.addEntry(new EntryTuxedoInstanceSyntax(this));
    entries.addEntry(new EntryTuxedoGetServers(this));
    entries.addEntry(new EntryTuxedoVersion(this));
    entries.addEntry(new EntryTuxedoServer(this));
    entries.addEntry(new EntrySetDynamicPort(this));
    entries.addEntry(new EntryTuxedoVerifyInstance(this));
    entries.addEntry(new EntryTuxedoInstanceName(this));
    entries.addEntry(new EntryTuxedoInstanceNameValidate(this));
    entries.addEntry(new EntryTuxedoDirectory(this));
    entries.addEntry(new EntryTuxedoConfigFile(this));

    entries.addEntry(new EntryTierName(this));

    entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));

    entries.addEntry(new EntryVerifyFocalInstalled(this,
                                                   RegisteredProductInsight.TYPE_FOCAL,
                                                   RegisteredProductInsight.TECHNOLOGY_TUXEDO));

    entries.addEntry(new EntryAppTierRequiresFramework(this,
                                                       RegisteredProductInsight.TECHNOLOGY_TUXEDO));

    return entries;
  }

  /**
   * The inherited parameters load first; only afterwards does InstallerInstanceTuxedo load its
   * registry values for this process.
   */
  protected void loadSelfParameters(LoadPasswords loadPasswords,
                                    boolean blockByServerVersion) throws PssInternalException {
    super.loadSelfParameters(loadPasswords, blockByServerVersion);
    InstallerInstanceTuxedo installer = new InstallerInstanceTuxedo(this);
    installer.registryLoad();
  }

  /**
   * Registers one mandatory collector of TYPE_TUXEDO and no other component.
   */
  protected ComponentsInstallations getComponents() throws PssInternalException {
    ComponentsInstallations installations = new ComponentsInstallations();
    FactoryComponentInstallation factory = new FactoryComponentInstallation();
    ComponentInstallation insightTuxedo = factory.produceMandatoryCollector(this,
                                                                            RegisteredProductInsight.TYPE_TUXEDO);
    installations.addComponentInstallation(insightTuxedo);

    return installations;
  }

}
