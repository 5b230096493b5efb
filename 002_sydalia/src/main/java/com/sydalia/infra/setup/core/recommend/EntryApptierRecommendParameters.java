/*
 * Applies a stored recommendation to the setup defaults. The recommendation is looked up by the
 * recommend-id parameter, and each of its stored parameters becomes a default value that is also
 * flagged as explicitly changed. The entry is not mandatory and runs at the RECOMMEND priority.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryApptierRecommendParameters extends CollectionEntryNoResponse {

  public EntryApptierRecommendParameters(SetupProcess process) throws PssInternalException {
    super(process);
    // Registers recommend-id as a scope of this entry; it is the same parameter execute reads with
    // the required flag set.
    addScope("recommend-id");
  }

  protected boolean isMandatory() throws PssInternalException {
    return false;
  }

  protected CollectionEntryPriority getPriority() throws PssInternalException {
    return CollectionEntryPriority.RECOMMEND;
  }

  protected void execute() throws PssInternalException {

    Defaults defaults = getDefaults();

    int recommendId = getParameters().getParameterValueAsInteger("recommend-id", true);
    // Both the id read and the load pass true, whereas InstallerDeleteRecommendation passes false
    // and then checks for null.
    DbInstallRecommend dbInstallRecommend = DbInstallRecommend.loadById(recommendId, true);

    Parameters parameters = dbInstallRecommend.getParameters();

    for (Parameter parameter : parameters.getParameters().values()) {

      // Copies every stored parameter into the defaults, in the order the parameter map yields its
      // values.
      defaults.setDefaultValue(parameter, true);

      // mark the recommended value as explicitly changed
      defaults.setExplicitChanged(parameter.getName());
    }
  }
}
