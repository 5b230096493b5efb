/*
 * Installs updates into the distribution area, either from one prepared folder or from a zip
 * holding one subfolder per update. A zip is checked for disk space and extracted to a unique
 * temporary folder. Each subfolder is then loaded through loadUpdateFolder, and the temporary
 * folder is removed whether loading succeeded or not. Loading a folder copies its manifest and
 * resources, marks the manifest ready, then brings in the packages. It also clears the
 * KnownUpdates and DistributionSource caches so that later reads see the new update.
 */
package com.sydalia.infra.update.core.load;

import com.sydalia.infra.files.core.actions.CheckFreeSpace;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdateManifest;
import com.sydalia.infra.update.core.UpdateResources;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.zip.EnhancedZipFile;

import java.io.File;
import java.util.Random;

import org.jdom.Element;

public class UpdateLocalLoader {
  /**
   * Used for package downloads when packages are not taken from the temporary folder.
   */
  private GuiApi m_guiApi;

  public UpdateLocalLoader(GuiApi guiApi)
  {
    m_guiApi = guiApi;
  }

  public void loadUpdateFolder(UpdateId updateId, String tempFolder, boolean loadPackagesFromTempFolder) throws PssInternalException
  {
    String targetFolder = DistributionSource.getInstance().getFolderUpdate(updateId);
    new File(targetFolder).mkdirs();

    String manifestPath = new StringBuffer().append(tempFolder).append("/").append("manifest.xml").toString();
    if (!new File(manifestPath).exists()) {
      throw new InfraException(null, new StringBuffer().append("manifest.xml file is missing in folder ").append(tempFolder).toString());
    }

    Element manifestXml = new XmlBuilder(manifestPath).getRoot();
    // The manifest object is read from the temporary folder, not from the copy written to the
    // target folder on the next line.
    UpdateManifest manifest = new UpdateManifest(tempFolder);
    new XmlPrinter(manifestXml).print(new StringBuffer().append(targetFolder).append("/").append("manifest.xml").toString());

    // Dropping the KnownUpdates singleton makes the next getInstance rescan the distribution
    // folders.
    KnownUpdates.clearCache();

    UpdateResources resources = new UpdateResources(tempFolder);
    resources.save(targetFolder, updateId);
    // The marker is written only after the manifest and resources are saved, because KnownUpdates
    // loads any folder that has it. Packages are loaded after this point, so the marker does not
    // cover them.
    Download.markUpdateManifestReady(updateId);

    if (loadPackagesFromTempFolder)
      manifest.getPackages().loadFromTempFolder(tempFolder);
    else {
      manifest.getPackages().downloadAll(this.m_guiApi, true);
    }

    DistributionSource.clearCache();
  }

  public UpdatesIds loadUpdatesZip(String zipPath) throws PssInternalException
  {
    checkFreeSpace(zipPath);

    String tempFolder = extractToTempFolder(zipPath);
    try {
      UpdatesIds ids = loadUpdatesZipExtracted(tempFolder);
      // A zip whose top level holds no folders yields zero ids and is rejected here.
      if (ids.size() == 0) {
        throw new InfraException(null, "no updates were loaded, check the zip files has sub folder for each update");
      }
      return ids;
    }
    finally {
      // Runs on success and on every failure, including the empty-zip rejection.
      new LocalFilesUtility().deleteFileRecursive(tempFolder);
    }
  }

  private void checkFreeSpace(String zipPath)
    throws PssInternalException
  {
    // The space needed is the zip size times a registry factor; a 100 MB zip with factor 3 needs
    // 300 MB free.
    long total = new File(zipPath).length() * SetupRegistrySettings.getInstance().getSettingInt("extract-disk-space-factor");

    new CheckFreeSpace(null, total).invoke();
  }

  private UpdatesIds loadUpdatesZipExtracted(String tempFolder) throws PssInternalException
  {
    UpdatesIds ids = new UpdatesIds();

    // Each top-level folder's name becomes an update id, and plain files are skipped.
    for (File file : new File(tempFolder).listFiles()) {
      if (!file.isDirectory()) {
        continue;
      }
      UpdateId id = new UpdateId(file.getName());
      try
      {
        loadUpdateFolder(id, file.getPath(), true);
      }
      catch (Exception e) {
        // The first failure stops the loop, and updates loaded before it stay in the distribution
        // area.
        throw new InfraException(e, new StringBuffer().append("failed loading update ").append(id).toString());
      }

      ids.add(id);
    }

    return ids;
  }

  private String extractToTempFolder(String zipPath) throws PssInternalException
  {
    // The time plus a random long keeps repeated extractions in separate folders.
    String tempFolder = new StringBuffer().append("./products/i3fp/update/temp/").append(new EnhancedTime().getTimeForFileName()).append("_").append(new Random().nextLong()).toString();

    new EnhancedZipFile(zipPath).extractAll(tempFolder);

    // Makes sure the folder exists even if extraction created nothing, so the later listing has a
    // folder to read.
    new File(tempFolder).mkdirs();

    return tempFolder;
  }
}
