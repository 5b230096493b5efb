/*
 * Builds the parameter scope for PW and validates it when installing. When not installing, it
 * refuses removal while other products depend on PW. isScopeExist adds the server and DBMS type
 * first, and then adds the Oracle and SQL Server parameter sets through two static helpers that
 * EntryPwDbVerify also calls. Each helper reads the process's database type and returns early for
 * the other type. execute then checks either the Oracle or the SQL Server values, or it loads
 * installations through the DbProxy to look for non-framework focal products.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServiceAuthenticationMode;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwFrameworkLogic extends CollectionEntryNoResponse {

  public EntryPwFrameworkLogic(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);

    this.addScope("install-pw");
    this.addScope("detected-proxy-id");
  }

  
  /**
   * The scope grows over two checks. The first confirms that the server and dbms-type exist, and
   * the second also covers the type-specific keys added after it.
   */
  protected boolean isScopeExist(boolean checkOnlyMandatory)
      throws PssInternalException {

    Boolean installPw = getParameters().getParameterValueAsBoolean("install-pw", false);
    if (installPw != null && installPw.booleanValue()) {
      this.addScope("pw-server-machine-name");

      this.addScope("dbms-type");

      // Returns false before calling the helpers, because they call getDbType, which depends on
      // dbms-type being present.
      if ( !super.isScopeExist(checkOnlyMandatory) )
        return false;
      
      addOraclePwParametersToScope(this);
      addSqlServerPwParametersToScope(this);
    }

    return super.isScopeExist(checkOnlyMandatory);
  }

  /**
   * Returns only for Oracle, so any type other than Oracle gets the SQL Server keys.
   */
  public static void addSqlServerPwParametersToScope(CollectionEntry entry) throws PssInternalException {
    SetupProcessFramework setupProcess = (SetupProcessFramework) entry.getSetupProcess();
    if (setupProcess.getDbType() instanceof DbTypeOracle)
      return;

    entry.addScope("dbms-collation");
    entry.addScope("dbms-data-path");
    entry.addScope("dbms-data-size");
    entry.addScope("dbms-data-growth");
    entry.addScope("dbms-log-path");
    entry.addScope("dbms-log-size");
    entry.addScope("dbms-log-growth");

    entry.addScope("dbms-file-groups");
    entry.addScope("dbms-database");

    entry.addScope("dbms-use-win-authentication");
    // With Windows authentication on, the DBA user and password are left out of scope; when the
    // flag is unset it defaults to false, so they are included.
    boolean useWinAuthentication = entry.getParameters().getParameterValueAsBooleanWithDefault(
        "dbms-use-win-authentication", false);
    if (!useWinAuthentication) {
      entry.addScope("dbms-dba-user");
      entry.addScope("dbms-dba-encrypted-password");
    }
    
  }

  
  /**
   * Returns only for SQL Server, so a type that is neither Oracle nor SQL Server would receive
   * both key sets.
   */
  public static void addOraclePwParametersToScope(CollectionEntry entry) throws PssInternalException {
    SetupProcessFramework setupProcess = (SetupProcessFramework) entry.getSetupProcess();
    if (setupProcess.getDbType() instanceof DbTypeSqlServer )
      return;
    
    boolean manualSchema = entry.getParameters().getParameterValueAsBooleanWithDefault(
        "manual-schema", false);
    // A manual schema needs no DBA login, so those keys are added only when manual-schema is false
    // or unset.
    if (!manualSchema) {
      entry.addScope("dbms-dba-user");
      entry.addScope("dbms-dba-encrypted-password");
    }
    entry.addScope("dbms-i3-user");

    
    entry.addScope("dbms-server");
    
    // Each of the five tablespaces (large, medium, small, infra, sts) gets a name plus initial,
    // uniform and extent sizes, which gives 20 keys. The three index groups get four keys each,
    // which gives 12.
    entry.addScope("dbms-tablespaces-folder");
    entry.addScope("dbms-tablespace-temp-name");
    entry.addScope("dbms-use-bigfile-for-tablespaces");

    entry.addScope("dbms-tablespace-temp-file");
    
    entry.addScope("dbms-tablespace-large-name");
    entry.addScope("dbms-tablespace-medium-name");
    entry.addScope("dbms-tablespace-small-name");
    entry.addScope("dbms-tablespace-infra-name");
    entry.addScope("dbms-tablespace-sts-name");

    entry.addScope("dbms-tablespace-large-initial-size");
    entry.addScope("dbms-tablespace-medium-initial-size");
    entry.addScope("dbms-tablespace-small-initial-size");
    entry.addScope("dbms-tablespace-infra-initial-size");
    entry.addScope("dbms-tablespace-sts-initial-size");

    entry.addScope("dbms-tablespace-large-uniform-size");
    entry.addScope("dbms-tablespace-medium-uniform-size");
    entry.addScope("dbms-tablespace-small-uniform-size");
    entry.addScope("dbms-tablespace-infra-uniform-size");
    entry.addScope("dbms-tablespace-sts-uniform-size");
    
    entry.addScope("dbms-tablespace-large-extent-size");
    entry.addScope("dbms-tablespace-medium-extent-size");
    entry.addScope("dbms-tablespace-small-extent-size");
    entry.addScope("dbms-tablespace-infra-extent-size");
    entry.addScope("dbms-tablespace-sts-extent-size");

    entry.addScope("dbms-ind-large-name");
    entry.addScope("dbms-ind-medium-name");
    entry.addScope("dbms-ind-small-name");

    entry.addScope("dbms-ind-large-initial-size");
    entry.addScope("dbms-ind-medium-initial-size");
    entry.addScope("dbms-ind-small-initial-size");

    entry.addScope("dbms-ind-large-uniform-size");
    entry.addScope("dbms-ind-medium-uniform-size");
    entry.addScope("dbms-ind-small-uniform-size");

    entry.addScope("dbms-ind-large-extent-size");
    entry.addScope("dbms-ind-medium-extent-size");
    entry.addScope("dbms-ind-small-extent-size");
}


  protected void execute() throws PssInternalException {
    SetupProcessFramework setupProcess = (SetupProcessFramework) getSetupProcess();
    DbProxy dbProxy = setupProcess.getProxy();

    // Install path: it validates the configuration and returns, so the dependency check below runs
    // only when install-pw is false.
    if (getParameters().getParameterValueAsBoolean("install-pw", true)) {

      this.getParameters().validateNotEmpty("pw-server-machine-name");

      // Any type that is not Oracle is checked with the SQL Server rules.
      if (setupProcess.getDbType() instanceof DbTypeOracle )
        checkOraclePwParameters();
      else
        checkSqlServerPwParameters();
      
      return;
    }

    
    // Uninstall path: when there is no PW focal installation for this proxy, there is nothing to
    // remove, so it returns.
    DbInstallation pwInstallation =
      DbInstallation.loadByComponentInstallationType(dbProxy,
          RegisteredProductPw.TYPE_FOCAL, false, false);
    if (pwInstallation == null)
      return;

    // A component that is still active is not being removed, so dependencies are not checked.
    if ( this.getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
      return;

    DbInstallations i3Installations =
      DbInstallations.loadByProxyAndType(dbProxy, InstallationCode.FOCAL, false);
    
    // any non-framework focal installation blocks uninstalling PW
    for (DbInstallation i3Installation : i3Installations) {
      if (!SetupProcessFramework.isFrameworkInstallation(
          i3Installation.getProduct().getProductCode(), i3Installation.getType()
              .getInstallationCode())) {

        // The exception names the product code of the first blocking installation found, and the
        // rest of the loop is not run.
        throw new InfraException(null, "cannot uninstall PW since it has depdendecies (" + i3Installation.getProduct().getCode() + ")");
      }
    }
  }

  
  private void checkSqlServerPwParameters()
      throws PssInternalException {

    // verify parameters
    this.getParameters().validateNotEmpty("dbms-file-groups");
    this.getParameters().validateNotEmpty("dbms-database");

    validateDataAndLogPath();
    // The data size must be an integer of at least 3: "2" fails and "3" passes. The growth and log
    // values only need to be integers.
    this.getParameters().validateIntegerWithMinimumValue("dbms-data-size", 3);
    this.getParameters().validateInteger("dbms-data-growth");
    this.getParameters().validateInteger("dbms-log-size");
    this.getParameters().validateInteger("dbms-log-growth");

    checkWindowsOsAuthentication();
  }


  /**
   * Enforced only when Windows authentication is chosen: the PW server's service must then run
   * under user authentication.
   */
  private void checkWindowsOsAuthentication() throws PssInternalException {
    if (getParameters().getParameterValueAsBooleanWithDefault(
        "component-still-active", false))
      return;

    getParameters().validateBoolean("dbms-use-win-authentication", true);

    if (!getParameters().getParameterValueAsBoolean(
        "dbms-use-win-authentication", true))
      return;

    String serverMachineName = getParameters().getParameterValue(
        "pw-server-machine-name", true);
    // The key is built per machine: the server "srv01" is looked up as
    // server-machine-service-authentication-mode-srv01.
    String propertyName = "server-machine-service-authentication-mode-" + serverMachineName;
    getParameters().validateNotEmpty(propertyName);

    String value = getParameters().getParameterValue(propertyName, true);
    // Any stored mode other than ServiceAuthenticationMode.USER ends in error 11130.
    if (ServiceAuthenticationMode.USER.equals(value))
      return;

    throw new InfraException(11130, "must specify user authentication");
    
  }

  
  private void validateDataAndLogPath()
      throws PssInternalException {
    
    // both paths empty is allowed; otherwise both must be given
    String dataPath =
        this.getParameters().getParameterValue("dbms-data-path", true);
    String logPath = this.getParameters().getParameterValue("dbms-log-path", true);
    if (dataPath.equals("") && logPath.equals(""))
      return;
    
    // When only one path is given, the empty one fails. For example, a data path of "D:\data" with
    // an empty log path fails on dbms-log-path.
    this.getParameters().validateNotEmpty("dbms-data-path");
    this.getParameters().validateNotEmpty("dbms-log-path");
  }


  /**
   * Covers the same tablespace and index keys that addOraclePwParametersToScope adds. Names and
   * the temp file must be non-empty, every size must be an integer, and the bigfile flag must be a
   * boolean.
   */
  private void checkOraclePwParameters() throws PssInternalException {

    this.getParameters().validateNotEmpty("dbms-tablespaces-folder");
    this.getParameters().validateNotEmpty("dbms-tablespace-temp-name");

    this.getParameters().validateBoolean("dbms-use-bigfile-for-tablespaces", true);
    this.getParameters().validateNotEmpty("dbms-tablespace-temp-file");

    
    this.getParameters().validateNotEmpty("dbms-tablespace-large-name");
    this.getParameters().validateNotEmpty("dbms-tablespace-medium-name");
    this.getParameters().validateNotEmpty("dbms-tablespace-small-name");
    this.getParameters().validateNotEmpty("dbms-tablespace-infra-name");
    this.getParameters().validateNotEmpty("dbms-tablespace-sts-name");

    this.getParameters().validateNotEmpty("dbms-ind-large-name");
    this.getParameters().validateNotEmpty("dbms-ind-medium-name");
    this.getParameters().validateNotEmpty("dbms-ind-small-name");

    this.getParameters().validateInteger("dbms-tablespace-large-initial-size");
    this.getParameters().validateInteger("dbms-tablespace-medium-initial-size");
    this.getParameters().validateInteger("dbms-tablespace-small-initial-size");
    this.getParameters().validateInteger("dbms-tablespace-infra-initial-size");
    this.getParameters().validateInteger("dbms-tablespace-sts-initial-size");

    this.getParameters().validateInteger("dbms-tablespace-large-uniform-size");
    this.getParameters().validateInteger("dbms-tablespace-medium-uniform-size");
    this.getParameters().validateInteger("dbms-tablespace-small-uniform-size");
    this.getParameters().validateInteger("dbms-tablespace-infra-uniform-size");
    this.getParameters().validateInteger("dbms-tablespace-sts-uniform-size");
    
    this.getParameters().validateInteger("dbms-tablespace-large-extent-size");
    this.getParameters().validateInteger("dbms-tablespace-medium-extent-size");
    this.getParameters().validateInteger("dbms-tablespace-small-extent-size");
    this.getParameters().validateInteger("dbms-tablespace-infra-extent-size");
    this.getParameters().validateInteger("dbms-tablespace-sts-extent-size");

    this.getParameters().validateInteger("dbms-ind-large-initial-size");
    this.getParameters().validateInteger("dbms-ind-medium-initial-size");
    this.getParameters().validateInteger("dbms-ind-small-initial-size");

    this.getParameters().validateInteger("dbms-ind-large-uniform-size");
    this.getParameters().validateInteger("dbms-ind-medium-uniform-size");
    this.getParameters().validateInteger("dbms-ind-small-uniform-size");

    this.getParameters().validateInteger("dbms-ind-large-extent-size");
    this.getParameters().validateInteger("dbms-ind-medium-extent-size");
    this.getParameters().validateInteger("dbms-ind-small-extent-size");
  }

}
