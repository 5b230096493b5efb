/*
 * Configures a VMware vCenter monitoring tier on a remote setup process, with the technology fixed
 * to RegisteredProductInsight.TECHNOLOGY_VC. getComponents pairs a mandatory vCenter collector
 * with a VM component on the same server. The VM component follows the process mode, except during
 * uninstall, when getVmMode decides based on how many instances the vCenter installation still
 * has. getCollectionEntries appends server discovery, then tier, Focal and framework checks tied
 * to the OS technology, then the vCenter connection settings. loadSelfParameters defaults the
 * instance name to the instance server before the inherited load and then has TYPE_VMWARE load its
 * registry values. getRegistryInstance builds the per-instance registry path from the collector
 * and instance server names.
 */
package com.sydalia.insight.setup.components.processes;

import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryAppTierRequiresFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryRemoteServerNameValidate;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalInstalled;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryVerifyFocalUp;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareEncryptedPassword;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareExcludeServers;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareGetServers;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareGetServersInstance;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareInstanceName;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareInstanceNameValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwarePort;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseClientCertification;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseClientCertificationValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseSSL;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUseSSLValidate;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareUser;
import com.sydalia.insight.setup.components.entries.apptier.vc.EntryVmwareVerifyInstance;
import com.sydalia.shared.util.exception.PssInternalException;

public class SetupProcessTierVmware extends SetupProcessTierRemote {

  /**
   * Parameter keys for the vCenter connection settings: port, user, clear and encrypted password,
   * excluded servers, SSL use, client certificate use and server type.
   */
  public static final String PARAMETER_VMWARE_CENTER_PORT = "vmware-center-port";

  public static final String PARAMETER_VMWARE_CENTER_USER = "vmware-center-user";

  public static final String PARAMETER_VMWARE_CENTER_CLEAR_PASSWORD = "vmware-center-clear-password";

  public static final String PARAMETER_VMWARE_CENTER_ENCRYPTED_PASSWORD = "vmware-center-encrypted-password";

  public static final String PARAMETER_VMWARE_CENTER_EXCLUDE_SERVERS = "vmware-center-exclude-servers";

  public static final String PARAMETER_VMWARE_CENTER_USE_SSL_CONFIGURATION = "vmware-center-use-ssl-configuration";

  public static final String PARAMETER_VMWARE_CENTER_SSL_USE_CLIENT_CERTIFICATION = "vmware-center-ssl-use-certificate";

  public static final String PARAMETER_SERVER_TYPE_VENDOR_VMWARE = "vmware-center-server-type";

  public SetupProcessTierVmware() {
    super();
  }

  public TechnologyCode getInstanceTechnology() {
    return RegisteredProductInsight.TECHNOLOGY_VC;
  }

  /**
   * Returns two components in order: the vCenter collector first, then the VM component that
   * depends on it.
   */
  protected ComponentsInstallations getComponents() throws PssInternalException {
    ComponentsInstallations installations = new ComponentsInstallations();

    FactoryComponentInstallation factory =
      new FactoryComponentInstallation();

    ComponentInstallation installationVc =
      factory.produceMandatoryCollector(this,
                                        RegisteredProductInsight.TYPE_VMWARE);
    installations.addComponentInstallation(installationVc);

    // The VM component is built directly rather than through the factory, on the server already
    // chosen for the vCenter collector, so both components go to the same machine.
    ComponentInstallation installationVm =
      new ComponentInstallation(RegisteredProductInsight.TYPE_VM,
                                installationVc.getServer());
    installationVm.setMode(getVmMode(installationVc));
    installations.addComponentInstallation(installationVm);

    return installations;
  }

  /**
   * Any mode other than uninstall passes through unchanged; only uninstall needs the instance
   * count of the vCenter database installation.
   */
  private SetupMode getVmMode(ComponentInstallation installationVc) throws PssInternalException {
    if (!getMode().equals(FactorySetupMode.UNINSTALL)) {
      return getMode();
    }

    // uninstall the VM component only when this is the last instance
    if (installationVc.getDbInstallation(true, true).getInstallationInstances(true).size() <=
        1) {
      // A count of 1, or 0, means no other instance remains, so the VM component is removed along
      // with this instance.
      return FactorySetupMode.UNINSTALL;
    }

    // With two or more instances, for example 3, the VM component is kept and switched to EDIT
    // instead of being removed.
    return FactorySetupMode.EDIT;
  }

  /**
   * Returns null rather than a SetupProcesses collection, so this process supplies no required
   * processes.
   */
  protected SetupProcesses getRequiredProcesses() throws PssInternalException {
    return null;
  }

  /**
   * Appends entries after the inherited ones: server discovery first, then tier name, Focal and
   * framework checks. Next come instance name, encrypted password, port, user, remote server
   * validation and excluded servers. The SSL and client-certificate toggles each come with their
   * validation, and instance verification is last.
   */
  public CollectionEntries getCollectionEntries() throws PssInternalException {
    CollectionEntries entries = super.getCollectionEntries();
    entries.addEntry(new EntryVmwareGetServers(this));
    entries.addEntry(new EntryVmwareGetServersInstance(this));

    entries.addEntry(new EntryTierName(this));

    entries.addEntry(new EntryVerifyFocalUp(this, RegisteredProductInsight.TYPE_FOCAL));

    // The Focal-installed and framework checks use TECHNOLOGY_OS rather than the TECHNOLOGY_VC
    // that getInstanceTechnology returns.
    entries.addEntry(new EntryVerifyFocalInstalled(this,
                                                   RegisteredProductInsight.TYPE_FOCAL,
                                                   RegisteredProductInsight.TECHNOLOGY_OS));
    entries.addEntry(new EntryAppTierRequiresFramework(this, RegisteredProductInsight.TECHNOLOGY_OS));

    entries.addEntry(new EntryVmwareInstanceName(this));
    entries.addEntry(new EntryVmwareInstanceNameValidate(this));
    entries.addEntry(new EntryVmwareEncryptedPassword(this));
    entries.addEntry(new EntryVmwarePort(this));
    entries.addEntry(new EntryVmwareUser(this));
    entries.addEntry(new EntryRemoteServerNameValidate(this));
    entries.addEntry(new EntryVmwareExcludeServers(this));
    entries.addEntry(new EntryVmwareUseSSL(this));
    entries.addEntry(new EntryVmwareUseSSLValidate(this));
    entries.addEntry(new EntryVmwareUseClientCertification(this));
    entries.addEntry(new EntryVmwareUseClientCertificationValidate(this));
    entries.addEntry(new EntryVmwareVerifyInstance(this));

    return entries;
  }

  /**
   * Same type as the mandatory collector created in getComponents.
   */
  public ComponentInstallationType getCollectorType() throws PssInternalException {
    return RegisteredProductInsight.TYPE_VMWARE;
  }

  /**
   * Joins the names as given, always ending with a slash. For example, collector "col1" and
   * instance "esx1" give "/registry/instances/vcenter-server/col1/esx1/". A null name appears as
   * the text "null".
   */
  private static String getRegistryInstance(String collectorServerName,
                                            String instanceServerName) {
    return "/registry/instances/vcenter-server/" + collectorServerName +
           "/" + instanceServerName +
           "/";
  }

  /**
   * Accepts any SetupProcess, but it must be a SetupProcessTierWithCollector or the cast throws
   * ClassCastException; the collector and instance server names then come from that process.
   */
  public static String getRegistryInstance(SetupProcess setupProcess) throws PssInternalException {
    SetupProcessTierWithCollector process =
      (SetupProcessTierWithCollector) setupProcess;
    return getRegistryInstance(process.getCollectorServerName(),
                               process.getInstanceServerName());
  }

  /**
   * The instance name takes the instance server name only when that server is set and no instance
   * name exists yet. This happens before the inherited load, so the default is already in place
   * when the load runs. TYPE_VMWARE then loads its registry values with the same LoadPasswords
   * setting.
   */
  protected void loadSelfParameters(LoadPasswords loadPasswords,
                                    boolean blockByServerVersion) throws PssInternalException {
    String serverInstance = getParameters().getParameterValue("instance-server-machine-name",
                                                              false);
    if (serverInstance != null) {
      getParameters().setParameterIfNotSet("instance-name",
                                           serverInstance);
    }

    super.loadSelfParameters(loadPasswords, blockByServerVersion);
    RegisteredProductInsight.TYPE_VMWARE.registryLoad(this, loadPasswords);
  }

}
