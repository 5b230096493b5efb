/*
 * Supplies a default of "512" for dbms-ind-medium-extent-size. This applies only when installing
 * PW on Oracle, through the rules in EntryPwOracleDefault.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryPwOracleIndexMediumExtentSize extends EntryPwOracleDefault {

  public EntryPwOracleIndexMediumExtentSize(SetupProcess setupProcess)
      throws PssInternalException {
    super(setupProcess);
  }

  
  protected String getPwParameterDefaultValue()
      throws PssInternalException {
    
    // Returned as a string, so it must pass the validateInteger check in EntryPwFrameworkLogic.
    return "512";
  }

  protected String getRequiredField()
      throws PssInternalException {
    
    return "dbms-ind-medium-extent-size";
  }

}
