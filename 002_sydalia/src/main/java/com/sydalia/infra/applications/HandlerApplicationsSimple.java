/*
 * Registers the thirty request types of the non-streaming applications service, mapping each
 * request name a caller sends to the class that serves it. The fillRequestsTable override makes
 * one addRequestType call per name. Before each call it takes the request class from a static
 * field, or resolves the class and stores it there while the field is still null. The fields are
 * static, so they are shared by every instance, and a second handler instance reuses the classes
 * the first one resolved.
 */
package com.sydalia.infra.applications;

import com.sydalia.infra.applications.requests.choose.RequestCreateApplication;
import com.sydalia.infra.applications.requests.choose.RequestGetApplicationType;
import com.sydalia.infra.applications.requests.choose.RequestGetApplicationsTypes;
import com.sydalia.infra.applications.requests.choose.RequestGetDatabaseVendor;
import com.sydalia.infra.applications.requests.choose.RequestGetProxies;
import com.sydalia.infra.applications.requests.choose.RequestLoadApplication;
import com.sydalia.infra.applications.requests.choose.RequestRefreshCache;
import com.sydalia.infra.applications.requests.custom.RequestConnectionAdd;
import com.sydalia.infra.applications.requests.custom.RequestConnectionDelete;
import com.sydalia.infra.applications.requests.custom.RequestCustomSaveApplication;
import com.sydalia.infra.applications.requests.custom.RequestCustomStart;
import com.sydalia.infra.applications.requests.custom.RequestGetTechnologies;
import com.sydalia.infra.applications.requests.custom.RequestTierAdd;
import com.sydalia.infra.applications.requests.custom.RequestTierDelete;
import com.sydalia.infra.applications.requests.custom.RequestTierRename;
import com.sydalia.infra.applications.requests.install.RequestGetApplication;
import com.sydalia.infra.applications.requests.install.RequestGetApplicationTiers;
import com.sydalia.infra.applications.requests.install.RequestGetTiers;
import com.sydalia.infra.applications.requests.install.RequestMoveInstance;
import com.sydalia.infra.applications.requests.install.RequestSetRecommendIgnore;
import com.sydalia.infra.applications.requests.locations.RequestDeleteLocation;
import com.sydalia.infra.applications.requests.locations.RequestGetLocation;
import com.sydalia.infra.applications.requests.locations.RequestGetLocationRulesFiltered;
import com.sydalia.infra.applications.requests.locations.RequestSaveLocationDefinition;
import com.sydalia.infra.applications.requests.sla.RequestDeleteSlaDefinition;
import com.sydalia.infra.applications.requests.sla.RequestGetAvailableSlaRulesFiltered;
import com.sydalia.infra.applications.requests.sla.RequestGetNodes;
import com.sydalia.infra.applications.requests.sla.RequestGetSlaDefinition;
import com.sydalia.infra.applications.requests.sla.RequestSaveSlaDefinition;
import com.sydalia.infra.applications.requests.sla.RequestSetInstanceAvailability;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerApplicationsSimple extends Handler {

	/**
	 * The suffix is what separates this id from the streaming handler's id: "in-applications-"
	 * plus "simple" gives "in-applications-simple".
	 */
	private static final String suffix = "simple";
    /**
     * Both parts are constant strings, so this is a compile-time constant that Java copies into
     * any class that reads it; changing the suffix means recompiling those classes.
     */
    public static final String SERVICE_ID = "in-applications-" + suffix;
	
	// request classes, resolved lazily in fillRequestsTable
	private static Class requestGetApplicationTypeClass;
	private static Class requestGetApplicationsTypesClass;
	private static Class requestGetDatabaseVendorClass;
	private static Class requestCreateApplicationClass;
	private static Class requestGetProxiesClass;
	private static Class requestGetApplicationTiersClass;
	private static Class requestLoadApplicationClass;
	private static Class requestSaveSlaDefinitionClass;
	private static Class requestGetSlaDefinitionClass;
	private static Class requestGetNodesClass;
	private static Class requestDeleteSlaDefinitionClass;
	private static Class requestGetAvailableSlaRulesFilteredClass;
	private static Class requestSetInstanceAvailabilityClass;
	private static Class requestGetLocationRulesFilteredClass;
	private static Class requestDeleteLocationClass;
	private static Class requestSetRecommendIgnoreClass;
	private static Class requestRefreshCacheClass;
	private static Class requestGetLocationClass;
	private static Class requestSaveLocationDefinitionClass;
	
	/**
	 * These eight fields hold classes from the requests.custom package, which serve the
	 * technology, start, save, tier and connection names registered near the end of
	 * fillRequestsTable.
	 */
	private static Class requestGetTechnologiesClass;                  
	private static Class requestTierAddClass;                          
	private static Class requestTierDeleteClass;                       
	private static Class requestTierRenameClass;                       
	private static Class requestConnectionAddClass;                    
	private static Class requestConnectionDeleteClass;                 
	private static Class requestCustomSaveApplicationClass;                
	private static Class requestCustomStartClass;                      
	
	/**
	 * These three hold classes from the requests.install package and are registered last, as
	 * get-environment, get-tiers and move-instance.
	 */
	private static Class requestGetApplicationClass;
	private static Class requestGetTiersClass;
	private static Class requestMoveInstanceClass;

    /**
     * The body is empty, so any work, and any PssInternalException, can only come from the
     * implicit call to Handler's constructor.
     */
    public HandlerApplicationsSimple() throws PssInternalException {
    }

	/**
	 * Each block repeats three steps: read the cached class, resolve and cache it if null, then
	 * pass the name and class to addRequestType. Adding a request means adding a static field, a
	 * block here and a name no other block uses. The strings are what callers send and do not
	 * always match class names; "get-available-rules-filtered", for example, goes to
	 * RequestGetAvailableSlaRulesFiltered.
	 */
	protected void fillRequestsTable() throws PssInternalException {

        // clazz is one scratch variable reused by all thirty blocks. Each block must reassign it
        // from its own field before the null test, or the previous block's class would be
        // registered under the new name.
        Class  clazz = requestGetApplicationTypeClass;
        if (clazz == null) {
            // The empty RequestGetApplicationType array exists only so its component type can be
            // read, which is RequestGetApplicationType itself. The result equals
            // RequestGetApplicationType.class.
            clazz = new RequestGetApplicationType[0].getClass().getComponentType();
        	// Once stored, every later call, from this or another instance, takes the non-null
        	// branch and skips the array allocation.
        	requestGetApplicationTypeClass = clazz;
        }

        // The name string, not the class, is the key under which this request is registered.
        addRequestType("get-application-type", clazz);

        clazz = requestGetApplicationsTypesClass;
        if (clazz == null) {
            clazz = new RequestGetApplicationsTypes[0].getClass().getComponentType();
        	requestGetApplicationsTypesClass = clazz;
        }
        addRequestType("get-applications-types", clazz);
		// Registration order follows this method, not the field declarations. For example,
		// refresh-cache is registered before delete-location, although its field is declared after
		// it.
		clazz = requestGetDatabaseVendorClass;
		if (clazz == null)
		{
			clazz = new RequestGetDatabaseVendor[0].getClass().getComponentType();
			requestGetDatabaseVendorClass = clazz;
		}
		addRequestType("get-database-vendor", clazz);
		clazz = requestCreateApplicationClass;
        if (clazz == null) {
            clazz = new RequestCreateApplication[0].getClass().getComponentType();
        	requestCreateApplicationClass = clazz;
        }
        // Names with "environment" map to classes named with "Application": create-environment
        // here, and later get-environment-apptiers, custom-save-environment and get-environment.
        addRequestType("create-environment", clazz);
		clazz = requestGetProxiesClass;
        if (clazz == null) {
            clazz = new RequestGetProxies[0].getClass().getComponentType();
        	requestGetProxiesClass = clazz;
        }
        addRequestType("get-proxies", clazz);
		clazz = requestGetApplicationTiersClass;
        if (clazz == null) {
            clazz = new RequestGetApplicationTiers[0].getClass().getComponentType();
        	requestGetApplicationTiersClass = clazz;
        }
        // RequestGetApplicationTiers comes from the install package, although it is registered
        // among the choose-package requests.
        addRequestType("get-environment-apptiers", clazz);
		clazz = requestLoadApplicationClass;
        if (clazz == null) {
            clazz = new RequestLoadApplication[0].getClass().getComponentType();
        	requestLoadApplicationClass = clazz;
        }
        addRequestType("load-application", clazz);
		clazz = requestSaveSlaDefinitionClass;
        if (clazz == null) {
            clazz = new RequestSaveSlaDefinition[0].getClass().getComponentType();
        	requestSaveSlaDefinitionClass = clazz;
        }
        addRequestType("save-sla", clazz);
		clazz = requestGetSlaDefinitionClass;
        if (clazz == null) {
            clazz = new RequestGetSlaDefinition[0].getClass().getComponentType();
        	requestGetSlaDefinitionClass = clazz;
        }
        addRequestType("get-sla", clazz);
		clazz = requestGetNodesClass;
        if (clazz == null) {
            clazz = new RequestGetNodes[0].getClass().getComponentType();
        	requestGetNodesClass = clazz;
        }
        addRequestType("get-nodes", clazz);
		clazz = requestDeleteSlaDefinitionClass;
        if (clazz == null) {
            clazz = new RequestDeleteSlaDefinition[0].getClass().getComponentType();
        	requestDeleteSlaDefinitionClass = clazz;
        }
        addRequestType("delete-sla", clazz);
		clazz = requestGetAvailableSlaRulesFilteredClass;
        if (clazz == null) {
            clazz = new RequestGetAvailableSlaRulesFiltered[0].getClass().getComponentType();
        	requestGetAvailableSlaRulesFilteredClass = clazz;
        }
        // This name drops the "sla" in its class name, unlike save-sla, get-sla and delete-sla,
        // which sit in the same sla package.
        addRequestType("get-available-rules-filtered", clazz);
		clazz = requestSetInstanceAvailabilityClass;
        if (clazz == null) {
            clazz = new RequestSetInstanceAvailability[0].getClass().getComponentType();
        	requestSetInstanceAvailabilityClass = clazz;
        }
        addRequestType("set-instance-availability", clazz);
		clazz = requestGetLocationRulesFilteredClass;
        if (clazz == null) {
            clazz = new RequestGetLocationRulesFiltered[0].getClass().getComponentType();
        	requestGetLocationRulesFilteredClass = clazz;
        }
        // get-location-rules-filtered and get-available-rules-filtered are separate names served
        // by classes from the locations and sla packages respectively.
        addRequestType("get-location-rules-filtered", clazz);
		clazz = requestRefreshCacheClass;
        if (clazz == null) {
            clazz = new RequestRefreshCache[0].getClass().getComponentType();
        	requestRefreshCacheClass = clazz;
        }
        addRequestType("refresh-cache", clazz);
		clazz = requestDeleteLocationClass;
        if (clazz == null) {
            clazz = new RequestDeleteLocation[0].getClass().getComponentType();
        	requestDeleteLocationClass = clazz;
        }
        addRequestType("delete-location", clazz);
		clazz = requestSetRecommendIgnoreClass;
        if (clazz == null) {
            clazz = new RequestSetRecommendIgnore[0].getClass().getComponentType();
        	requestSetRecommendIgnoreClass = clazz;
        }
        addRequestType("set-recommend-ignore", clazz);
		clazz = requestGetLocationClass;
        if (clazz == null) {
            clazz = new RequestGetLocation[0].getClass().getComponentType();
        	requestGetLocationClass = clazz;
        }
        addRequestType("get-location", clazz);
		clazz = requestSaveLocationDefinitionClass;
        if (clazz == null) {
            clazz = new RequestSaveLocationDefinition[0].getClass().getComponentType();
        	requestSaveLocationDefinitionClass = clazz;
        }
        addRequestType("save-location", clazz);
		clazz = requestGetTechnologiesClass;
        if (clazz == null) {
            clazz = new RequestGetTechnologies[0].getClass().getComponentType();
        	requestGetTechnologiesClass = clazz;
        }
        // The custom-package requests start here: get-technologies and custom-start first, then
        // the save, tier and connection operations.
        addRequestType("get-technologies", clazz);
		clazz = requestCustomStartClass;
        if (clazz == null) {
            clazz = new RequestCustomStart[0].getClass().getComponentType();
        	requestCustomStartClass = clazz;
        }
        addRequestType("custom-start", clazz);
		clazz = requestCustomSaveApplicationClass;
        if (clazz == null) {
            clazz = new RequestCustomSaveApplication[0].getClass().getComponentType();
        	requestCustomSaveApplicationClass = clazz;
        }
        addRequestType("custom-save-environment", clazz);
		clazz = requestTierAddClass;
        if (clazz == null) {
            clazz = new RequestTierAdd[0].getClass().getComponentType();
        	requestTierAddClass = clazz;
        }
        // Tier names say "apptier" where the classes say "Tier": custom-add-apptier,
        // custom-delete-apptier and custom-rename-apptier map to RequestTierAdd, RequestTierDelete
        // and RequestTierRename.
        addRequestType("custom-add-apptier", clazz);
		clazz = requestTierDeleteClass;
        if (clazz == null) {
            clazz = new RequestTierDelete[0].getClass().getComponentType();
        	requestTierDeleteClass = clazz;
        }
        addRequestType("custom-delete-apptier", clazz);
		clazz = requestTierRenameClass;
        if (clazz == null) {
            clazz = new RequestTierRename[0].getClass().getComponentType();
        	requestTierRenameClass = clazz;
        }
        addRequestType("custom-rename-apptier", clazz);
		clazz = requestConnectionAddClass;
        if (clazz == null) {
            clazz = new RequestConnectionAdd[0].getClass().getComponentType();
        	requestConnectionAddClass = clazz;
        }
        // The two connection requests are registered as a pair, add then delete, with the same
        // naming pattern as the tier requests.
        addRequestType("custom-add-connection", clazz);
		clazz = requestConnectionDeleteClass;
        if (clazz == null) {
            clazz = new RequestConnectionDelete[0].getClass().getComponentType();
        	requestConnectionDeleteClass = clazz;
        }
        addRequestType("custom-delete-connection", clazz);
	    // get-environment and get-environment-apptiers are distinct names served by different
	    // classes, RequestGetApplication and RequestGetApplicationTiers, so a caller must send the
	    // exact string.
	    clazz = requestGetApplicationClass;
        if (clazz == null) {
            clazz = new RequestGetApplication[0].getClass().getComponentType();
        	requestGetApplicationClass = clazz;
        }
        addRequestType("get-environment", clazz);
	    clazz = requestGetTiersClass;
        if (clazz == null) {
            clazz = new RequestGetTiers[0].getClass().getComponentType();
        	requestGetTiersClass = clazz;
        }
        addRequestType("get-tiers", clazz);
	    clazz = requestMoveInstanceClass;
        if (clazz == null) {
            clazz = new RequestMoveInstance[0].getClass().getComponentType();
        	requestMoveInstanceClass = clazz;
        }
        // move-instance is the last name added; its field is the last one declared, so here
        // declaration and registration order agree.
        addRequestType("move-instance", clazz);
	}
}
