/*
 * Fails setup unless the focal types of five registered products are all installed on the setup
 * process's proxy. execute reads the proxy once and checks each focal type in turn through
 * verifyInstalled. The first missing one stops the run with an InfraException that names that
 * component and the technology code given at construction.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Require to verify that the framework focal components of the proxy, on which the EntryAppTierRequiresFramework is added, have been installed.
 *
 */
public class EntryAppTierRequiresFramework extends CollectionEntryNoResponse {
  private TechnologyCode                m_technologyCode;

  public EntryAppTierRequiresFramework(SetupProcess process, TechnologyCode technologyCode) throws PssInternalException
  {
    super(process);
    m_technologyCode = technologyCode;
    // Scoped by detected proxy id, because the outcome depends on which proxy the setup targets.
    addScope("detected-proxy-id");
  }

  protected void execute() throws PssInternalException {
    // The same proxy is passed to every check. The call order decides which missing component gets
    // reported when several are absent.
    DbProxy dbProxy = getSetupProcess().getProxy();

    verifyInstalled(RegisteredProductInfrastructure.TYPE_FOCAL, m_technologyCode, dbProxy);
    verifyInstalled(RegisteredProductPw.TYPE_FOCAL, m_technologyCode, dbProxy);
    verifyInstalled(RegisteredProductAlertsFocal.TYPE_FOCAL, m_technologyCode, dbProxy);
    verifyInstalled(RegisteredProductInsight.TYPE_FOCAL, m_technologyCode, dbProxy);
    verifyInstalled(RegisteredProductForesight.TYPE_FOCAL, m_technologyCode, dbProxy);

  }

  public void verifyInstalled(ComponentInstallationTypeFocal requiredInstallation,
                              TechnologyCode installedTechnology,
                              DbProxy dbProxy) throws PssInternalException
  {
    // An installed focal returns with no further action. Otherwise the error carries the
    // technology code and the required product and installation codes.
    if (requiredInstallation.isInstalled(dbProxy))return;

    //Fail
    InfraException err= new InfraException(null,"required component not installed");
    err.setErrorNumber(17524);
    err.setParameter("technology",installedTechnology.getCode());
    err.setParameter("required-installation",requiredInstallation.getInstallationCode());
    err.setParameter("required-product",requiredInstallation.getProductCode());
    throw err;



  }


}
