/*
 * Supplies a default of "64" for dbms-ind-large-initial-size. This applies only when installing PW
 * on Oracle, through the rules in EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwOracleIndexLargeInitialSize extends EntryPwOracleDefault {

  public EntryPwOracleIndexLargeInitialSize(SetupProcess setupProcess)
      throws PssInternalException {
    super(setupProcess);
  }

  
  protected String getPwParameterDefaultValue()
      throws PssInternalException {
    
    // Returned as a string, so it must pass the validateInteger check in EntryPwFrameworkLogic.
    return "64";
  }

  protected String getRequiredField()
      throws PssInternalException {
    
    return "dbms-ind-large-initial-size";
  }

}
