/*
 * Deletes the stored recommendation named by the optional recommend-id parameter, running once at
 * the POST_COMMIT_INSTALL_NORMAL installer priority. Uninstall, delete and edit do nothing, and
 * edit and uninstall report zero time.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDeleteRecommendation extends InstallerProcessOnce {

  private static final int TIME = 1;

  public InstallerDeleteRecommendation(SetupProcess process) throws PssInternalException {
    super(process);
  }

  protected void doInstall() throws PssInternalException {
    // Passing false lets the id be absent; a null result means there is nothing to remove, so
    // install ends without error.
    Integer recommendId = getParameters().getParameterValueAsInteger("recommend-id", false);
    if (recommendId == null) {
      return;
    }
    // A recommendation that no longer exists also ends the install quietly, so a later run after
    // deletion just returns here.
    DbInstallRecommend myRecommend = DbInstallRecommend.loadById(recommendId, false);
    if (myRecommend == null) {
      return;
    }

    myRecommend.delete();
  }

  protected void doUninstall() throws PssInternalException {
  }

  protected void doDelete() throws PssInternalException {
  }

  protected void doEdit() throws PssInternalException {
  }

  protected InstallerPriority getPriority() throws PssInternalException {
    return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
  }

  protected int getTimeEstimationEdit() throws PssInternalException {
    return 0;
  }

  /**
   * Only install reports a nonzero estimate, the single unit held in TIME.
   */
  protected int getTimeEstimationInstall() throws PssInternalException {
    return TIME;
  }

  protected int getTimeEstimationUninstall() throws PssInternalException {
    return 0;
  }
}
