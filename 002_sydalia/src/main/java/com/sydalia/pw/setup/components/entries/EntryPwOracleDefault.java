/*
 * Specializes the default-value base so that a field applies only when the database type is
 * Oracle. While installing on Oracle, dbms-i3-user is added to the scope. Subclasses can then
 * build their default names from it through getTablespacePrefix.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryPwOracleDefault extends EntryPwDefault {

  public EntryPwOracleDefault(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  protected boolean isScopeExist(boolean checkOnlyMandatory)
      throws PssInternalException {
    // Calls super first so that install-pw and dbms-type exist before getDbType is read.
    if (!super.isScopeExist(checkOnlyMandatory))
      return false;

    if (getParameters().getParameterValueAsBoolean("install-pw", true)) {
      SetupProcessFramework setupProcess = (SetupProcessFramework) getSetupProcess();
      if (isPwParameterRelevant(setupProcess.getDbType())) {
        // Name defaults are built from this user, so it must be in scope before they are computed.
        this.addScope("dbms-i3-user");
      }
    }

    // Checks again so the newly added dbms-i3-user must also exist.
    return super.isScopeExist(checkOnlyMandatory);
  }

  
  protected boolean isPwParameterRelevant(DbType dbType)
      throws PssInternalException {

    return (dbType instanceof DbTypeOracle);
  }

  /**
   * Returns the value of dbms-i3-user unchanged as the prefix for default object names.
   */
  protected String getTablespacePrefix() throws PssInternalException {
    String i3User =
        getParameters().getParameterValue("dbms-i3-user", true);
    return i3User;
  }

}
