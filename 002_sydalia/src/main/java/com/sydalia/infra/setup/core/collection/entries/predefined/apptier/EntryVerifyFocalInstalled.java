/*
 * Verifies that one focal component is installed on the setup process's proxy and, when it is,
 * also runs EntryFocalRemovalState.verify for that product. Before checking, execute applies up to
 * three gates in order: an optional database-type condition, an optional boolean indication
 * parameter, and GUI mode, which skips verification entirely.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.apptier;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.entries.focals.EntryFocalRemovalState;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVerifyFocalInstalled extends CollectionEntryNoResponse {
  private ComponentInstallationTypeFocal m_focal;
  private TechnologyCode                 m_technology;
  private String                         m_existParameterName;
  /**
   * Null means run on any database. True runs only when isOracleEnvironment is true, and false
   * runs only when it is false.
   */
  private Boolean                        m_runOnlyOnOracle;

  public EntryVerifyFocalInstalled(SetupProcess process, ComponentInstallationTypeFocal focal, TechnologyCode technologyCode) throws PssInternalException
  {
    // Shorter form with no indication parameter and no database-type condition, so only the
    // GUI-mode gate applies.
    this(process,focal,technologyCode,null,null);
  }
  public EntryVerifyFocalInstalled(SetupProcess process,ComponentInstallationTypeFocal focal,TechnologyCode technologyCode,String indicationParameterName, Boolean runOnlyOnOracle) throws PssInternalException
  {
    super(process);
    m_focal=focal;
    m_technology = technologyCode;
    m_existParameterName=indicationParameterName;
    if (m_existParameterName!=null)addScope(m_existParameterName);
    addScope("detected-proxy-id");
    m_runOnlyOnOracle = runOnlyOnOracle;
  }
  protected void execute() throws PssInternalException {

    if(m_runOnlyOnOracle != null) {
      // The environment type is read from the proxy's configuration on each run. For example,
      // runOnlyOnOracle=true on a proxy where isOracleEnvironment is false returns before any
      // other gate.
      ProxyConfiguration prmConf = new ProxyConfiguration(getSetupProcess().getProxy());
      // run only on oracle DB and the current DB is not Oracle
      if(m_runOnlyOnOracle && (!prmConf.isOracleEnvironment()) ){
        return;
      }
      // run only on non Oracle DB and the current DB is Oracle
      if((!m_runOnlyOnOracle) && (prmConf.isOracleEnvironment()) ){
        return;
      }
    }

    //If there indication parameters
    if(m_existParameterName!=null){
      // A false indication value ends the run without verifying anything.
      if (!getParameters().getParameterValueAsBoolean(m_existParameterName, true)) {
        return;
      }
    }

    // don't verify if in GUI mode
    if(getSetupProcess().isGuiMode())return;
    verifyInstalled(m_focal,m_technology,getSetupProcess().getProxy());
  }
  public void verifyInstalled(ComponentInstallationTypeFocal requiredInstallation, TechnologyCode installedTechnology, DbProxy dbProxy) throws PssInternalException
  {
    // On success the removal-state check still runs and may throw. On failure the error carries
    // the technology code and the required product and installation codes.
    if (requiredInstallation.isInstalled(dbProxy)){
      EntryFocalRemovalState.verify(dbProxy,requiredInstallation.getProductCode());
      return;
    }

    //Fail
    InfraException err= new InfraException(null,"required component not installed");
    err.setErrorNumber(17700);
    err.setParameter("technology",installedTechnology.getCode());
    err.setParameter("required-installation",requiredInstallation.getInstallationCode());
    err.setParameter("required-product",requiredInstallation.getProductCode());
    throw err;

  }


}
