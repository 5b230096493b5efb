/*
 * Serves as the common base for PW entries that detect one field whose default depends on the
 * database type. A subclass names the field through getRequiredField. It says through
 * isPwParameterRelevant whether that field applies to the chosen type, and supplies the default
 * through getPwParameterDefaultValue. getValue calls the last two only while installation is
 * selected.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class EntryPwDefault extends CollectionEntryDetectOneField {

  public EntryPwDefault(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);

    this.addScope("install-pw");
  }


  protected boolean isScopeExist(boolean checkOnlyMandatory)
      throws PssInternalException {
    // install-pw must exist before its value can be read to decide whether dbms-type joins the
    // scope.
    if (!super.isScopeExist(checkOnlyMandatory))
      return false;

    if (getParameters().getParameterValueAsBoolean("install-pw", true))
      this.addScope("dbms-type");

    // Checks again so the newly added dbms-type is also required to exist.
    return super.isScopeExist(checkOnlyMandatory);
  }


  protected String getValue() throws PssInternalException {
    SetupProcessFramework setupProcess = (SetupProcessFramework) getSetupProcess();

    // Returns null both when not installing and when the field does not apply to this database
    // type, so no default is produced in those cases.
    if (!getParameters().getParameterValueAsBoolean("install-pw", true))
      return null;

    if (!isPwParameterRelevant(setupProcess.getDbType()))
      return null;

    return getPwParameterDefaultValue();
  }


  protected abstract boolean isPwParameterRelevant(DbType dbType)
      throws PssInternalException;

  protected abstract String getPwParameterDefaultValue() throws PssInternalException;
}
