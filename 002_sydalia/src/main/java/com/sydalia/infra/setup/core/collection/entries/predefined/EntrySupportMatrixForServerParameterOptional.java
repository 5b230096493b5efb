/*
 * Makes the server support-matrix check conditional on a boolean install-indication parameter.
 * When that parameter is false, execute skips the check and isMandatory reports false.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Optional version, checked only if the install indication parameter is true
 *
 */
public abstract class EntrySupportMatrixForServerParameterOptional extends EntrySupportMatrixForServerParameter
{
  private String m_installIndicationParameterName;

  public EntrySupportMatrixForServerParameterOptional(SetupProcess process,
                                                      String installIndicationParameterName) throws PssInternalException
  {
    this(process,installIndicationParameterName,true);
  }

  public EntrySupportMatrixForServerParameterOptional(SetupProcess process,
                                                      String installIndicationParameterName,boolean autoAddScope) throws PssInternalException
  {
    super(process,autoAddScope);
    // The indication parameter joins the scope only together with the server parameter, and
    // autoAddScope governs both.
    if (autoAddScope)addScope(installIndicationParameterName);
    m_installIndicationParameterName = installIndicationParameterName;
  }

  protected void execute() throws PssInternalException{
    if (!getParameters().getParameterValueAsBoolean(m_installIndicationParameterName, true))return;
    super.execute();
  }

  public boolean isMandatory() throws PssInternalException{
    // The entry is mandatory only if the base says so and the indication parameter is true. For
    // example, a mandatory base with the indication false gives false.
    if(!super.isMandatory())return false;
    return getParameters().getParameterValueAsBoolean(m_installIndicationParameterName, true);
  }
}
