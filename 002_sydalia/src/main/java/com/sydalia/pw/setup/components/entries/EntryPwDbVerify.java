/*
 * Checks the database settings for installing PW, and only runs when the install flag is on.
 * isScopeExist decides which parameters the entry depends on, growing the list once installation
 * is selected. It reuses the two static helpers in EntryPwFrameworkLogic, and each helper adds
 * only the keys for its own database type. execute then validates the Oracle user name and passes
 * the flags to DbmsParameters.verifyDb.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwDbVerify extends CollectionEntryNoResponse {

  /**
   * Only these two keys are in scope from the start; the rest depend on their values.
   */
  public EntryPwDbVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);

    this.addScope("install-pw");
    this.addScope("detected-proxy-id");
  }

  protected boolean isScopeExist(boolean checkOnlyMandatory)
      throws PssInternalException {

    Boolean installPw = getParameters().getParameterValueAsBoolean(
        "install-pw", false);
    // A null result counts as "not installing", so only server and DBMS keys get added once the
    // flag is explicitly true.
    if (installPw != null && installPw.booleanValue()) {
      this.addScope("pw-server-machine-name");
      this.addScope("dbms-type");
      this.addScope("dbms-instance");
      this.addScope("dbms-service");

      String dbmsType = getParameters().getParameterValue("dbms-type", false);
      // The helpers read the process's database type, so they are called only once dbms-type holds
      // a value.
      if (dbmsType != null) {
        EntryPwFrameworkLogic.addSqlServerPwParametersToScope(this);
        EntryPwFrameworkLogic.addOraclePwParametersToScope(this);
      }
    }

    return super.isScopeExist(checkOnlyMandatory);
  }


  protected void execute() throws PssInternalException {

    // With move-pw-db set, verifyDb gets true and the still-active shortcut below is skipped, so
    // verification runs anyway.
    boolean ignoreErrors = getParameters().getParameterValueAsBooleanWithDefault(
        "move-pw-db", false);

    if (getParameters().getParameterValueAsBooleanWithDefault(
        "component-still-active", false) &&
        !ignoreErrors) {
      return;
    }

    if (getParameters().getParameterValueAsBoolean("install-pw", true)) {

      // The name rule runs before the connection check, so a bad Oracle user fails without
      // touching the database.
      verifyParms();

      DbmsParameters dbmsParameters = new DbmsParameters(getSetupProcess(), true);
      dbmsParameters.verifyDb(ignoreErrors);
    }
  }


  /**
   * Oracle only: any other type returns at once. For example, a dbms-i3-user of "pw-user" throws
   * error 11375, while "pw_user" passes.
   */
  private void verifyParms() throws PssInternalException {

    SetupProcessFramework setupProcess = (SetupProcessFramework) getSetupProcess();
    if (! (setupProcess.getDbType() instanceof DbTypeOracle )) {
      return;
    }

    String dbmsUser = getParameters().getParameterValue("dbms-i3-user", true);
    if (dbmsUser.indexOf("-") != -1)
      throw new InfraException(11375, "user cannot contain dash character");

  }
}
