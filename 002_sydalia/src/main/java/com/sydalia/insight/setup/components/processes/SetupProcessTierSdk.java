/*
 * Sets up an application-tier process for an SDK-based technology whose collector runs on a remote
 * tier. The technology comes from the constructor or, later, from setTechnologyByProcessName. Most
 * methods read it through m_technology, so it has to be set before getComponents,
 * getCollectionEntries, loadSelfParameters or getCollectorType run. From the technology,
 * RegisteredProductInsight gives the SDK installation type, which is used both for the single
 * mandatory collector and for several collection entries. loadSelfParameters first copies the
 * collector server into the instance server for ARM technologies, then runs the inherited load,
 * then calls the SDK installer's registryLoad.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkArmLibraryPath;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkArmLibraryVersion;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkArmLibraryVersionSyntax;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceServer;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceServerArm;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceServerSupportMatrix;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkInstanceServerVerify;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkServer;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkServerSupportMatrix;
import com.sydalia.insight.setup.components.entries.apptier.sdk.EntrySdkVerifyArmInstance;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceSdk;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierSdk extends SetupProcessTierRemote {

  public static final String PARAMETER_SDK_COLLECTION_LIBRARY = "sdk-library-path";

  public static final String PARAMETER_SDK_ARM_VERSION = "sdk-library-version";

  /**
   * Technology this process configures. It is null after the no-argument constructor until
   * setTechnologyByProcessName supplies it. getComponents, getCollectionEntries,
   * loadSelfParameters and getCollectorType all depend on it.
   */
  private TechnologyCode m_technology;

  public SetupProcessTierSdk(TechnologyCode sdk) {
    m_technology = sdk;
  }

  /**
   * Leaves m_technology null, so setTechnologyByProcessName has to run before any
   * technology-dependent method.
   */
  public SetupProcessTierSdk() {
    super();
  }

  /**
   * Derives the technology by dropping the fixed eight-character "apptier-" prefix, so
   * "apptier-abc" becomes code "abc", which RegisteredProducts turns into a TechnologyCode. The
   * prefix is not checked: a shorter name makes substring throw StringIndexOutOfBoundsException,
   * and any other name still loses its first eight characters.
   */
  public void setTechnologyByProcessName(String processName) throws PssInternalException {
    String technologyCode = processName.substring("apptier-".length());
    m_technology = RegisteredProducts.getInstance().produceTechnology(technologyCode);
  }

  public TechnologyCode getInstanceTechnology() {
    return m_technology;
  }

  /**
   * Returns a collection holding exactly one mandatory collector, whose installation type is
   * looked up from the current technology.
   */
  protected ComponentsInstallations getComponents() throws PssInternalException {
    ComponentsInstallations installations = new ComponentsInstallations();
    FactoryComponentInstallation factory = new FactoryComponentInstallation();
    ComponentInstallationTypeInsightSdk sdkType = RegisteredProductInsight.getSdkComponentInstallationType(m_technology);
    ComponentInstallation installation = factory.produceMandatoryCollector(this, sdkType);
    installations.addComponentInstallation(installation);
    return installations;
  }

  /**
   * Appends SDK entries after the inherited ones: server and instance-server checks with their
   * support matrices, then ARM version, instance server, library path and instance verification,
   * then instance name, tier name, Focal checks and the framework requirement.
   */
  public CollectionEntries getCollectionEntries() throws PssInternalException {
    CollectionEntries entries = super.getCollectionEntries();

    entries.addEntry(new EntrySdkServer(this,
                                        RegisteredProductInsight.getSdkComponentInstallationType(m_technology)));
    entries.addEntry(new EntrySdkServerSupportMatrix(this,
                                                     RegisteredProductInsight.getSdkComponentInstallationType(m_technology)));
    entries.addEntry(new EntrySdkInstanceServer(this,
                                                RegisteredProductInsight.getSdkComponentInstallationType(m_technology)));
    entries.addEntry(new EntrySdkInstanceServerVerify(this));
    entries.addEntry(new EntrySdkInstanceServerSupportMatrix(this,
                                                             RegisteredProductInsight.getSdkComponentInstallationType(m_technology)));

    // The ARM entries receive the technology code itself rather than the installation type the
    // server entries above receive.
    entries.addEntry(new EntrySdkArmLibraryVersion(this, m_technology));
    entries.addEntry(new EntrySdkArmLibraryVersionSyntax(this, m_technology));

    entries.addEntry(new EntrySdkInstanceServerArm(this, m_technology));
    entries.addEntry(new EntrySdkArmLibraryPath(this, m_technology));

    entries.addEntry(new EntrySdkVerifyArmInstance(this, m_technology));

    entries.addEntry(new EntrySdkInstanceName(this));
    entries.addEntry(new EntrySdkInstanceNameValidate(this));

    entries.addEntry(new EntryTierName(this));

    // The Focal checks use the fixed Focal type, and the installed check is scoped to this
    // process's technology.
    entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));
    entries.addEntry(new EntryVerifyFocalInstalled(this,
                                                   RegisteredProductInsight.TYPE_FOCAL,
                                                   m_technology));

    entries.addEntry(new EntryAppTierRequiresFramework(this, m_technology));

    return entries;
  }

  protected void loadSelfParameters(LoadPasswords loadPasswords,
                                    boolean blockByServerVersion) throws PssInternalException {
    // The cast assumes the technology is a TechnologyCodeSdk; any other TechnologyCode throws
    // ClassCastException here, and a null technology fails at the isArmTechnology call.
    TechnologyCodeSdk codeSdk = (TechnologyCodeSdk) m_technology;
    // ARM technologies monitor the instance on the collector server itself
    if (codeSdk.isArmTechnology()) {
      String server = getParameters().getParameterValue("collector-server-machine-name",
                                                        false);
      // The copy happens only when the collector server parameter has a value; otherwise
      // instance-server-machine-name keeps whatever it held.
      if (server != null) {
        getParameters().setParameter("instance-server-machine-name",
                                     server);
      }
    }

    // The copy above runs first, so the instance server value is already in place when the
    // inherited loading runs.
    super.loadSelfParameters(loadPasswords, blockByServerVersion);
    // After the common parameters are loaded, registryLoad runs on an SDK installer built for this
    // process and its technology.
    InstallerInstanceSdk installer = new InstallerInstanceSdk(this, codeSdk);
    installer.registryLoad();
  }

  /**
   * Returns null rather than a SetupProcesses collection, so this process supplies no required
   * processes.
   */
  protected SetupProcesses getRequiredProcesses() throws PssInternalException {
    return null;
  }

  /**
   * Resolves the same installation type that getComponents uses for its collector, looked up again
   * on every call.
   */
  public ComponentInstallationType getCollectorType() throws PssInternalException {
    return RegisteredProductInsight.getSdkComponentInstallationType(m_technology);
  }

}
