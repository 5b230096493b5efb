/*
 * Builds the table that maps listener service IDs to handler classes. loadEntries first reads the
 * listener file into a JDOM root element. It then registers one handler class per service ID
 * through add, which packs the class name, the action "CLASS" and a clear-text flag into a new
 * MessageParmsData and passes it to MessageParms. The root element is kept in a static field
 * because add reads it for every registration, so it has to be loaded before the first add call.
 * Handler classes are looked up lazily into static per-class fields that persist across loads,
 * while every registration is redone on each call to loadEntries.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.infra.actionitem.HandlerActionItemProgress;
import com.sydalia.infra.actionitem.HandlerActionItemSimple;
import com.sydalia.infra.actionitem.HandlerActionItemStreaming;
import com.sydalia.infra.agents.HandlerAgentsProgress;
import com.sydalia.infra.agents.HandlerAgentsSimple;
import com.sydalia.infra.agents.HandlerAgentsStreaming;
import com.sydalia.infra.applications.HandlerApplicationsProgress;
import com.sydalia.infra.applications.HandlerApplicationsSimple;
import com.sydalia.infra.applications.HandlerApplicationsStreaming;
import com.sydalia.infra.cli.CliRequestHandler;
import com.sydalia.infra.cli.CliServerRequestHandler;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.cluster.HandlerClusterProgress;
import com.sydalia.infra.cluster.HandlerClusterSimple;
import com.sydalia.infra.cluster.HandlerClusterStreaming;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.communication.services.PongServer;
import com.sydalia.infra.communication.services.RequestDisableDirectRout;
import com.sydalia.infra.communication.services.ShutJVM;
import com.sydalia.infra.communication.services.TargetRouterServerClass;
import com.sydalia.infra.dashboard.HandlerDashboardSimple;
import com.sydalia.infra.dashboard.HandlerDashboardStreaming;
import com.sydalia.infra.dialogs.grouping.GroupDialog;
import com.sydalia.infra.dialogs.identifiers.DialogsIdMain;
import com.sydalia.infra.dialogs.locations.LocationsDialog;
import com.sydalia.infra.dialogs.sla.AvailabilitySlaDialog;
import com.sydalia.infra.dialogs.sla.PerformanceSlaDialog;
import com.sydalia.infra.downtime.requests.DTRequestsHandler;
import com.sydalia.infra.files.FilesRequestsHandler;
import com.sydalia.infra.i3focalpoint.GetListenerPorts;
import com.sydalia.infra.i3focalpoint.InfraGeneralHandler;
import com.sydalia.infra.i3focalpoint.ListLogs;
import com.sydalia.infra.i3focalpoint.TimeServer;
import com.sydalia.infra.informer.InformerHandler;
import com.sydalia.infra.infraRequest.InfraRequestHandler;
import com.sydalia.infra.license.LicensesHandlerSimple;
import com.sydalia.infra.license.LicensesHandlerStreaming;
import com.sydalia.infra.logger.HandlerLoggerSimple;
import com.sydalia.infra.logger.core.LogConfigUpdate;
import com.sydalia.infra.main.MainHandlerProgress;
import com.sydalia.infra.main.MainHandlerSimple;
import com.sydalia.infra.main.MainHandlerSimpleNoUser;
import com.sydalia.infra.main.core.UiAsdHandler;
import com.sydalia.infra.main.core.UiUpdateAsdPwAdapter;
import com.sydalia.infra.main.core.dispatch.MainRoutingHandler;
import com.sydalia.infra.main.core.dispatch.ProxyRoutingHandler;
import com.sydalia.infra.registry.RegistryNewHandler;
import com.sydalia.infra.registry.core.RegistryHandler;
import com.sydalia.infra.registry.editor.RegistryEditorHandler;
import com.sydalia.infra.renamemove.RenameMoveHandlerSimple;
import com.sydalia.infra.retriever.RetrieverHandlerStreaming;
import com.sydalia.infra.roles.RolesHandler;
import com.sydalia.infra.sdk.SdkHandler;
import com.sydalia.infra.sdk.core.i3fp.PlugInActionItems;
import com.sydalia.infra.sdk.core.i3fp.PlugInInternal;
import com.sydalia.infra.sdk.core.i3fp.PlugInPublish;
import com.sydalia.infra.sdk.core.i3fp.PlugInUpdate;
import com.sydalia.infra.sdk.core.i3fp.PlugOutActionItems;
import com.sydalia.infra.sdk.core.i3fp.PlugOutInternal;
import com.sydalia.infra.sdk.core.i3fp.PlugOutPublish;
import com.sydalia.infra.sdk.core.i3fp.PlugOutUpdate;
import com.sydalia.infra.security.SecurityHandler;
import com.sydalia.infra.services.ServicesHandler;
import com.sydalia.infra.setup.SetupProgressRequestsHandler;
import com.sydalia.infra.setup.SetupSimpleRequestsHandler;
import com.sydalia.infra.setup.requests.pmdb.RequestSwitchToPmdbOnManualSchema;
import com.sydalia.infra.sitemap.HandlerSiteMapProgress;
import com.sydalia.infra.sitemap.HandlerSiteMapSimple;
import com.sydalia.infra.sitemap.HandlerSiteMapStreaming;
import com.sydalia.infra.sts.HandlerStsSimple;
import com.sydalia.infra.sts.HandlerStsSimpleInternal;
import com.sydalia.infra.sts.requests.RequestClearApplicationsSlices;
import com.sydalia.infra.supportfiles.HandlerSupportProgress;
import com.sydalia.infra.supportfiles.HandlerSupportSimple;
import com.sydalia.infra.supportfiles.requests.RequestI3fpInternalSupport;
import com.sydalia.infra.supportfiles.requests.RequestListSortedFiles;
import com.sydalia.infra.supportfiles.requests.RequestMi3InternalSupport;
import com.sydalia.infra.thin.ThinHandlerSimple;
import com.sydalia.infra.thin.requests.RequestThinConsume;
import com.sydalia.infra.thin.requests.RequestThinInformSmartlink;
import com.sydalia.infra.thin.requests.RequestThinStatus;
import com.sydalia.infra.time.HandlerTimeSimple;
import com.sydalia.infra.time.requests.TimeZoneServer;
import com.sydalia.infra.tree.TreeHandler;
import com.sydalia.infra.ui.UiAccessHandler;
import com.sydalia.infra.update.HandlerUpdateProgress;
import com.sydalia.infra.update.HandlerUpdateSimple;
import com.sydalia.infra.update.HandlerUpdateStreaming;
import com.sydalia.infra.update.requests.internal.RequestServiceCopy;
import com.sydalia.infra.upgrade.v96xToV963.RequestRemoveOsProcess;
import com.sydalia.infra.upgrade.v96xToV963.UpgradeServerInformHandle;
import com.sydalia.infra.virtualization.VirtualizationHandlerSimple;
import com.sydalia.pw.processes.PwProcessesHandler;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.dbms.RunScriptOnPW;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LM;
import com.sydalia.shared.util.memory.ThreadsReporter;
import com.sydalia.shared.util.scheduler.SchedulerReporter;
import com.sydalia.shared.util.session.ListSessions;
import com.sydalia.shared.util.sync.SyncComm.DstJDBCMsgHandler;
import com.sydalia.shared.util.sync.SyncComm.SrcJDBCMsgHandler;
import com.sydalia.shared.util.sync.SyncHandler;
import com.sydalia.shared.util.sync.requests.RequestSyncAllBackward;
import com.sydalia.shared.util.taskpools.Reporter;

import org.jdom.Element;

/**
 * All members are static and nothing here creates an instance; loadEntries is the only public
 * member, and everything else runs from inside it.
 */
public class StaticListenerEntries {

    /**
     * Root of the listener file, null until loadEntries first gets past its first statement. add
     * hands it to updateTraceForStatic for every entry, so it must be set before any registration.
     * If loadListenerFile or getRootElement throws, the assignment never completes and the element
     * from any earlier load stays in place.
     */
    private static  Element m_entries = null;
    
    /**
     * Synchronized on the class, so two loads cannot interleave their add calls or replace
     * m_entries under each other. A repeat call rereads the file and registers every service ID
     * again, reusing the cached classes. A PssInternalException from the file load or from any add
     * stops the sequence: the earlier add calls of that run have already been made and the later
     * ones are not.
     */
    public static synchronized void loadEntries() throws PssInternalException {
        // The ID "in-x" serves only to build a MessageParmsData that can load the listener file;
        // this object is not passed to MessageParms here. The root element has to be stored before
        // the first add below, because add reads m_entries.
        m_entries = new MessageParmsData("in-x").loadListenerFile().getRootElement();
        // each handler class is resolved once and kept in its static cache field
        if (retrieverHandlerStreamingClassCache == null) {retrieverHandlerStreamingClassCache = new RetrieverHandlerStreaming[0].getClass().getComponentType();}
        // Worked trace of the pattern on a first load: the cache is null, so the component type of
        // RetrieverHandlerStreaming[] is stored, which is the RetrieverHandlerStreaming class
        // itself. add then builds MessageParmsData("in-infra-retriever-streaming") with class name
        // "com.sydalia.infra.retriever.RetrieverHandlerStreaming", action "CLASS" and clear text
        // false. On a later load the null check fails and only the add runs.
        add("in-infra-retriever-streaming", retrieverHandlerStreamingClassCache);
        // Java does not initialize a class when an array of that type is created, so this lookup
        // runs no static initializer of FilesRequestsHandler. getName in add does not initialize
        // the class either; the class is only named during registration.
        if (filesRequestsHandlerClassCache == null) {filesRequestsHandlerClassCache = new FilesRequestsHandler[0].getClass().getComponentType();}
        add("in-files-handler", filesRequestsHandlerClassCache);
        if (handlerLoggerSimpleClassCache == null) {handlerLoggerSimpleClassCache = new HandlerLoggerSimple[0].getClass().getComponentType();}
        // Service IDs are literal strings passed straight through add into MessageParmsData and
        // MessageParms. Nothing in this class checks them for duplicates or format, so each string
        // must be kept exactly as the ID it is meant to register.
        add("in-logger-simple", handlerLoggerSimpleClassCache);
        if (licensesHandlerSimpleClassCache == null) {licensesHandlerSimpleClassCache = new LicensesHandlerSimple[0].getClass().getComponentType();}
        add("in-license-simple", licensesHandlerSimpleClassCache);
        if (requestThinInformSmartlinkClassCache == null) {requestThinInformSmartlinkClassCache = new RequestThinInformSmartlink[0].getClass().getComponentType();}
        // The three thin request classes each get their own ID next to the general
        // ThinHandlerSimple entry, so each one becomes a separate MessageParmsData that carries
        // its own class name.
        add("in-thin-inform-smartlink", requestThinInformSmartlinkClassCache);
        if (thinHandlerSimpleClassCache == null) {thinHandlerSimpleClassCache = new ThinHandlerSimple[0].getClass().getComponentType();}
        add("in-thin-simple", thinHandlerSimpleClassCache);
        if (requestThinStatusClassCache == null) {requestThinStatusClassCache = new RequestThinStatus[0].getClass().getComponentType();}
        add("in-thin-status", requestThinStatusClassCache);
        if (requestThinConsumeClassCache == null) {requestThinConsumeClassCache = new RequestThinConsume[0].getClass().getComponentType();}
        add("in-thin-consume", requestThinConsumeClassCache);
        if (requestSwitchToPmdbOnManualSchemaClassCache == null) {requestSwitchToPmdbOnManualSchemaClassCache = new RequestSwitchToPmdbOnManualSchema[0].getClass().getComponentType();}
        add("in-switch-to-pmdb-manual-schema", requestSwitchToPmdbOnManualSchemaClassCache);
        if (listSessionsClassCache == null) {listSessionsClassCache = new ListSessions[0].getClass().getComponentType();}
        // ListSessions comes from com.sydalia.shared.util rather than com.sydalia.infra. Handlers
        // from other packages are registered in exactly the same way; only the import differs.
        add("in-list-sessions", listSessionsClassCache);
        if (driverRunThroughMainFromAnyProxyClassCache == null) {driverRunThroughMainFromAnyProxyClassCache = new DriverRunThroughMainFromAnyProxy[0].getClass().getComponentType();}
        // The CLI driver class is registered like any other handler. Its ID is the only thing that
        // separates it from the CLI entries registered further down.
        add("in-cli-driver-through-main", driverRunThroughMainFromAnyProxyClassCache);
        if (renameMoveHandlerSimpleClassCache == null) {renameMoveHandlerSimpleClassCache = new RenameMoveHandlerSimple[0].getClass().getComponentType();}
        add("in-rename-move-simple", renameMoveHandlerSimpleClassCache);
        
        if (infraGeneralHandlerClassCache == null) {infraGeneralHandlerClassCache = new InfraGeneralHandler[0].getClass().getComponentType();}
        // Blank lines only group the calls visually. The add calls run in textual order, and apart
        // from sharing m_entries no call depends on the ones before it.
        add("in-infra-handler", infraGeneralHandlerClassCache);
        if (handlerStsSimpleInternalClassCache == null) {handlerStsSimpleInternalClassCache = new HandlerStsSimpleInternal[0].getClass().getComponentType();}
        // The third argument true sets allowClearText on this entry. Exactly six calls in this
        // method pass true: in-nrt-simple-internal, in-target-router, in-update-all,
        // in-server-security-handler, in-check-listener-id and in-ping-pong. Every other call goes
        // through the two-argument overload, which passes false.
        add("in-nrt-simple-internal", handlerStsSimpleInternalClassCache, true);
        if (handlerStsSimpleClassCache == null) {handlerStsSimpleClassCache = new HandlerStsSimple[0].getClass().getComponentType();}
        // The internal STS entry sits just above and differs from this one both in class and in
        // the clear-text flag, which here defaults to false.
        add("in-nrt-simple", handlerStsSimpleClassCache);
        if (mainHandlerSimpleNoUserClassCache == null) {mainHandlerSimpleNoUserClassCache = new MainHandlerSimpleNoUser[0].getClass().getComponentType();}
        // "in-main-simple-handler" is bound to MainHandlerSimpleNoUser, while the ID with the
        // "-with-user" suffix is bound to MainHandlerSimple. The ID string is the key handed to
        // MessageParms, so changing either string changes which ID resolves to which class.
        add("in-main-simple-handler", mainHandlerSimpleNoUserClassCache);
        if (mainHandlerSimpleClassCache == null) {mainHandlerSimpleClassCache = new MainHandlerSimple[0].getClass().getComponentType();}
        add("in-main-simple-handler-with-user", mainHandlerSimpleClassCache);
        if (mainHandlerProgressClassCache == null) {mainHandlerProgressClassCache = new MainHandlerProgress[0].getClass().getComponentType();}
        // The progress variant of the main handler gets its own ID, so three main entries are
        // registered in all.
        add("in-main-progress-handler", mainHandlerProgressClassCache);

        if (handlerActionItemStreamingClassCache == null) {handlerActionItemStreamingClassCache = new HandlerActionItemStreaming[0].getClass().getComponentType();}
        // Action items are registered in three variants, streaming, progress and simple, each
        // under its own ID. The same three-way split recurs for agents, update, applications and
        // cluster. Sitemap uses unrelated IDs for its variants, and dashboard has only two.
        add("in-action-item-streaming", handlerActionItemStreamingClassCache);
        if (handlerActionItemProgressClassCache == null) {handlerActionItemProgressClassCache = new HandlerActionItemProgress[0].getClass().getComponentType();}
        add("in-action-item-progress",handlerActionItemProgressClassCache);
        if (handlerActionItemSimpleClassCache == null) {handlerActionItemSimpleClassCache = new HandlerActionItemSimple[0].getClass().getComponentType();}
        add("in-action-item-simple",handlerActionItemSimpleClassCache);
                
        if (handlerSiteMapProgressClassCache == null) {handlerSiteMapProgressClassCache = new HandlerSiteMapProgress[0].getClass().getComponentType();}
        // The pairing is fixed by these literal IDs, not by the class-name suffixes:
        // "in-sitemap-simple" gets HandlerSiteMapProgress, "in-installer-online" gets
        // HandlerSiteMapSimple, and the streaming variant is registered much later under
        // "in-start-point".
        add("in-sitemap-simple", handlerSiteMapProgressClassCache);
        if (handlerSiteMapSimpleClassCache == null) {handlerSiteMapSimpleClassCache = new HandlerSiteMapSimple[0].getClass().getComponentType();}
        add("in-installer-online", handlerSiteMapSimpleClassCache);

        if (cliRequestHandlerClassCache == null) {cliRequestHandlerClassCache = new CliRequestHandler[0].getClass().getComponentType();}
        // The CLI request handler gets a plain entry with clear text off. A second CLI-package
        // class, CliServerRequestHandler, is registered later under "in-server-security-handler"
        // with clear text on.
        add("in-cli-handler", cliRequestHandlerClassCache);

        if (requestI3fpInternalSupportClassCache == null) {requestI3fpInternalSupportClassCache = new RequestI3fpInternalSupport[0].getClass().getComponentType();}
        // The two support-data request classes are registered under their own IDs, separate from
        // the general support handlers registered below under "in-support" and
        // "in-support-simple".
        add("in-i3fp-support-data", requestI3fpInternalSupportClassCache);
        if (requestMi3InternalSupportClassCache == null) {requestMi3InternalSupportClassCache = new RequestMi3InternalSupport[0].getClass().getComponentType();}
        add("in-mi3-support-data", requestMi3InternalSupportClassCache);
        if (dtRequestsHandlerClassCache == null) {dtRequestsHandlerClassCache = new DTRequestsHandler[0].getClass().getComponentType();}
        // The downtime requests handler gets a single ID, with no simple, progress or streaming
        // split.
        add("in-downtime", dtRequestsHandlerClassCache);

        if (lmClassCache == null) {lmClassCache = new LM[0].getClass().getComponentType();}
        add("in-lm", lmClassCache);
        if (licensesHandlerStreamingClassCache == null) {licensesHandlerStreamingClassCache = new LicensesHandlerStreaming[0].getClass().getComponentType();}
        // The streaming licenses handler goes under the plural "in-licenses", while the simple one
        // was registered near the top as "in-license-simple"; the two IDs differ in more than a
        // suffix.
        add("in-licenses", licensesHandlerStreamingClassCache);    
        
        if (handlerSupportProgressClassCache == null) {handlerSupportProgressClassCache = new HandlerSupportProgress[0].getClass().getComponentType();}
        // The support handler comes in a progress and a simple variant; "in-support" without a
        // suffix names the progress class.
        add("in-support", handlerSupportProgressClassCache);
        if (handlerSupportSimpleClassCache == null) {handlerSupportSimpleClassCache = new HandlerSupportSimple[0].getClass().getComponentType();}
        add("in-support-simple", handlerSupportSimpleClassCache);
        if (threadsReporterClassCache == null) {threadsReporterClassCache = new ThreadsReporter[0].getClass().getComponentType();}
        // ThreadsReporter, Reporter and SchedulerReporter come from com.sydalia.shared.util and
        // are registered under three "in-list-" IDs with clear text off.
        add("in-list-threads", threadsReporterClassCache);
        if (reporterClassCache == null) {reporterClassCache = new Reporter[0].getClass().getComponentType();}
        add("in-list-taskpools", reporterClassCache);
        if (schedulerReporterClassCache == null) {schedulerReporterClassCache = new SchedulerReporter[0].getClass().getComponentType();}
        add("in-list-scheduler", schedulerReporterClassCache);
        if (shutJVMClassCache == null) {shutJVMClassCache = new ShutJVM[0].getClass().getComponentType();}
        // ShutJVM is registered with the default flag, so this entry's MessageParmsData has
        // allowClearText false.
        add("in-shutdown-listener", shutJVMClassCache);
        if (listLogsClassCache == null) {listLogsClassCache = new ListLogs[0].getClass().getComponentType();}
        add("in-list-logs", listLogsClassCache);

        if (handlerAgentsStreamingClassCache == null) {handlerAgentsStreamingClassCache = new HandlerAgentsStreaming[0].getClass().getComponentType();}
        // The agents handlers follow the three-variant scheme, each class with its own ID and its
        // own MessageParmsData.
        add("in-agents-streaming", handlerAgentsStreamingClassCache);
        if (handlerAgentsProgressClassCache == null) {handlerAgentsProgressClassCache = new HandlerAgentsProgress[0].getClass().getComponentType();}
        add("in-agents-progress", handlerAgentsProgressClassCache);
        if (handlerAgentsSimpleClassCache == null) {handlerAgentsSimpleClassCache = new HandlerAgentsSimple[0].getClass().getComponentType();}
        add("in-agents-simple", handlerAgentsSimpleClassCache);        
        
        if (targetRouterServerClassClassCache == null) {targetRouterServerClassClassCache = new TargetRouterServerClass[0].getClass().getComponentType();}
        // The router entry is the second of the six registered with allowClearText true.
        add("in-target-router", targetRouterServerClassClassCache, true);
        if (timeZoneServerClassCache == null) {timeZoneServerClassCache = new TimeZoneServer[0].getClass().getComponentType();}
        // Three time-related classes from two packages are registered under three distinct IDs:
        // time zone, simple time and time server.
        add("in-get-tz", timeZoneServerClassCache);
        if (handlerTimeSimpleClassCache == null) {handlerTimeSimpleClassCache = new HandlerTimeSimple[0].getClass().getComponentType();}
        add("in-time-simple", handlerTimeSimpleClassCache);
        if (timeServerClassCache == null) {timeServerClassCache = new TimeServer[0].getClass().getComponentType();}
        add("in-time-server", timeServerClassCache);
        if (getListenerPortsClassCache == null) {getListenerPortsClassCache = new GetListenerPorts[0].getClass().getComponentType();}
        // GetListenerPorts is registered like the rest; its name alone does not change how add
        // builds its entry.
        add("in-get-listener-ports", getListenerPortsClassCache);
        if (infraRequestHandlerClassCache == null) {infraRequestHandlerClassCache = new InfraRequestHandler[0].getClass().getComponentType();}
        add("in-infra", infraRequestHandlerClassCache);
        if (cacheUpdateClassCache == null) {cacheUpdateClassCache = new CacheUpdate[0].getClass().getComponentType();}
        // CacheUpdate is registered with allowClearText true, unlike the update handler variants
        // that follow.
        add("in-update-all", cacheUpdateClassCache, true);    
        if (handlerUpdateProgressClassCache == null) {handlerUpdateProgressClassCache = new HandlerUpdateProgress[0].getClass().getComponentType();}
        // The update handlers use the three-variant scheme; together with "in-update-all" above,
        // four update IDs are registered.
        add("in-update-progress", handlerUpdateProgressClassCache);    
        if (handlerUpdateStreamingClassCache == null) {handlerUpdateStreamingClassCache = new HandlerUpdateStreaming[0].getClass().getComponentType();}
        add("in-update-streaming", handlerUpdateStreamingClassCache);    
        if (handlerUpdateSimpleClassCache == null) {handlerUpdateSimpleClassCache = new HandlerUpdateSimple[0].getClass().getComponentType();}
        add("in-update-simple", handlerUpdateSimpleClassCache);    
     
        if (handlerApplicationsSimpleClassCache == null) {handlerApplicationsSimpleClassCache = new HandlerApplicationsSimple[0].getClass().getComponentType();}
        // Applications handlers: simple, streaming and progress, in that order. Only the IDs tell
        // them apart in the table.
        add("in-applications-simple", handlerApplicationsSimpleClassCache);        
        if (handlerApplicationsStreamingClassCache == null) {handlerApplicationsStreamingClassCache = new HandlerApplicationsStreaming[0].getClass().getComponentType();}
        add("in-applications-streaming", handlerApplicationsStreamingClassCache);        
        if (handlerApplicationsProgressClassCache == null) {handlerApplicationsProgressClassCache = new HandlerApplicationsProgress[0].getClass().getComponentType();}
        add("in-applications-progress", handlerApplicationsProgressClassCache);        

        if (logConfigUpdateClassCache == null) {logConfigUpdateClassCache = new LogConfigUpdate[0].getClass().getComponentType();}
        // The logger-configuration update entry is separate from the simple logger handler
        // registered near the top under "in-logger-simple".
        add("in-update-logger-conf", logConfigUpdateClassCache);    

        if (registryHandlerClassCache == null) {registryHandlerClassCache = new RegistryHandler[0].getClass().getComponentType();}
        // Three registry classes from three packages get three IDs: "in-registry",
        // "in-new-registry" and "in-registry-editor".
        add("in-registry", registryHandlerClassCache);        
        if (registryNewHandlerClassCache == null) {registryNewHandlerClassCache = new RegistryNewHandler[0].getClass().getComponentType();}
        add("in-new-registry", registryNewHandlerClassCache);        
        if (registryEditorHandlerClassCache == null) {registryEditorHandlerClassCache = new RegistryEditorHandler[0].getClass().getComponentType();}
        add("in-registry-editor", registryEditorHandlerClassCache);    

        if (srcJDBCMsgHandlerClassCache == null) {srcJDBCMsgHandlerClassCache = new SrcJDBCMsgHandler[0].getClass().getComponentType();}
        // The source and destination JDBC message handlers are registered separately, followed by
        // the general sync handler. Their class names are imported through SyncComm, and add
        // records each one by getName.
        add("in-sync-src-handler", srcJDBCMsgHandlerClassCache);        
        if (dstJDBCMsgHandlerClassCache == null) {dstJDBCMsgHandlerClassCache = new DstJDBCMsgHandler[0].getClass().getComponentType();}
        add("in-sync-dst-handler", dstJDBCMsgHandlerClassCache);        
        if (syncHandlerClassCache == null) {syncHandlerClassCache = new SyncHandler[0].getClass().getComponentType();}
        add("in-sync-handler", syncHandlerClassCache);    
        
        if (requestSyncAllBackwardClassCache == null) {requestSyncAllBackwardClassCache = new RequestSyncAllBackward[0].getClass().getComponentType();}
        // The backward sync-all request gets its own ID apart from "in-sync-handler".
        add("in-sync-all", requestSyncAllBackwardClassCache);
        
        if (groupDialogClassCache == null) {groupDialogClassCache = new GroupDialog[0].getClass().getComponentType();}
        // Five dialog classes follow, each with its own ID; none of them uses the clear-text flag.
        add("in-grouping", groupDialogClassCache);            
        if (performanceSlaDialogClassCache == null) {performanceSlaDialogClassCache = new PerformanceSlaDialog[0].getClass().getComponentType();}
        add("in-performance-sla", performanceSlaDialogClassCache);            
        if (availabilitySlaDialogClassCache == null) {availabilitySlaDialogClassCache = new AvailabilitySlaDialog[0].getClass().getComponentType();}
        add("in-availability-sla", availabilitySlaDialogClassCache);            
        if (locationsDialogClassCache == null) {locationsDialogClassCache = new LocationsDialog[0].getClass().getComponentType();}
        add("in-locations", locationsDialogClassCache);        
        if (dialogsIdMainClassCache == null) {dialogsIdMainClassCache = new DialogsIdMain[0].getClass().getComponentType();}
        add("in-identifiers", dialogsIdMainClassCache);        
        
        if (sdkHandlerClassCache == null) {sdkHandlerClassCache = new SdkHandler[0].getClass().getComponentType();}
        // SdkHandler gets a single entry, separate from the plug-in and plug-out request classes
        // that follow.
        add("in-sdk", sdkHandlerClassCache);   
        if (plugInInternalClassCache == null) {plugInInternalClassCache = new PlugInInternal[0].getClass().getComponentType();}
        // The eight plug entries form mirrored pairs: internal, publish, update and
        // get-action-items each have one PlugIn and one PlugOut class, with IDs that differ only
        // in "in" versus "out".
        add("in-plug-in-internal", plugInInternalClassCache);   
        if (plugInPublishClassCache == null) {plugInPublishClassCache = new PlugInPublish[0].getClass().getComponentType();}
        add("in-plug-in-publish", plugInPublishClassCache);   
        if (plugInUpdateClassCache == null) {plugInUpdateClassCache = new PlugInUpdate[0].getClass().getComponentType();}
        add("in-plug-in-update", plugInUpdateClassCache);   
        if (plugInActionItemsClassCache == null) {plugInActionItemsClassCache = new PlugInActionItems[0].getClass().getComponentType();}
        add("in-plug-in-get-action-items", plugInActionItemsClassCache);   
        if (plugOutInternalClassCache == null) {plugOutInternalClassCache = new PlugOutInternal[0].getClass().getComponentType();}
        add("in-plug-out-internal", plugOutInternalClassCache);   
        if (plugOutPublishClassCache == null) {plugOutPublishClassCache = new PlugOutPublish[0].getClass().getComponentType();}
        add("in-plug-out-publish", plugOutPublishClassCache);   
        if (plugOutUpdateClassCache == null) {plugOutUpdateClassCache = new PlugOutUpdate[0].getClass().getComponentType();}
        add("in-plug-out-update", plugOutUpdateClassCache);   
        if (plugOutActionItemsClassCache == null) {plugOutActionItemsClassCache = new PlugOutActionItems[0].getClass().getComponentType();}
        add("in-plug-out-get-action-items", plugOutActionItemsClassCache);   
                
        if (treeHandlerClassCache == null) {treeHandlerClassCache = new TreeHandler[0].getClass().getComponentType();}
        // From here the tree, informer, setup and roles handlers are registered one per ID.
        add("in-tree", treeHandlerClassCache);  
        if (informerHandlerClassCache == null) {informerHandlerClassCache = new InformerHandler[0].getClass().getComponentType();}
        add("in-informer", informerHandlerClassCache);   
        if (setupProgressRequestsHandlerClassCache == null) {setupProgressRequestsHandlerClassCache = new SetupProgressRequestsHandler[0].getClass().getComponentType();}
        // Setup comes in a progress and a simple variant only, with no streaming entry.
        add("in-setup-progress", setupProgressRequestsHandlerClassCache);   
        if (setupSimpleRequestsHandlerClassCache == null) {setupSimpleRequestsHandlerClassCache = new SetupSimpleRequestsHandler[0].getClass().getComponentType();}
        add("in-setup-simple", setupSimpleRequestsHandlerClassCache);   
        if (rolesHandlerClassCache == null) {rolesHandlerClassCache = new RolesHandler[0].getClass().getComponentType();}
        add("in-roles", rolesHandlerClassCache);    
        if (handlerClusterProgressClassCache == null) {handlerClusterProgressClassCache = new HandlerClusterProgress[0].getClass().getComponentType();}
        // The cluster handlers are the last group in this method that uses the three-variant
        // scheme.
        add("in-cluster-progress", handlerClusterProgressClassCache);    
        if (handlerClusterSimpleClassCache == null) {handlerClusterSimpleClassCache = new HandlerClusterSimple[0].getClass().getComponentType();}
        add("in-cluster-simple", handlerClusterSimpleClassCache);    
        if (handlerClusterStreamingClassCache == null) {handlerClusterStreamingClassCache = new HandlerClusterStreaming[0].getClass().getComponentType();}
        add("in-cluster-streaming", handlerClusterStreamingClassCache);                  
        
        
        if (securityHandlerClassCache == null) {securityHandlerClassCache = new SecurityHandler[0].getClass().getComponentType();}
        // SecurityHandler is registered with clear text off. The next entry, despite its similar
        // ID, is a CLI-package class with clear text on.
        add("in-security-handler", securityHandlerClassCache); 

        if (cliServerRequestHandlerClassCache == null) {cliServerRequestHandlerClassCache = new CliServerRequestHandler[0].getClass().getComponentType();}
        // CliServerRequestHandler is the fourth entry registered with allowClearText true.
        add("in-server-security-handler", cliServerRequestHandlerClassCache, true); 
        if (handlerSiteMapStreamingClassCache == null) {handlerSiteMapStreamingClassCache = new HandlerSiteMapStreaming[0].getClass().getComponentType();}
        // "in-start-point" resolves to HandlerSiteMapStreaming, the third sitemap variant.
        add("in-start-point", handlerSiteMapStreamingClassCache);    
        if (pwProcessesHandlerClassCache == null) {pwProcessesHandlerClassCache= new PwProcessesHandler[0].getClass().getComponentType();}
        // PwProcessesHandler, from the com.sydalia.pw package, is registered the same way as the
        // infra handlers.
        add("in-pw-processes", pwProcessesHandlerClassCache);   
        if (proxyRoutingHandlerClassCache == null) {proxyRoutingHandlerClassCache = new ProxyRoutingHandler[0].getClass().getComponentType();}
        // The proxy and main routing handlers are two separate entries with two IDs, both from the
        // dispatch package.
        add("in-proxy-routing", proxyRoutingHandlerClassCache);
        if (mainRoutingHandlerClassCache == null) {mainRoutingHandlerClassCache = new MainRoutingHandler[0].getClass().getComponentType();}
        add("in-main-routing", mainRoutingHandlerClassCache);
        if (handlerDashboardStreamingClassCache == null) {handlerDashboardStreamingClassCache = new HandlerDashboardStreaming[0].getClass().getComponentType();}
        // Dashboard registers a streaming class under the bare ID and a simple class under the
        // "-simple" suffix.
        add("in-dashboard", handlerDashboardStreamingClassCache);
        if (handlerDashboardSimpleClassCache == null) {handlerDashboardSimpleClassCache = new HandlerDashboardSimple[0].getClass().getComponentType();}
        add("in-dashboard-simple", handlerDashboardSimpleClassCache);
        if (uiAccessHandlerClassCache == null) {uiAccessHandlerClassCache = new UiAccessHandler[0].getClass().getComponentType();}
        add("in-ui-access", uiAccessHandlerClassCache);
        if (requestListSortedFilesClassCache == null) {requestListSortedFilesClassCache = new RequestListSortedFiles[0].getClass().getComponentType();}
        // RequestListSortedFiles is a supportfiles request class, but it gets its own ID instead
        // of going under "in-support".
        add("in-support-list-files", requestListSortedFilesClassCache);
        if (listenerIdCheckClassCache == null) {listenerIdCheckClassCache = new ListenerIdCheck[0].getClass().getComponentType();}
        // The listener-ID check is registered with allowClearText true.
        add("in-check-listener-id", listenerIdCheckClassCache, true);
        if (pongServerClassCache == null) {pongServerClassCache = new PongServer[0].getClass().getComponentType();}
        // The ping-pong entry is the last of the six registered with allowClearText true.
        add("in-ping-pong", pongServerClassCache, true);
        if (requestDisableDirectRoutClassCache == null) {requestDisableDirectRoutClassCache = new RequestDisableDirectRout[0].getClass().getComponentType();}
        add("in-disable-direct-rout", requestDisableDirectRoutClassCache);
        if (servicesHandlerClassCache == null) {servicesHandlerClassCache = new ServicesHandler[0].getClass().getComponentType();}
        // ServicesHandler and VirtualizationHandlerSimple below are single entries with default
        // flags.
        add("in-services", servicesHandlerClassCache);
        if (virtualizationHandlerSimpleClassCache == null) {virtualizationHandlerSimpleClassCache = new VirtualizationHandlerSimple[0].getClass().getComponentType();}
        add("in-virtualization-simple", virtualizationHandlerSimpleClassCache);
        if (uiAsdHandlerClassCache == null) {uiAsdHandlerClassCache = new UiAsdHandler[0].getClass().getComponentType();}
        add("in-ui-handle-asd", uiAsdHandlerClassCache);
        if (uiUpdateAsdPwAdapterClassCache == null) {uiUpdateAsdPwAdapterClassCache = new UiUpdateAsdPwAdapter[0].getClass().getComponentType();}
        // The two UI ASD classes come from the main.core package and are registered under separate
        // "in-ui-" IDs.
        add("in-ui-update-pw-adapter", uiUpdateAsdPwAdapterClassCache);
 
        if (runScriptOnPWClassCache == null) {runScriptOnPWClassCache = new RunScriptOnPW[0].getClass().getComponentType();}
        // RunScriptOnPW comes from com.sydalia.shared.util.dbms and is registered as a handler
        // like the others.
        add("in-run-sql-script-on-pw", runScriptOnPWClassCache);
        if (requestClearApplicationsSlicesClassCache == null) {requestClearApplicationsSlicesClassCache = new RequestClearApplicationsSlices[0].getClass().getComponentType();}
        // The ID says "environments" while the class name says "Applications"; the literal ID is
        // what gets registered.
        add("in-clear-environments-slices", requestClearApplicationsSlicesClassCache);

        if (requestServiceCopyClassCache == null) {requestServiceCopyClassCache = new RequestServiceCopy[0].getClass().getComponentType();}
        // The service-copy request comes from the update package's internal requests, but it has
        // its own ID rather than one of the update handler IDs.
        add("in-service-copy", requestServiceCopyClassCache);  
        if (upgradeServerInformHandleClassCache == null) {upgradeServerInformHandleClassCache = new UpgradeServerInformHandle[0].getClass().getComponentType();}
        add("in-upgrade-inform", upgradeServerInformHandleClassCache);  
        if (requestRemoveOsProcessClassCache == null) {requestRemoveOsProcessClassCache = new RequestRemoveOsProcess[0].getClass().getComponentType();}
        // Last registration; after it returns, every cache field in this class has been set and
        // later loads skip all the class lookups.
        add("in-remove-os-pw-process", requestRemoveOsProcessClassCache);  
    }

    /**
     * The fields are raw Class. Passing one to add's Class<? extends ServerClassInterface>
     * parameter is an unchecked conversion, so the compiler does not check that bound for these
     * registrations. They are written only inside the synchronized loadEntries and only while
     * null.
     */
    private static Class retrieverHandlerStreamingClassCache = null;
    private static Class filesRequestsHandlerClassCache = null;
    private static Class handlerLoggerSimpleClassCache = null;
    private static Class licensesHandlerSimpleClassCache = null;
    private static Class requestThinInformSmartlinkClassCache = null;   
    private static Class thinHandlerSimpleClassCache = null;   
    private static Class requestThinStatusClassCache = null;   
    private static Class requestThinConsumeClassCache = null;  
    private static Class requestSwitchToPmdbOnManualSchemaClassCache = null;  
    private static Class listSessionsClassCache = null; 
    private static Class driverRunThroughMainFromAnyProxyClassCache = null;
    private static Class renameMoveHandlerSimpleClassCache = null;
    private static Class infraGeneralHandlerClassCache = null;
    private static Class handlerStsSimpleInternalClassCache = null;
    private static Class handlerStsSimpleClassCache = null;
    private static Class mainHandlerSimpleNoUserClassCache = null;
    private static Class mainHandlerSimpleClassCache = null;
    private static Class mainHandlerProgressClassCache = null; 
    private static Class handlerActionItemStreamingClassCache = null;  
    private static Class handlerActionItemProgressClassCache = null;
    private static Class handlerActionItemSimpleClassCache = null;
    private static Class handlerSiteMapProgressClassCache = null; 
    private static Class handlerSiteMapSimpleClassCache = null; 
    private static Class cliRequestHandlerClassCache = null;
    private static Class requestI3fpInternalSupportClassCache = null;
    private static Class requestMi3InternalSupportClassCache = null;
    private static Class dtRequestsHandlerClassCache = null;     
    private static Class lmClassCache = null;
    private static Class licensesHandlerStreamingClassCache = null;
    private static Class handlerSupportProgressClassCache = null;
    private static Class handlerSupportSimpleClassCache = null;
    private static Class threadsReporterClassCache = null;
    private static Class reporterClassCache = null;
    private static Class schedulerReporterClassCache = null;
    private static Class shutJVMClassCache = null;
    private static Class listLogsClassCache = null;
    private static Class handlerAgentsStreamingClassCache = null;
    private static Class handlerAgentsProgressClassCache = null;
    private static Class handlerAgentsSimpleClassCache = null;
    private static Class targetRouterServerClassClassCache = null;
    private static Class timeZoneServerClassCache = null;
    private static Class  handlerTimeSimpleClassCache = null;
    private static Class timeServerClassCache = null;
    private static Class getListenerPortsClassCache = null;
    private static Class infraRequestHandlerClassCache = null;
    private static Class cacheUpdateClassCache = null;
    private static Class handlerUpdateProgressClassCache = null;
    private static Class handlerUpdateStreamingClassCache = null;
    private static Class handlerUpdateSimpleClassCache = null;
    private static Class handlerApplicationsSimpleClassCache = null;
    private static Class handlerApplicationsStreamingClassCache = null;
    private static Class handlerApplicationsProgressClassCache = null;
    private static Class logConfigUpdateClassCache = null;
    private static Class registryHandlerClassCache = null;
    private static Class registryNewHandlerClassCache = null;
    private static Class registryEditorHandlerClassCache = null;
    private static Class srcJDBCMsgHandlerClassCache = null;
    private static Class dstJDBCMsgHandlerClassCache = null;
    private static Class syncHandlerClassCache = null;
    private static Class requestSyncAllBackwardClassCache = null;
    private static Class groupDialogClassCache = null;
    private static Class performanceSlaDialogClassCache = null;
    private static Class availabilitySlaDialogClassCache = null; 
    private static Class locationsDialogClassCache = null; 
    private static Class dialogsIdMainClassCache = null; 
    private static Class sdkHandlerClassCache = null;
    private static Class plugInInternalClassCache = null;
    private static Class plugInPublishClassCache = null;
    private static Class plugInUpdateClassCache = null;
    private static Class plugInActionItemsClassCache = null;
    private static Class plugOutInternalClassCache = null;
    private static Class plugOutPublishClassCache = null;
    private static Class plugOutUpdateClassCache = null;
    private static Class plugOutActionItemsClassCache = null;
    private static Class treeHandlerClassCache = null;
    private static Class informerHandlerClassCache = null;
    private static Class setupProgressRequestsHandlerClassCache = null;
    private static Class setupSimpleRequestsHandlerClassCache = null;
    private static Class rolesHandlerClassCache = null;
    private static Class handlerClusterProgressClassCache = null;
    private static Class handlerClusterSimpleClassCache = null;
    private static Class handlerClusterStreamingClassCache = null;    
    private static Class securityHandlerClassCache = null;
    private static Class cliServerRequestHandlerClassCache = null;
    private static Class handlerSiteMapStreamingClassCache = null;
    private static Class pwProcessesHandlerClassCache = null;
    private static Class proxyRoutingHandlerClassCache = null;
    private static Class mainRoutingHandlerClassCache = null;
    private static Class handlerDashboardStreamingClassCache = null;
    private static Class handlerDashboardSimpleClassCache = null;
    private static Class uiAccessHandlerClassCache = null;
    private static Class requestListSortedFilesClassCache = null;
    private static Class listenerIdCheckClassCache = null;
    private static Class pongServerClassCache = null;
    private static Class requestDisableDirectRoutClassCache = null;
    private static Class servicesHandlerClassCache = null;
    private static Class virtualizationHandlerSimpleClassCache = null;
    private static Class uiAsdHandlerClassCache = null;
    private static Class uiUpdateAsdPwAdapterClassCache = null;
    private static Class runScriptOnPWClassCache = null;
    private static Class requestClearApplicationsSlicesClassCache = null;
    private static Class requestServiceCopyClassCache = null;
    private static Class upgradeServerInformHandleClassCache = null;
    /**
     * One field per handler class: 104 in all, starting at retrieverHandlerStreamingClassCache.
     * None is ever reset to null, so a class found once stays cached for the life of the class
     * loader.
     */
    private static Class requestRemoveOsProcessClassCache = null;
    
    /**
     * Clear-text default: delegates with allowClearText false, which is what most entries in
     * loadEntries use.
     */
    private static void add(
            String serviceId,
            Class<? extends ServerClassInterface> requestHandlerClass) throws PssInternalException {
        add(serviceId, requestHandlerClass, false);
    }
    
    /**
     * Builds a fresh MessageParmsData for one service ID and registers it under that same ID. It
     * reads the static m_entries, so it relies on loadEntries having stored the listener root
     * first.
     */
    private static void add(
            String serviceId,
            Class<? extends ServerClassInterface> requestHandlerClass,
            boolean allowClearText) throws PssInternalException {
        // A new object per call, so no two service IDs share a MessageParmsData.
        MessageParmsData messageParmsObj = new MessageParmsData(serviceId);
        // getName gives the binary name, for example
        // "com.sydalia.infra.main.core.dispatch.MainRoutingHandler"; for a nested class it joins
        // the outer and inner names with '$'.
        messageParmsObj.setClassName(requestHandlerClass.getName());
        // Every entry created here carries the same action "CLASS"; only the ID, the class name
        // and the clear-text flag vary.
        messageParmsObj.setAction("CLASS");
        messageParmsObj.setAllowClearText(allowClearText);
        // Runs after the class name, action and flag are set and before the object is handed to
        // MessageParms, so the object is fully filled in when this call sees it together with the
        // listener root.
        messageParmsObj.updateTraceForStatic(serviceId, m_entries);
        // In this class the only path to this call runs inside loadEntries, which holds the
        // StaticListenerEntries class lock. That lock does not cover any other code that touches
        // MessageParms.
        MessageParms.addEntryNotSynchronized(serviceId, messageParmsObj);
    }  
}
