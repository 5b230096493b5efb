/*
 * Supplies a default for dbms-ind-medium-name that is derived from the Oracle user. This applies
 * only when installing PW on Oracle.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwOracleIndexMediumName extends EntryPwOracleDefault {

  public EntryPwOracleIndexMediumName(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
  }

  
  protected String getPwParameterDefaultValue()
      throws PssInternalException {
    // The name is the user plus a suffix. For example, the user "PWUSER" gives
    // "PWUSER_IND_MEDIUM", which will not be empty.
    String tablespacePrefix = getTablespacePrefix();
    return tablespacePrefix + "_IND_MEDIUM";
  }

  protected String getRequiredField()
      throws PssInternalException {
    
    return "dbms-ind-medium-name";
  }

}
