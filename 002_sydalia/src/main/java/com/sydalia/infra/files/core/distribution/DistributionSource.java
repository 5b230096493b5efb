/*
 * Keeps a single in-memory view of the distribution source folder. Its root comes from a setup
 * registry setting, and it holds one ProxyDistribution record per proxy, loaded from the database
 * and registry. It builds installer and update folder paths, finds files for a proxy including
 * partial staging pieces, and marks packages deleted through marker files. It handles proxy attach
 * and detach by copying the remote distribution source file by file when the remote uses the
 * default folder and no relay is involved; otherwise it raises manual action items. Per-proxy
 * changes live in m_proxies until saveToRegistry, and clearCache drops the instance so the next
 * getInstance reloads everything.
 */
package com.sydalia.infra.files.core.distribution;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.jdom.Element;

public class DistributionSource
{
   /**
    * Action item message numbers. While any item with one of these three numbers is pending,
    * verifyDistributionSourceOk refuses to proceed.
    */
   private static final int ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY = 11749;
   private static final int ACTION_ITEM_RESTORE_FOLDER = 11748;
   private static final int ACTION_ITEM_COPY_FOLDER = 11728;

   public static final String FOLDER_ROOT_DEFAULT = "products/i3fp/distribution_source/";
   public static final String FOLDER_INSTALLER = "installer";
   /**
    * Appended to a package path and to its ".rsa" path to form the marker files written by
    * handleMarkDeleted.
    */
   public static final String FILE_SUFFIX_DELETED = "_deleted";
   private static final String LOCATION_SETTING = "distribution-source-location";

   /**
    * Cleared by clearCache and rebuilt by the next getInstance. Callers that already hold the old
    * object keep using it.
    */
   private static volatile DistributionSource m_instance = null;

   /**
    * Read once at construction, without a trailing slash; each folder getter appends "/" itself.
    */
   private String m_root;

   /**
    * Keyed by proxy id. Filled from the database at construction and extended lazily by
    * getOrCreate.
    */
   private HashMap<Integer, ProxyDistribution> m_proxies = new HashMap<Integer, ProxyDistribution>();

   /**
    * Lazy creation under the class lock. The constructor reads the registry and the database, so
    * it can throw; if it does, m_instance stays null and the next call tries again.
    */
   public synchronized static DistributionSource getInstance() throws PssInternalException
   {
      DistributionSource result;
      result = m_instance;
      if (result == null)
      {
         result = new DistributionSource();
         m_instance = result;
      }
      return result;
   }

   private DistributionSource() throws PssInternalException
   {
      // The root is read before proxies load, and later registry changes are not seen until
      // clearCache.
      m_root = SetupRegistrySettings.getInstance().getSetting(LOCATION_SETTING);
      loadProxiesDistribution();
   }

   /**
    * Each proxy from DbProxies.loadAll(false) gets a record whose updates are read from the
    * registry. If two proxies share an id, the later one replaces the earlier in the map.
    */
   private void loadProxiesDistribution() throws PssInternalException
   {
      ProxyDistribution proxyDistribution;
      for (DbProxy dbProxy : DbProxies.loadAll(false))
      {
         proxyDistribution = new ProxyDistribution(dbProxy.getId());
         proxyDistribution.loadUpdatesFromRegistry();
         m_proxies.put(proxyDistribution.getProxyId(), proxyDistribution);
      }
   }

   /**
    * Persists every cached record, including those created lazily by getOrCreate.
    */
   public void saveToRegistry() throws PssInternalException
   {
      for (ProxyDistribution proxyDistribution : m_proxies.values())
      {
         proxyDistribution.saveToRegistry();
      }
   }

   /**
    * Returns the cached record for the id. For an unknown id, a new record is created and cached
    * without calling loadUpdatesFromRegistry, unlike the records built at construction.
    */
   private ProxyDistribution getOrCreate(int proxyId)
      throws PssInternalException
   {
      ProxyDistribution proxyDistribution;
      proxyDistribution = m_proxies.get(proxyId);
      if (proxyDistribution == null)
      {
         proxyDistribution = new ProxyDistribution(proxyId);
         m_proxies.put(proxyId, proxyDistribution);
      }
      return proxyDistribution;
   }

   /**
    * Nothing is saved here, so per-proxy changes not yet written with saveToRegistry are lost with
    * the dropped instance.
    */
   public static void clearCache()
   {
      m_instance = null;
   }

   private boolean isDefault(String location)
      throws PssInternalException
   {
      // Both paths are compared after EnhancedFile.getStandardName, not as raw strings, so two
      // spellings that normalize to the same name both count as the default.
      if (new EnhancedFile(location).getStandardName(false, false).
         equals(new EnhancedFile(FOLDER_ROOT_DEFAULT).
         getStandardName(false, false)))
         return true;
      else
         return false;
   }

   public boolean isDefault() throws PssInternalException
   {
      return isDefault(m_root);
   }

   /**
    * Writes and saves the setting at once. A running instance keeps its old m_root until
    * clearCache and a new getInstance.
    */
   public static void setLocationInRegistry(String newValue)
      throws PssInternalException
   {
      SetupRegistrySettings settings;
      settings = SetupRegistrySettings.getInstance();
      settings.setSetting(LOCATION_SETTING, newValue);
      settings.save();
   }

   public HashMap<String, File> getProxyFiles(DbProxy dbProxy)
      throws PssInternalException
   {
      ProxyDistribution proxyDistribution;
      proxyDistribution = getOrCreate(dbProxy.getId());
      return proxyDistribution.getProxyFiles();
   }

   /**
    * With an update id, only the update folder on disk is checked and the proxy's file map is
    * ignored. Without one, the name is looked up in the proxy's file map. A miss throws when
    * mandatory and otherwise returns null. Example: root "d:/ds", update "U1", name "p.zip" checks
    * "d:/ds/U1/p.zip".
    */
   public File getFile(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory)
      throws PssInternalException
   {
      HashMap<String, File> files;
      File file;
      if (updateId != null)
      {
         file = new File(new StringBuffer().append(getFolderUpdate(updateId)).append(fileName).
            toString());
         if (file.exists()) return file;
         provideError(dbProxy, fileName, updateId, mandatory);
         return null;
      }
      files = getProxyFiles(dbProxy);
      file = files.get(fileName);
      if (file == null)
      {
         provideError(dbProxy, fileName, updateId, mandatory);
      }
      return file;
   }

   /**
    * Returns silently when not mandatory; otherwise it always throws. A null update id appears as
    * "null" in the message.
    */
   private void provideError(DbProxy dbProxy, String fileName, UpdateId updateId, boolean mandatory)
      throws PssInternalException
   {
      InfraException e;
      if (!mandatory) return;
      e = new InfraException(null, new StringBuffer().
         append("file (").append(fileName).
         append(") for proxy (").append(dbProxy.getId()).
         append(") update(").append(updateId).
         append(") not located").
         toString());
      throw e;
   }

   /**
    * Does nothing when the location is already the default. Otherwise it writes the default
    * location, drops the singleton so later getInstance calls pick it up, and records an action
    * item telling the user the location was reset. This object still holds the old root.
    */
   private void resetDistributionSourceLocation() throws PssInternalException
   {
      UiMessage message;
      ActionItem actionItem;
      if (isDefault()) return;
      setLocationInRegistry(FOLDER_ROOT_DEFAULT);
      clearCache();
      message = new UiMessage(11718, "distribution source was reset");
      actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.
         getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL, null, message, null);
      actionItem.add();
   }

   public String getFolderRoot() throws PssInternalException
   {
      return new StringBuffer().append(m_root).append("/").toString();
   }

   /**
    * Reads the registry each time instead of the cached root, so it reflects setLocationInRegistry
    * even before clearCache.
    */
   public static String getFolderRootDirect() throws PssInternalException
   {
      return new StringBuffer().
         append(SetupRegistrySettings.getInstance().getSetting(DistributionSource.LOCATION_SETTING)).
         append("/").toString();
   }

   public String getFolderInstaller() throws PssInternalException
   {
      return new StringBuffer().append(m_root).append("/").append(FOLDER_INSTALLER).append("/").toString();
   }

   /***
    * @param id not null
    */
   public String getFolderUpdate(UpdateId id) throws PssInternalException
   {
      return getFolderUpdate(id.toString());
   }

   /**
    * Example: root "d:/ds" and id "U7" give "d:/ds/U7/".
    */
   public String getFolderUpdate(String id) throws PssInternalException
   {
      return new StringBuffer().append(m_root).append("/").append(id).append("/").toString();
   }

   /***
    * @param updateId null for the installer folder
    */
   public String getFolderInstallerOrUpdate(UpdateId updateId) throws PssInternalException
   {
      if (updateId == null) return getFolderInstaller();
      return getFolderUpdate(updateId);
   }

   /*** partial staging bas have more files with the same prefix (upto the file first extension) and '_' then a number (their number)
    */
   public LinkedList<File> getPartialStaging(DbProxy dbProxy, String originalfileName)
      throws PssInternalException
   {
      String prefix;
      int extensionPosition;
      HashMap<String, File> partialStaging;
      LinkedList<String> namesSorted;
      LinkedList<File> fileSorted;
      // The prefix is the name up to its first dot, e.g. "pkg.zip" gives "pkg"; a name without a
      // dot is its own prefix.
      prefix = originalfileName;
      extensionPosition = prefix.indexOf(".");
      if (extensionPosition != -1)
         prefix = prefix.substring(0, extensionPosition);
      partialStaging = new HashMap<String, File>();
      // Keyed by bare file name, so two map entries with the same name collapse to one.
      for (File file : getProxyFiles(dbProxy).values())
      {
         if (!isPartialStaging(originalfileName, prefix, file)) continue;
         partialStaging.put(file.getName(), file);
      }
      namesSorted = new LinkedList<String>();
      namesSorted.addAll(partialStaging.keySet());
      // Plain string order, so "pkg_10.zip" sorts before "pkg_2.zip".
      Collections.sort(namesSorted);
      fileSorted = new LinkedList<File>();
      for (String name : namesSorted)
         fileSorted.addLast(partialStaging.get(name));
      return fileSorted;
   }

   /**
    * The original file itself starts with the prefix but is excluded here.
    */
   private boolean isPartialStaging(String originalfileName, String prefix, File file)
   {
      if (!file.getName().startsWith(prefix)) return false;
      if (file.getName().equals(originalfileName)) return false;
      return isPartialStaging(file.getName(), prefix);
   }

   /**
    * The prefix is everything before the last underscore. The name must contain "_"; otherwise
    * substring(0, -1) throws StringIndexOutOfBoundsException.
    */
   public static boolean isPartialStaging(String fileName)
   {
      return isPartialStaging(fileName, fileName.substring(0, fileName.lastIndexOf("_")));
   }

   /**
    * A candidate must have no dot or end with ".zip", contain "_" at or after the prefix length,
    * and have only digits between that underscore and the next dot. Example with prefix "pkg":
    * "pkg_3.zip" gives suffix "3" and passes; "pkg_a.zip" fails the digit test; "pkg_3.txt" fails
    * the extension test.
    */
   public static boolean isPartialStaging(String fileName, String prefix)
   {
      int lastUnderscore;
      String suffix;
      int dotPosition;
      if ((fileName.indexOf(".") != -1) && (!fileName.endsWith(".zip"))) return false;
      // Searches from the end of the prefix, so this is the first underscore after the prefix, not
      // necessarily the last in the name.
      lastUnderscore = fileName.indexOf("_", prefix.length());
      if (lastUnderscore == -1) return false;
      suffix = fileName.substring(lastUnderscore + 1);
      dotPosition = suffix.indexOf(".");
      if (dotPosition != -1)
         suffix = suffix.substring(0, dotPosition);
      if (!suffix.matches("\\d+")) return false;
      return true;
   }

   /*** mark a package on the distribution source as deleted.
    * @param updateId the update whose folder holds the package
    * @param packageName the name of the package that should be mark deleted
    */
   public void markPackageDeleted(int proxyId, UpdateId updateId, String packageName, boolean refreshProxyUpdates)
      throws PssInternalException
   {
      handleMarkDeleted(proxyId, updateId, packageName, true, refreshProxyUpdates);
   }

   /*** remove the deletion mark of a package on the distribution source.
    * @param updateId the update whose folder holds the package
    * @param packageName the name of the package that should be unmarked for deletion
    */
   public void removePackageDeletedMark(int proxyId, UpdateId updateId, String packageName)
      throws PssInternalException
   {
      handleMarkDeleted(proxyId, updateId, packageName, false, true);
   }

   /**
    * Example: update folder "d:/ds/U1/" and package "a.zip" give markers "d:/ds/U1/a.zip_deleted"
    * and "d:/ds/U1/a.zip.rsa_deleted". Marking writes the current time into both markers.
    * Unmarking deletes both and ignores the delete results, so absent markers are fine. The
    * proxy's file map is then refreshed, the update optionally added, and the record saved.
    */
   private void handleMarkDeleted(int proxyId, UpdateId updateId, String packageName, boolean addIndication, boolean refreshProxyUpdates)
      throws PssInternalException
   {
      String filePath;
      String markPackage;
      String markPackageRsa;
      String now;
      ProxyDistribution proxyDistribution;
      filePath = new StringBuffer().append(getFolderUpdate(updateId)).append(packageName).toString();
      markPackage = new StringBuffer().append(filePath).append(FILE_SUFFIX_DELETED).toString();
      markPackageRsa = new StringBuffer().append(filePath).append(".rsa").
         append(FILE_SUFFIX_DELETED).toString();
      if (addIndication)
      {
         now = new EnhancedTime().getTimeForTextMessage();
         new EnhancedFile(markPackage).createWithData(now);
         new EnhancedFile(markPackageRsa).createWithData(now);
      }
      else
      {
         new File(markPackage).delete();
         new File(markPackageRsa).delete();
      }
      proxyDistribution = getOrCreate(proxyId);
      proxyDistribution.refreshFiles();
      if (refreshProxyUpdates) proxyDistribution.addUpdate(updateId.toString());
      proxyDistribution.saveToRegistry();
   }

   /**
    * Copies from the proxy's own host and port as an attach: no detach, no relay, and INSTALL
    * origin for any action item. It then records the proxy's updates.
    */
   public void attach(DbProxy dbProxy, ActionItems items, GuiApi guiApi)
      throws PssInternalException
   {
      copyDistributionSource(dbProxy.getFullName(), dbProxy.getPort(), false, false, items, guiApi);
      setProxyUpdatesForAttach(dbProxy);
   }

   private void setProxyUpdatesForAttach(DbProxy dbProxy)
         throws PssInternalException
   {
      ProxyDistribution distribution;

      distribution = getOrCreate(dbProxy.getId());
      distribution.setProxyUpdatesForAttach();
   }

   public void detachOnMain(DbProxy dbProxy, boolean forced, ActionItems items)
      throws PssInternalException
   {
      UiMessage message;
      ActionItem item;
      // Unless forced, nothing is queued when the proxy does not relay to main and this side uses
      // the default location.
      if (!forced)
      {
         if ((!dbProxy.getRelayToMain()) && (isDefault())) return;
      }
      message = new UiMessage(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY, "handle distribution on proxy");
      message.setParameter("proxy", dbProxy.getAlias());

      // The item is stored with add() and also handed back through items, so the caller sees it.
      item = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(),
         null, ActionItemOrigin.UNINSTALL, null, message, null);
      item.add();
      items.add(item);
   }

   /**
    * Order matters: the location is reset to the default first, then the update list is built and
    * saved. A null request means a forced detach, which only queues a manual restore item with a
    * file list; otherwise files are copied from the main server named in the request.
    */
   public void detachOnProxy(Element request, String oldMainServerName, ActionItems items)
      throws PssInternalException
   {
      LinkedList<String> files;
      resetDistributionSourceLocation();
      files = createUpdatesListInDetachedProxy();
      if (request == null)
         detachOnProxyForced(files, oldMainServerName);
      else
         detachOnProxyRegular(request, items);
   }

   private static boolean isDistributionSourceOk() throws PssInternalException
   {
      // Any pending item with one of the three distribution numbers makes the source not OK.
      if (ActionItems.getPendingItems(ACTION_ITEM_HANDLE_DISTRIBUTION_ON_PROXY).getSize() > 0) return false;
      if (ActionItems.getPendingItems(ACTION_ITEM_RESTORE_FOLDER).getSize() > 0) return false;
      if (ActionItems.getPendingItems(ACTION_ITEM_COPY_FOLDER).getSize() > 0) return false;
      return true;
   }

   public static void verifyDistributionSourceOk() throws PssInternalException
   {
      InfraException e;
      if (isDistributionSourceOk()) return;
      e = new InfraException(null, "complete distribution action items");
      // Raised with error number 17545 so callers can tell this case apart.
      e.setErrorNumber(17545);
      throw e;
   }

   private void detachOnProxyForced(LinkedList<String> files, String oldMainServerName)
      throws PssInternalException
   {
      String filePath;
      UiMessage message;
      ActionItem actionItem;
      filePath = createFilesList(files);
      message = new UiMessage(ACTION_ITEM_RESTORE_FOLDER, "manually recover distribution source");
      // The proxy alias is taken from DbProxy.loadFirst().
      message.setParameter("proxy", DbProxy.loadFirst().getAlias());
      message.setParameter("old-main", oldMainServerName);
      message.setParameter("file", filePath);
      actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.
         getInstalledDbInstallationAnywhereInDb(), null, ActionItemOrigin.UNINSTALL,
         null, message, null);
      actionItem.add();
   }

   /**
    * Mutates the given list. For each BA installation file whose name is not already present, it
    * adds "installer/<name>" and "installer/<name>.rsa". The list is then sorted, joined with "~",
    * and written to a timestamped file under ./products/i3fp/main/. The method returns that file's
    * absolute path.
    */
   private String createFilesList(LinkedList<String> files) throws PssInternalException
   {
      String data;
      LinkedList<String> sorted;
      String filePath;
      for (TransferredFile file : new PackagesSpecifierI3fp().getBAsInstallationFiles().getAll())
         if (!isFileIncluded(files, file.getFileName()))
         {
            files.add(new StringBuffer().append(FOLDER_INSTALLER).append("/").append(file.getFileName()).toString());
            files.add(new StringBuffer().append(FOLDER_INSTALLER).append("/").append(file.getFileName()).append(".rsa").toString());
         }
      sorted = new LinkedList<String>();
      sorted.addAll(files);
      Collections.sort(sorted);
      data = new EnhancedList<String>(sorted).toNiceString("~");
      filePath = new StringBuffer().
         append("./products/i3fp/main/restore_list_").
         append(new EnhancedTime().getTimeForFileName()).
         append(".txt").
         toString();
      new EnhancedFile(filePath).createWithData(data);
      return new File(filePath).getAbsolutePath();
   }

   /**
    * Matches on "/" plus the name, so "installer/x.zip" matches "x.zip" but "installer/ax.zip"
    * does not.
    */
   private boolean isFileIncluded(LinkedList<String> files, String fileName)
   {
      for (String existing : files)
         if (existing.endsWith(new StringBuffer().append("/").append(fileName).toString())) return true;
      return false;
   }

   private void detachOnProxyRegular(Element request, ActionItems items)
      throws PssInternalException
   {
      String mainHost;
      int mainPort;
      boolean relayToMain;
      // The request must carry host, port and relay-to-main children; the mandatory getters reject
      // missing ones.
      mainHost = XmlUtility.getChildTextMandatory(request, "host");
      mainPort = XmlUtility.getChildTextMandatoryAsInt(request, "port");
      relayToMain = XmlUtility.getChildTextMandatoryAsBoolean(request, "relay-to-main");
      copyDistributionSource(mainHost, mainPort, true, relayToMain, items, null);
   }

   private String getLocationRemote(String remoteHost, int remotePort)
      throws PssInternalException
   {
      RegistryRequestBuilder requestBuilder;
      RegistryResponseHandler responseHandler;
      Element result;
      Element get;
      Element valueElement;
      requestBuilder = new RegistryRequestBuilder();
      // Reads the remote server's own distribution-source-location setting through its registry
      // service.
      requestBuilder.addGet(555,
         "/registry/products/infrastructure/setup/settings/" + DistributionSource.LOCATION_SETTING);
      responseHandler = requestBuilder.sendRequestToServer(remoteHost, remotePort);
      result = responseHandler.getResponse();
      // Errors at any level of the answer are checked before the first child of "get" is read as
      // the value.
      XmlAnswer.checkNoErrorAllLevels(result);
      get = result.getChild("get");
      valueElement = (Element)get.getChildren().get(0);
      return valueElement.getText();
   }

   private void copyDistributionSource(String remoteHost, int remotePort, boolean detach, boolean relayToMain, ActionItems items,
      GuiApi guiApi)
         throws PssInternalException
   {
      // Because of short-circuit evaluation, the remote is queried only when relayToMain is false.
      // Automatic copying needs both no relay and a remote at the default folder; anything else
      // becomes a manual copy item.
      if ((!relayToMain) &&
         (isDefault(getLocationRemote(remoteHost, remotePort))))
         copyDistributionSourceAuto(remoteHost, remotePort, detach, guiApi);
      else
         addCopyActionItem(remoteHost, remotePort, detach, items);
   }

   private void addCopyActionItem(String remoteHost, int remotePort, boolean detach, ActionItems items)
      throws PssInternalException
   {
      UiMessage message;
      ActionItem actionItem;
      ActionItemOrigin origin;
      message = new UiMessage(ACTION_ITEM_COPY_FOLDER, "manually copy distribution source");
      message.setParameter("host", remoteHost);
      // Detach copies are recorded with UNINSTALL origin and attach copies with INSTALL origin.
      if (detach)
         origin = ActionItemOrigin.UNINSTALL;
      else
         origin = ActionItemOrigin.INSTALL;
      actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_FOCAL.
         getInstalledDbInstallationAnywhereInDb(), null, origin, null, message, null);
      actionItem.add();
      items.add(actionItem);
   }

   /**
    * Reads from the remote's default folder, which copyDistributionSource has already confirmed.
    * Local paths use getInstance() rather than this object, so after detachOnProxy's reset and
    * clearCache the copy goes to the freshly loaded default root.
    */
   private void copyDistributionSourceAuto(String remoteHost, int remotePort, boolean detach, GuiApi guiApi)
      throws PssInternalException
   {
      FilesHandler handler;
      String remoteFolder;
      HashSet<String> files;
      LinkedList<String> sorted;
      String fileNameAndSubFolder;
      String localPath;
      EnhancedFile localEnhancedFile;
      UiMessage message;
      handler = new FilesHandler(remoteHost, remotePort);
      remoteFolder = FOLDER_ROOT_DEFAULT;
      files = handler.getAllFilesList(remoteFolder);
      sorted = sortFilesManifestReadyLast(files);
      for (String filePath : sorted)
      {
         // Strips the remote root, e.g. "products/i3fp/distribution_source/U1/a.zip" becomes
         // "U1/a.zip", and appends that to the local root.
         fileNameAndSubFolder = filePath.substring(remoteFolder.length());
         localPath = new StringBuffer().append(getInstance().getFolderRoot()).append(fileNameAndSubFolder).toString();
         if (isCopyRequired(detach, localPath))
         {
            localEnhancedFile = new EnhancedFile(localPath);
            message = new UiMessage(11763, "copy file");
            message.setParameter("file", localEnhancedFile.getFileWithoutFolder());
            GuiApiProgress.updateProgressMessage(guiApi, message);
            // The parent folders are created before fetching so the file can be written into a new
            // update folder.
            localEnhancedFile.createFoldersForFile();
            handler.getFile(filePath, localPath);
         }
      }
   }

   /**
    * Paths are sorted; within each folder the file ending "manifest_ready.txt" is held back and
    * emitted after that folder's other files, when the next folder starts or at the end. Example:
    * "U1/manifest_ready.txt", "U1/x.zip", "U2/a.zip" come out as "U1/x.zip",
    * "U1/manifest_ready.txt", "U2/a.zip".
    */
   private LinkedList<String> sortFilesManifestReadyLast(HashSet<String> files)
   {
      LinkedList<String> sortedManifestLast;
      LinkedList<String> sortedTemp;
      String manifestReadyPath;
      String lastFolder;
      String currentFolder;

      sortedManifestLast = new LinkedList<String>();
      sortedTemp = new LinkedList<String>();
      sortedTemp.addAll(files);
      Collections.sort(sortedTemp);

      manifestReadyPath = null;
      lastFolder = "";
      for (String path : sortedTemp)
      {
         currentFolder = path.substring(0, path.lastIndexOf("/"));
         // The folder change is handled before the manifest test, so a held manifest from the
         // previous folder is flushed ahead of the current folder's files.
         if (!currentFolder.equals(lastFolder))
         {
            if (manifestReadyPath != null)
            {
               sortedManifestLast.addLast(manifestReadyPath);
               manifestReadyPath = null;
            }
            lastFolder = currentFolder;
         }
         if (path.endsWith("manifest_ready.txt"))
         {
            manifestReadyPath = path;
            continue;
         }
         sortedManifestLast.addLast(path);
      }
      if (manifestReadyPath != null)
      {
         sortedManifestLast.addLast(manifestReadyPath);
      }
      return sortedManifestLast;
   }

   /**
    * Existing local files are never overwritten. Outside the installer folder every missing file
    * is copied; inside it, only on detach and only names containing "psin_ba_".
    */
   private boolean isCopyRequired(boolean detach, String localPath)
      throws PssInternalException
   {
      if (new File(localPath).exists()) return false;
      if (!localPath.contains(FOLDER_INSTALLER + "/")) return true;
      if ((detach) && (localPath.contains("psin_ba_"))) return true;
      return false;
   }

   private LinkedList<String> createUpdatesListInDetachedProxy() throws PssInternalException
   {
      LinkedList<String> files;
      ProxyDistribution proxyDistribution;
      // Uses the record of the proxy attached to the main installation. The list it produces is
      // saved to the registry before being returned for the restore list.
      proxyDistribution = getOrCreate(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getId());
      files = proxyDistribution.createUpdatesListInDetachedProxy();
      proxyDistribution.saveToRegistry();
      return files;
   }

   /*** add an update to the proxy in parameter.
    * @param dbProxy not null
    * @param updateId not null
    */
   public synchronized void addUpdate(DbProxy dbProxy, UpdateId updateId)
      throws PssInternalException
   {
      ProxyDistribution proxyDistribution;
      proxyDistribution = getOrCreate(dbProxy.getId());
      proxyDistribution.addUpdate(updateId.toString());
      proxyDistribution.saveToRegistry();
   }

   public void copyForNewFw(DbProxy newFw)
      throws PssInternalException
   {
      DbProxy main;
      ProxyDistribution mainDistribution;
      ProxyDistribution newFwDistribution;
      main = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
      mainDistribution = getOrCreate(main.getId());
      newFwDistribution = getOrCreate(newFw.getId());
      // The new proxy's record takes its content from the main proxy's record, and then every
      // cached record is saved.
      newFwDistribution.copyFrom(mainDistribution);
      saveToRegistry();
   }

   /*** clean the partial staging packages of the update for the proxy, once; an indication file marks it as done.
    */
   public void cleanAllPartialStagingPcakges(UpdateId updateId, DbProxy dbProxy)
      throws PssInternalException
   {
      String indication;
      ProxyDistribution proxyDistribution;
      // The indication path encodes both ids, e.g. update "U1" and proxy 4 give
      // "./products/i3fp/update/indication/new_clean_staging_U1_proxy4".
      indication = new StringBuffer().
         append("./products/i3fp/update/indication/new_clean_staging_").append(updateId).
         append("_proxy").append(dbProxy.getId()).toString();
      if (new File(indication).exists()) return;
      proxyDistribution = getOrCreate(dbProxy.getId());
      proxyDistribution.cleanPartialStaging(updateId);
      // Written only after cleanPartialStaging returns, so a cleanup that throws runs again on the
      // next call.
      new EnhancedFile(indication).createWithData(new EnhancedTime().getTimeForTextMessage());
   }
}
