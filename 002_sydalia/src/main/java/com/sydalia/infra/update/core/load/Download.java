/*
 * Records and checks two readiness stages of an update's distribution folder through marker files,
 * one for the manifest and one for the whole update. Each marker path is built from the folder
 * that DistributionSource gives for the update id. The mark methods write the current time into
 * the marker, while the check methods look only at whether the file exists. KnownUpdates loads
 * only folders whose manifest marker exists, and UpdateLocalLoader writes that marker once a
 * manifest and its resources are saved.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

public class Download {
  public static final String MANIFEST_READY = "manifest_ready.txt";

  public Download(GuiApi guiApi)
  {
  }

  public void downloadVersionFileAndManifests() throws PssInternalException
  {
  }

  public void downloadUpdateFile(UpdateId id, String fileName) throws PssInternalException
  {
  }

  /**
   * No separator is inserted, so the marker path is the folder string followed directly by the
   * marker name.
   */
  private static String getUpdateManifestReadyFile(String updateId) throws PssInternalException
  {
    String file = new StringBuffer().append(DistributionSource.getInstance().getFolderUpdate(updateId)).append(Download.MANIFEST_READY).toString();
    return file;
  }

  private static String getUpdateAllReadyFile(UpdateId updateId) throws PssInternalException
  {
    String file = new StringBuffer().append(DistributionSource.getInstance().getFolderUpdate(updateId)).append("all_ready.txt").toString();
    return file;
  }

  public static void markUpdateManifestReady(UpdateId updateId) throws PssInternalException
  {
    // The timestamp written here is for reading only; isUpdateManifestReady tests just that the
    // file exists.
    new EnhancedFile(getUpdateManifestReadyFile(updateId.toString())).createWithData(new EnhancedTime().getTimeForTextMessage());
  }

  public static void markUpdateAllReady(UpdateId updateId) throws PssInternalException
  {
    new EnhancedFile(getUpdateAllReadyFile(updateId)).createWithData(new EnhancedTime().getTimeForTextMessage());
  }

  public static boolean isUpdateManifestReady(String updateId) throws PssInternalException
  {
    if (new File(getUpdateManifestReadyFile(updateId)).exists())
      return true;

    return false;
  }

  public static boolean isUpdateAllReady(UpdateId updateId) throws PssInternalException
  {
    if (new File(getUpdateAllReadyFile(updateId)).exists())
      return true;

    return false;
  }
}
