/*
 * Keeps a list of per-server update entries, with one entry per DbServer, and runs the update
 * workflow on them. A server that is added again is merged into its existing entry through update.
 * The list is filled from XML rows or from server/update pairs, and it can be printed or turned
 * back into XML. Selection is changed through updateServerSelection, which finds dependent servers
 * from the block-attach, upgrade and dynamic-required rules of the collected updates, asks for
 * approval, and sets their checked flags together. checkCollides and sortByPriority prepare the
 * entries, and getInstallers turns the checked ones into a tree of installer groups: main, then
 * each proxy with its focals and collectors.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.UpdatesSet;
import com.sydalia.infra.update.core.install.ServersGroupUpdatesInstaller;
import com.sydalia.infra.update.core.install.UpdateClassMode;
import com.sydalia.infra.update.core.install.UpdatesApplyParameters;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Raw LinkedList whose elements are ServerWithUpdates. Each lookup is a linear scan that compares
 * getServer() with equals, so it can take a full pass over the list.
 */
public class ServersWithUpdates extends LinkedList {
    /**
     * Error numbers set on the InfraException for the dependency-approval and collision cases. The
     * CLI variants are thrown directly, while the GUI variants are first shown to the user as a
     * prompt.
     */
    public static final int ERROR_CHECK_REQUIRED_CLI = 21344 ;
    public static final int ERROR_CHECK_REQUIRED_GUI = 21309 ;
    public static final int ERROR_CLEAR_REQUIRED = 21310;
    public static final int ERROR_COLLISION_GUI = 21321;
    public static final int ERROR_COLLISION_CLI = 21322;
    public ServersWithUpdates() {
    }
    
    /**
     * Builds one entry per "row" child element, and children with other names are ignored. Rows
     * that name the same server are merged by add, not stored twice.
     */
    public ServersWithUpdates(Element xml) throws PssInternalException {
        for (Object o : xml.getChildren("row")) {
            Element childXml = (Element) o;
            ServerWithUpdates server = new ServerWithUpdates(childXml);
            add(server);
        }
    }

     /**
      * Sends every element through the merging add, so an element for a server already present
      * updates that server's existing entry.
      */
     public void addAll(ServersWithUpdates addedServersUpdates) throws PssInternalException {
        for (Object o : addedServersUpdates) {
            ServerWithUpdates serverUpdate = (ServerWithUpdates) o;
            add(serverUpdate);
        }
        
    }
    
    /**
     * Merges by server: if an entry for the same DbServer exists, it absorbs the new one via
     * update and the passed object itself is not stored. Always returns true, even when nothing
     * new is appended.
     */
    public boolean add(ServerWithUpdates addedServerUpdate) {
        ServerWithUpdates existing = get(addedServerUpdate);
        if (existing == null) {
            super.add(addedServerUpdate);
        } else {
            existing.update(addedServerUpdate);
        }
        return true;
    }
    
    public ServerWithUpdates get(ServerWithUpdates server) {
        return get(server.getServer());
    }
    
    /**
     * Linear search by DbServer equality. Returns the first match, or null when the server is not
     * in the list.
     */
    public ServerWithUpdates get(DbServer dbServer) {
        for (Object o : this) {
            ServerWithUpdates existing = (ServerWithUpdates) o;
            if (existing.getServer().equals(dbServer)) {
                return existing;
            }
        }
        
        return null;

    }
    
    /**
     * Opens the named file, writes the listing through the stream overload, then closes the
     * stream.
     */
    public void print(String fileName, UiLanguage language) throws PssInternalException {
        OutputStream out = new EnhancedFile(fileName).getOuputStream();
        print(out, language);
        new EnhancedOutputStream(out).close();
        
    }
    
    /**
     * Wraps the stream in a UTF-8 PrintStream and delegates with a null request.
     */
    public void print(OutputStream out, UiLanguage language) throws PssInternalException {
        PrintStream print = new EnhancedOutputStream(out).getUtf8PrintStream();
        print(null, print, language);
        
    }
    
    /**
     * Copies the entries into an ObjectWithParametersList configured for the language, which then
     * handles the listing or filter request. The updates-description element is passed as the only
     * CDATA element.
     */
    public void print(Element request, PrintStream print, UiLanguage language) throws PssInternalException {
        HashSet<String> cdataElements = new HashSet<String>();
        cdataElements.add("updates-description");
        ObjectWithParametersList<ServerWithUpdates> list = new ObjectWithParametersList<ServerWithUpdates>();
        list.addAll(this);
        list.setConfiguration(language);
        list.handleListOrFilterRequest(request, print, null, cdataElements, null, null);
    }

    public Element toXml(UiLanguage language) throws PssInternalException {
        return toXml(language, "rowset");
    }
    
    /**
     * Each entry adds its own XML child under a root with the given name, in list order.
     */
    public Element toXml(UiLanguage language, String rootName) throws PssInternalException {
        Element servers = new Element(rootName);
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            servers.addContent(server.toXml(language));
        }
        
        return servers;
    }
    
    public void setStatus(ServerStatus status) {
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            server.setStatus(status);
        }
    }

    public void setChecked(boolean checked) {
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            server.setChecked(checked);
        }
    }
    
    public String toString() {
        return new StringBuffer().append("servers\n").append(new EnhancedList(this).toNiceString("\n")).toString() ;
    }

  /**
   * For each pair, finds the entry for its server or creates one, then merges the pair into it. A
   * newly created entry is therefore also merged with the pair it was built from. When explicit is
   * set, the pair's update is also added to the entry's own update set.
   */
  public void updateNotCheckedServers(ServerUpdatePairList nonSelectedList, boolean explicit) throws PssInternalException {
      for (ServerUpdatePair nonSelected : nonSelectedList) {
          ServerWithUpdates serverWithUpdates = get(nonSelected.getServer());
          if (serverWithUpdates == null) {
              serverWithUpdates = new ServerWithUpdates(nonSelected.getUpdate(), nonSelected.getServer(), nonSelected.getStatus());
              add(serverWithUpdates);
          }
          serverWithUpdates.update(nonSelected);
          if (explicit) {
              serverWithUpdates.getUpdates().add(nonSelected.getUpdate());
          }
      }
      
  }
  
  /**
   * Returns true for an empty list, and stops at the first entry whose status is not up to date.
   */
  public boolean isAllUpToDate() {
      for (Object o : this) {
          ServerWithUpdates server = (ServerWithUpdates) o;
          if (!server.getStatus().isUpToDate()) {
              return false;
          }
      }
      
      return true;
  }

  /**
   * Validation comes first: a server missing from the list raises error 21345 and a disabled one
   * raises 21346, both before any flag changes. Dependents are computed and confirmed before any
   * checked flag is written, so a thrown error leaves the selection as it was.
   */
  public void updateServerSelection(GuiApi guiApi, DbServer dbServer, boolean check, DbServers otherIncludedServers) throws PssInternalException {
      ServerWithUpdates serverWithUpdates = get(dbServer);
      if (serverWithUpdates == null) {
          InfraException e = new InfraException(null, "server is not in servers list");
          e.setErrorNumber(21345);
          e.setParameter("name", dbServer.getName());
          e.addLogAdditionalParameter(dbServer.getNiceDescription());
          throw e;
      }
      if (serverWithUpdates.isDisabled()) {
          InfraException e = new InfraException(null, "update cannot be applied");
          e.setErrorNumber(21346);
          e.setParameter("name", dbServer.getName());
          throw e;
      }
      
      // notifyDependencies removes otherIncludedServers from this same dependServers object, so
      // servers already included elsewhere are neither reported nor toggled below.
      ServersWithUpdates dependServers =  getDependServers(dbServer, check);
      notifyDependencies(guiApi, dependServers, dbServer, check, otherIncludedServers);
      serverWithUpdates.setChecked(check);
 
      // Dependents take the same value as the chosen server: checking pulls them in and clearing
      // drops them.
      for (Object o : dependServers) {
          ServerWithUpdates changeServer = (ServerWithUpdates) o;
          changeServer.setChecked(check);
      }
  }
  
  
  private void notifyDependencies(GuiApi guiApi, ServersWithUpdates dependServers, DbServer dbServer, boolean check, DbServers otherIncludedServers)  throws PssInternalException {
      // Changes the caller's list in place; the toggle loop in updateServerSelection then sees the
      // reduced list.
      if (otherIncludedServers != null) {
          dependServers.removeAll(otherIncludedServers);
      }
      // With no dependents left there is nothing to approve, so the change goes ahead without a
      // prompt.
      if (dependServers.size() == 0) {
          return;
      }
      InfraException e = new InfraException(null, "approve dependecies change");
      e.setParameter("origin", dbServer.getName());
      e.setParameter("servers", dependServers.getNiceList());
      // Without a GUI the user cannot be asked, so the change is refused with the CLI error
      // number.
      if (!GuiApi.isGuiMode(guiApi)) {
          e.setErrorNumber(ERROR_CHECK_REQUIRED_CLI);
          throw e;
      }
      
      // The GUI error number differs depending on whether dependents are being added or removed.
      if (check) {
          e.setErrorNumber(ERROR_CHECK_REQUIRED_GUI);
      } else {
          e.setErrorNumber(ERROR_CLEAR_REQUIRED);
      }
      UiButtons buttons = new UiButtons();
      buttons.add(ButtonType.OK);
      buttons.add(ButtonType.CANCEL);
      NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
      UserResponse response = guiApi.signalUserAction(request, e);
      // OK accepts the change. Any other button, including CANCEL, signals a process abort
      // carrying the same exception.
      if (response.getButton().equals(ButtonType.OK)) {
          return;
      }
      guiApi.signalProcessAbort(e);
  }

  /**
   * Names are collected into an EnhancedSet, so a name that occurs twice is listed once.
   */
  private String getNiceList() throws PssInternalException {
      LinkedList<String> names = new LinkedList<String>();
      for (Object o : this) {
          ServerWithUpdates server = (ServerWithUpdates) o;
          names.add(server.getServer().getName());
      }
      
      return new EnhancedSet<String>(names).toNiceString();
  }
  
  /**
   * Two sources feed the same result list. Relevant servers are passed with onlyMandatory true,
   * and servers required dynamically by update manifests are passed with false.
   */
  private ServersWithUpdates getDependServers(DbServer dbServer, boolean check) throws PssInternalException {
      ServersWithUpdates dependencies = new ServersWithUpdates();
      addDependServers(true, dependencies, dbServer, check, getRelevantServers(dbServer, check));
      addDependServers(false, dependencies, dbServer, check, getDynamicRequired(dbServer, check));
      return dependencies;
  }
  
 /**
  * Servers that are not in this list are skipped. Each listed server decides, through
  * addDependServer, whether it joins the dependencies for this check or clear of dbServer.
  */
 private void addDependServers(boolean onlyMandatory, ServersWithUpdates dependencies, DbServer dbServer, boolean check, DbServers relevantServers) throws PssInternalException {
      for (DbServer relevant : relevantServers) {
          ServerWithUpdates server = get(relevant);
          if (server != null) {
              server.addDependServer(dependencies, check, dbServer, onlyMandatory);
          }
      }
  }
  
    private DbServers getRelevantServers(DbServer dbServer, boolean check) throws PssInternalException {
        ServerWithUpdates server = get(dbServer);
        // A listed server that is already up to date imposes no dependencies, so an empty set is
        // returned before any database lookup.
        if (server != null && server.getStatus().isUpToDate()) {
            return new DbServers();
        }
        DbServers relevant;
        if (check) {
            relevant = getRelevantServersForCheck(dbServer);
        } else {
            relevant = getRelevantServersForClear(dbServer);
        }
        // Takes the server out of its own dependency set.
        relevant.remove(dbServer);
        return relevant;
    }

    private DbServers getDynamicRequired(DbServer dbServer, boolean check) throws PssInternalException {
        DbServers required = new DbServers();
        // Scans the union of all updates in the list, not only those of dbServer. Manifests that
        // return null add nothing.
        for (Object o : getUpdates()) {
            Update update = (Update) o;
            DbServers added = update.getManifest().getDynamicRequired(dbServer, check);
            if (added != null) {
                required.addAll(added);
            }
        }
        
        required.remove(dbServer);
        return required;
    }
    
    private DbServers getRelevantServersForClear(DbServer dbServer) throws PssInternalException {
        DbServers relevant = new DbServers();
        ServerWithUpdates server = get(dbServer);
        // Clearing affects other servers only when the server's status is APPLY_MADATORY and it
        // hosts a FOCAL installation; otherwise the relevant set stays empty.
        if (!server.getStatus().equals(ServerStatus.APPLY_MADATORY)) {
            return relevant;
        }
        if (dbServer.getInstallations(false).filterByInstallationType(InstallationCode.FOCAL).size() == 0) {
            return relevant;
        }
        // Starts from every server cached under the same proxy.
        relevant = UpdatesCache.getAllServers(dbServer.getProxy());
       
        // Block-attach or upgrade updates widen the set to all servers, either when the proxy's
        // servers include the main server or when any update blocks attach for all.
        if (getUpdates().isContainingBlockAttach()  || getUpdates().isContainingUpgrade()) {
            DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            if (relevant.contains(mainServer) || getUpdates().isContainingBlockAttachAll()) {
                relevant = DbServers.loadAll(false, false);
            }
        }
        return relevant;
    }
    
    private DbServers getRelevantServersForCheck(DbServer dbServer) throws PssInternalException {
        // A block-attach-all update makes every FOCAL server in the system relevant, whatever its
        // proxy.
        if (getUpdates().isContainingBlockAttachAll()) {
            return DbInstallations.loadByTypeGlobal(InstallationCode.FOCAL, false).getServers();
        }
        
        // Otherwise only FOCAL servers behind the same proxy count.
        DbServers relevant = DbInstallations.loadByProxyAndType(dbServer.getProxy(), InstallationCode.FOCAL, false).getServers();
        if (getUpdates().isContainingBlockAttach()  || getUpdates().isContainingUpgrade()) {
            DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
            // When addIfNotExists reports that the main server was newly added, the FOCAL servers
            // behind the main server's proxy are pulled in as well. If the main server was already
            // in the set, this step is skipped.
            if (relevant.addIfNotExists(mainServer)) {
                DbServers mainFocals = DbInstallations.loadByProxyAndType(mainServer.getProxy(), InstallationCode.FOCAL, false).getServers();
                relevant.addIfNotExist(mainFocals);
            }
       }
        
       return relevant;
    }

    /**
     * Rebuilt on every call from the entries' current updates. getRelevantServersForClear and
     * getRelevantServersForCheck each call it up to three times.
     */
    private UpdatesSet getUpdates() throws PssInternalException {
        UpdatesSet updates = new UpdatesSet();
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            updates.addAll(server.getUpdates());
        }
        
        return updates;
    }
    
    /**
     * Builds a group tree rooted at "main". addedServers is shared across all groups, so a server
     * lands in the first group that reaches it, in this order: main, then each proxy, its focals
     * and its collectors. For example, a main server that is also a focal behind a proxy appears
     * only in the main group. In RESTART_INSTALL mode only the main server is considered.
     */
    public ServersGroupUpdatesInstaller  getInstallers (UpdatesApplyParameters parameters) throws PssInternalException {
        DbServers addedServers = new DbServers();
        ServersGroupUpdatesInstaller mainGroup = new ServersGroupUpdatesInstaller("main");

        DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
        addServerForInstaller(mainServer, addedServers, mainGroup, parameters);
        if (parameters.getMode().equals(UpdateClassMode.RESTART_INSTALL)) {
            return mainGroup;
        }
        
        // One subgroup per server that has the FOCAL component installation type, named "proxy "
        // followed by the server name.
        DbServers proxyI3fpServers = DbInstallations.loadByComponentInstallationTypeGlobal(RegisteredProductInfrastructure.TYPE_FOCAL, false).getServers();
        for (DbServer proxyI3fpServer : proxyI3fpServers) {
            ServersGroupUpdatesInstaller proxyGroup = new ServersGroupUpdatesInstaller(new StringBuffer().append("proxy ").append(proxyI3fpServer.getName()).toString());
            mainGroup.addSubGroup(proxyGroup);
            addServerForInstaller(proxyI3fpServer, addedServers, proxyGroup, parameters);
            addInstallersForProxy(addedServers, proxyGroup, proxyI3fpServer, parameters);
        }
        
        return mainGroup;
    }
    
    
    /**
     * Collectors are nested under focals rather than beside them, giving the path main, proxy,
     * focals, collectors.
     */
    private void addInstallersForProxy(DbServers addedServers,ServersGroupUpdatesInstaller proxyGroup, DbServer proxyI3fpServer, UpdatesApplyParameters parameters) throws PssInternalException {
        ServersGroupUpdatesInstaller focalsGroup = new ServersGroupUpdatesInstaller("focals");
        proxyGroup.addSubGroup(focalsGroup);
        DbServers focalServers = DbInstallations.loadByProxyAndType(proxyI3fpServer.getProxy(), InstallationCode.FOCAL, false).getServers();
        for (DbServer focalServer : focalServers) {
            addServerForInstaller(focalServer, addedServers, focalsGroup, parameters);
        }
         
         ServersGroupUpdatesInstaller collectorsGroup = new ServersGroupUpdatesInstaller("collectors");
        focalsGroup.addSubGroup(collectorsGroup);
        DbServers collectorServers = UpdatesCache.getAllServers(proxyI3fpServer.getProxy());
        for (DbServer collectorServer : collectorServers) {
            addServerForInstaller(collectorServer, addedServers, collectorsGroup, parameters);
        }
    }

    /**
     * Skips servers that are not in the list, unchecked ones, and ones already placed. A server
     * that is placed is recorded and registered with the progress tracker at 0 for the current
     * mode.
     */
    private void addServerForInstaller(DbServer dbServer, DbServers addedServers, ServersGroupUpdatesInstaller installer, UpdatesApplyParameters parameters) throws PssInternalException {
        ServerWithUpdates serverWithUpdates = get(dbServer);
        if (serverWithUpdates == null) {
            return;
        }
        if (!serverWithUpdates.isChecked()) {
            return;
        }
         
         if (addedServers.contains(dbServer)) {
             return;
        }
        
        installer.addServer(serverWithUpdates, parameters);
       addedServers.add(dbServer);
        parameters.getProgress().addServer(dbServer, 0, parameters.getMode());
    }

    /**
     * newUpdates and installedUpdates are shared accumulators passed to every entry, so the error
     * text shows whatever all the entries added to them.
     */
    public void checkCollides(GuiApi guiApi, boolean skipCollides) throws PssInternalException {
       if (skipCollides) {
           return;
       }
       UpdatesIds newUpdates = new UpdatesIds();
       UpdatesIds installedUpdates = new UpdatesIds();
       HashSet<String> collidesServers = new HashSet<String>();
       for (Object o : this) {
           ServerWithUpdates existing = (ServerWithUpdates) o;
            if (existing.checkCollides(newUpdates, installedUpdates)) {
                collidesServers.add(existing.getServer().getName());
            }
        }
        if (collidesServers.size() == 0) {
            return;
        }
        InfraException e = new InfraException(null, "collision error");
        e.setParameter("servers", new EnhancedSet(collidesServers).toNiceString());
        e.setParameter("new-updates", newUpdates.toString());
        e.setParameter("old-updates", installedUpdates.toString());
        // CLI mode cannot prompt, so a collision is a hard error there.
        if (!GuiApi.isGuiMode(guiApi)) {
             e.setErrorNumber(ERROR_COLLISION_CLI);
             throw e;
        }

        e.setErrorNumber(ERROR_COLLISION_GUI);
        UiButtons buttons = new UiButtons();
        buttons.add(ButtonType.IGNORE);
        buttons.add(ButtonType.ABORT);
        NotifyRequestMessageNotification request = new NotifyRequestMessageNotification(buttons, e.getUiMessage());
        UserResponse response = guiApi.signalUserAction(request, e);
        // IGNORE continues despite the collision. ABORT or any other answer signals a process
        // abort.
        if (response.getButton().equals(ButtonType.IGNORE)) {
            return;
        }
        guiApi.signalProcessAbort(e);
    }

    /**
     * Returns the checked servers in list order; if no entry is checked, the result is an empty
     * DbServers.
     */
    public DbServers getCheckedServers() {
        DbServers dbServers = new DbServers();
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            if (server.isChecked()) {
                dbServers.add(server.getServer());
            }
        }
        
        return dbServers;
    }

    /**
     * Disabled entries are left unchanged, the same rule updateServerSelection enforces by
     * rejecting disabled servers.
     */
    public void selectAll() {
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            if (!server.isDisabled()) {
                server.setChecked(true);
            }
        }
        
    }

    /**
     * Returns true if at least one server was found and removed; servers that are not in the list
     * are ignored.
     */
    public boolean removeAll(DbServers dbServers) {
        boolean removed = false;
        for (DbServer dbServer : dbServers) {
            if (remove(dbServer)) {
                removed = true;
            }
        }
        
        return removed;
    }

    public boolean remove(DbServer dbServer) {
       ServerWithUpdates server = get(dbServer);
       if (server != null) {
           remove(server);
           return true;
       }
       
       return false;
    }
    
    /**
     * Reorders in passes: entries with the registered product's main installation first, then that
     * product's FOCAL installations, then FOCAL installations of any product, then the rest. Each
     * pass removes what it takes, so an entry appears once, in the earliest pass it matches. For
     * example, a main server that also hosts FOCAL lands in the first group.
     */
    public void sortByPriority() throws PssInternalException {
        ServersWithUpdates sorted = new ServersWithUpdates();
        addSorted(sorted, RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_MAIN);
        addSorted(sorted, RegisteredProductInfrastructure.PRODUCT_CODE, InstallationCode.FOCAL);
        addSorted(sorted, null, InstallationCode.FOCAL);
        // Entries left after the three passes keep their relative order.
        sorted.addAll(this);
        clear();
        addAll(sorted);
    }

    private void addSorted(ServersWithUpdates sorted, ProductCode productCode, InstallationCode installationCode) throws PssInternalException {
        // Uses the iterator's remove so that matched entries can be moved out during the scan.
        Iterator<ServerWithUpdates> servers = iterator();
        while (servers.hasNext()) {
            ServerWithUpdates server = servers.next();
            DbInstallations serverInstallations = UpdatesCache.getInstallations(server.getServer());
            serverInstallations = serverInstallations.filterByInstallationType(installationCode);
            // A null product code matches installations of the given type from any product.
            if (productCode != null) {
                serverInstallations = serverInstallations.filterByProduct(productCode);
            }
            if (serverInstallations.size() > 0) {
                sorted.add(server);
                servers.remove();
            }
        }
    }

    /**
     * Only checked entries that have a non-null status in the map get their status replaced; all
     * other entries keep their current status.
     */
    public void updateByExplicitOnlyView(UpdatesSet explicitUpdates) throws PssInternalException {
        HashMap<DbServer, ServerStatus> upToDateServers = getServersUpToDateByExplicit(explicitUpdates);
        for (Object o : this) {
            ServerWithUpdates server = (ServerWithUpdates) o;
            if (!server.isChecked()) {
                continue;
            }
            ServerStatus status = upToDateServers.get(server.getServer());
            if (status == null) {
                continue;
            }
            server.setStatus(status);
        }
        
    }

    /**
     * Starts with every checked server mapped to null. An up-to-date pair records its status only
     * while its server is still in the map, and a pair that is not up to date removes the server
     * for good. Example: with A checked, U1 up to date on A sets its status, U2 not up to date
     * removes A, and a later up-to-date U3 cannot restore it. A checked server that no update
     * mentions stays mapped to null.
     */
    private HashMap<DbServer, ServerStatus> getServersUpToDateByExplicit(UpdatesSet explicitUpdates) throws PssInternalException {
        HashMap<DbServer, ServerStatus> upToDateServers = new HashMap<DbServer, ServerStatus>();
        for (DbServer server : getCheckedServers()) {
           upToDateServers.put(server, null); 
        }
        for (Object o : explicitUpdates) {
            Update update = (Update) o;
            for (ServerUpdatePair pair : update.getServersPerUpdate(null)) {
                if (pair.getStatus().isUpToDate()) {
                    if (upToDateServers.containsKey(pair.getServer())) {
                        upToDateServers.put(pair.getServer(), pair.getStatus());
                    }
                } else {
                    upToDateServers.remove(pair.getServer());
                }
            }
        }
        
        return upToDateServers;
    }

    // Raw adds go through the merging add as well.
    public boolean add(Object element) {
        // An element that is not a ServerWithUpdates fails the cast with ClassCastException before
        // anything is stored.
        return add((ServerWithUpdates) element);
    }
}
