/*
 * Gives the setup framework the infrastructure product's setup behaviour: the setup processes it
 * offers, the package specifier and installers for a component, and the parameters to preload into
 * a process. reportSetupProcesses builds a new list of four processes on every call. getInstallers
 * and loadParameters act only when the process is a SetupProcessTier, and both do nothing for any
 * other process. For a tier process, loadParameters reads the instance's first app tier and stores
 * its name and its environment's name as process parameters. getComponents and
 * getCollectionEntries return null.
 */
package com.sydalia.infra.setup.components;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceAppTiers;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.files.PackagesSpecifierInfraForPwFocal;
import com.sydalia.infra.setup.components.installers.general.InstallerCloseServicesManager;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceInformer;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.update.core.install.SetupProcessUpdate;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

public class ProductSetupHandlerInfrastructure extends ProductSetupHandler {
  
  @Override
  public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException {
    // The type is compared with the focal type registered by the Pw product; that type is the only
    // one that gets a package specifier.
    ComponentInstallationType type = componentInstallation.getComponentInstallationType();
    if (type.equals(RegisteredProductPw.TYPE_FOCAL)) {
      return new PackagesSpecifierInfraForPwFocal();
    }
    // Every other component type gets null, so callers must allow for no specifier.
    return null;
  }

  @Override
  public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException {
    return null;
  }

  @Override
  public SetupProcesses reportSetupProcesses() throws PssInternalException {
    SetupProcesses setupProcesses = new SetupProcesses();
    setupProcesses.addSetupProcess(new SetupProcessUpdate());
    setupProcesses.addSetupProcess(new SetupProcessFramework());
    setupProcesses.addSetupProcess(new SetupProcessServer());
    setupProcesses.addSetupProcess(new SetupProcessTierSiebel());
    return setupProcesses;
  }

  @Override
  public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
    // An empty Installers is returned when the conditions below fail, so the result is never null.
    Installers installers = new Installers();
    ComponentInstallationType componentInstallationType = componentInstallation.getComponentInstallationType();
    // Both checks must hold: a collector component type and a tier process. The
    // close-services-manager installer is added before the instance informer.
    if ((componentInstallationType instanceof ComponentInstallationTypeCollector) && setupProcess instanceof SetupProcessTier) {
      installers.addInstaller(new InstallerCloseServicesManager(setupProcess, componentInstallation));
      installers.addInstaller(new InstallerInstanceInformer(setupProcess, componentInstallation));
    }
    return installers;
  }

  @Override
  public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException {
    return null;
  }
  
  @Override
  public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
    // Only tier processes carry a DB instance to read from. loadPasswords and blockByServerVersion
    // are not used here.
    if (setupProcess instanceof SetupProcessTier) {
      loadParametersForAppTier((SetupProcessTier) setupProcess);
    }
  }

  private void loadParametersForAppTier(SetupProcessTier setupProcessTier) throws PssInternalException {
    DbInstance dbInstance = setupProcessTier.getDbInstance();
    DbInstanceAppTiers dbInstanceAppTiers = dbInstance.getAppTiers();
    // An instance with no app tiers fails here with an InfraException naming the instance, before
    // getFirst could be reached on an empty list.
    if (dbInstanceAppTiers.size() == 0) {
      throw new InfraException(null, "missing apptiers for instance " + dbInstance.getNiceDescription());
    }
    // Only the first app tier is used; any further tiers of the instance are ignored.
    DbAppTier dbAppTier = dbInstanceAppTiers.getFirst().getAppTier();
    String softwareAppTierName = dbAppTier.getName();
    String customersAppTierName = dbAppTier.getEnvironment().getName();
    // "apptier-name" takes the app tier's own name and "environment-name" takes the name of the
    // environment that owns it.
    setupProcessTier.getParameters().setParameter("apptier-name", softwareAppTierName);
    setupProcessTier.getParameters().setParameter("environment-name", customersAppTierName);
  }
}
