/*
 * Holds the settings of one update and writes them out as XML. They are read from the manifest.xml
 * file in the update's folder or supplied part by part. Loading first picks a version-specific
 * override section if one is present, then reads each component and flag from that element, with
 * defaults for the optional flags. toXml produces the same element layout that load reads, so
 * save, deepClone and toString all go through it. deepClone builds a fresh manifest by parsing
 * that output again. getDynamicRequired runs the stored SQL and returns the servers whose IDs it
 * yields.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.update.core.filter.FactoryUpdateFilter;
import com.sydalia.infra.update.core.filter.UpdateFilter;
import com.sydalia.infra.update.core.install.FactoryUpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.List;

import org.jdom.Element;

public class UpdateManifest {

    private static final String ELEMENT_CUMULATIVE_FOR = "cumulative-for";
    private static final String ELEMENT_CUMULATIVE_IN = "cumulative-in";
    private static final String ELEMENT_UPDATE = "update";
    private static final String ELEMENT_AUTO_SELECT= "auto-select";    
    private static final String ELEMENT_HIDDEN = "hidden";    
    private static final String ELEMENT_BLOCK_ATTACH = "block-attach";
    private static final String ELEMENT_BLOCK_ATTACH_ALL = "block-attach-all";
    private static final String ELEMENT_STAGING = "staging-packages";
    private static final String ELEMENT_COLLIDING = "colliding";
    private static final String ELEMENT_ROLLBACK_SUPPORT = "rollback-support";    
    private static final String ELEMENT_I3FP_RESTART_TIMEOUT = "timeout";
    private static final String ELEMENT_I3FP_RESTART = "i3fp-restart";
    private static final String ELEMENT_DYNAMIC_MANDATORY = "dynamic-mandatory";
    
    /**
     * Both version sets come from the same element; the boolean passed to UpdateVersions selects
     * supported (false) or ignored (true) entries.
     */
    private UpdateVersions m_versionsSupported;
    private UpdateVersions m_versionsIgnored;
    
    private UpdateFilter m_filter;
    private UpdateInstaller m_installer;
    private UpdatesIds m_cumulativeFor;
    private UpdatesIds m_cumulativeIn;
    private UpdatesIds m_colliding;
    private UpdatePrerequisites m_prerequisites;
    private boolean m_isI3fpRestart;
    /**
     * Meaningful only when m_isI3fpRestart is true; load leaves it untouched when the restart
     * element is absent, so it keeps its default of 0.
     */
    private long m_i3fpRestartTimeout;
    /**
     * Kept separate from the all-variant even though isBlockAttach reports true when either is
     * set; toXml writes each raw value, so a reload keeps them distinct.
     */
    private boolean m_isBlockAttach;
    private boolean m_isBlockAttachAll;
    private boolean m_isRollbackSupport;
    private boolean m_isAutoStaging;
	private boolean m_isAutoSelect;
	private boolean m_isHidden;    

	private UpdatePackages m_packages;    
    private UpdateId m_updateId;
    /**
     * Null when the manifest has no non-blank dynamic-mandatory text; toXml then omits the element
     * and getDynamicRequired returns null.
     */
    private String m_dynamicMadatoryServersQuery;

    public UpdateManifest(String folder) throws PssInternalException {
        this(new File(folder));
    }

    /**
     * The update id is the folder's own name and the manifest is read from manifest.xml inside it;
     * any failure while parsing or loading, including a missing mandatory child, is rethrown as
     * InfraException naming the folder.
     */
    public UpdateManifest(File folder) throws PssInternalException {
        try {
	        UpdateId id = new UpdateId(folder.getName());
	        Element manifest = new XmlBuilder(folder + "/" + "manifest.xml").getRoot();
	        load(id, manifest);
        } catch(Exception e) {
        	throw new InfraException(e,"error loading update from "+folder);
        }
        
    }

    /**
     * Used by deepClone to rebuild from an element already in memory, with an id given by the
     * caller rather than taken from a folder name.
     */
    private UpdateManifest(UpdateId updateId, Element manifest) throws PssInternalException {
        try {
	        load(updateId, manifest);
        } catch(Exception e) {
        	throw new InfraException(e,"error loading update "+updateId);
        }        
    }
    
    /**
     * Stores each part as given, with no checks; the dynamic-mandatory query is not a parameter,
     * so it stays null until setDynamicDependSql is called.
     */
    public UpdateManifest(UpdateId updateId, UpdateVersions versions, UpdateVersions versionsIgnore, UpdatePackages packages, UpdateFilter filter, UpdateInstaller installer, UpdatePrerequisites prerequisites, UpdatesIds cumulativeFor, UpdatesIds cumulativeIn, UpdatesIds colliding, boolean autoStaging, boolean blockAttach, boolean i3fpRestart, long i3fpRestartTimout, boolean rollbackSupport, boolean autoSelect, boolean isHidden, boolean blockAttachAll) throws PssInternalException {
        m_updateId = updateId;
        m_versionsSupported = versions;
        m_versionsIgnored = versionsIgnore;
        m_packages = packages;
        m_filter = filter;
        m_installer = installer;
        m_prerequisites = prerequisites;
        m_cumulativeFor = cumulativeFor;
        m_cumulativeIn = cumulativeIn;
        m_colliding = colliding;
        m_isAutoStaging = autoStaging; 
        m_isBlockAttach = blockAttach;
        m_isBlockAttachAll = blockAttachAll;
        m_isI3fpRestart = i3fpRestart;
        m_i3fpRestartTimeout = i3fpRestartTimout;
        m_isRollbackSupport = rollbackSupport;
        m_isAutoSelect = autoSelect;
        m_isHidden = isHidden;
    }    
        
    private void load(UpdateId updateId,  Element manifest) throws PssInternalException {
    	// Every later read uses the chosen element, so an override must itself contain the
    	// children read here; nothing is merged in from the outer manifest.
    	manifest = getVersionManifest(manifest);
        m_updateId = updateId;
        m_versionsSupported = new UpdateVersions(manifest, false);
        m_versionsIgnored = new UpdateVersions(manifest, true);       
        m_packages = new UpdatePackages(manifest, updateId); 
        m_filter = FactoryUpdateFilter.produceFromManifest(updateId, manifest);        
        m_installer = FactoryUpdateInstaller.produce(manifest, updateId);            
        m_prerequisites = new UpdatePrerequisites(manifest);        
        m_cumulativeFor = new UpdatesIds(manifest, ELEMENT_CUMULATIVE_FOR);
        m_cumulativeIn = new UpdatesIds(manifest, ELEMENT_CUMULATIVE_IN);
        m_colliding = new UpdatesIds(manifest, ELEMENT_COLLIDING);
        // Absent optional flags get defaults: staging and rollback support default to true, while
        // block-attach, block-attach-all and auto-select default to false; hidden has no default
        // and is read as mandatory.
        m_isAutoStaging = XmlUtility.getChildTextAsBooleanWithDefault(manifest, ELEMENT_STAGING, true);
        m_isBlockAttach = XmlUtility.getChildTextAsBooleanWithDefault(manifest, ELEMENT_BLOCK_ATTACH, false);
        m_isBlockAttachAll = XmlUtility.getChildTextAsBooleanWithDefault(manifest, ELEMENT_BLOCK_ATTACH_ALL, false);
        m_isAutoSelect = XmlUtility.getChildTextAsBooleanWithDefault(manifest, ELEMENT_AUTO_SELECT, false);    
        m_isHidden = XmlUtility.getChildTextMandatoryAsBoolean(manifest, ELEMENT_HIDDEN);       
        m_isRollbackSupport = XmlUtility.getChildTextAsBooleanWithDefault(manifest, ELEMENT_ROLLBACK_SUPPORT, true);        
        m_dynamicMadatoryServersQuery = manifest.getChildText(ELEMENT_DYNAMIC_MANDATORY);
        // Blank text is turned into null so an empty element behaves like an absent one.
        if(new EnhancedString(m_dynamicMadatoryServersQuery).isEmptyOrNull()) {
        	m_dynamicMadatoryServersQuery = null;
        }
        
        // The presence of i3fp-restart alone turns the restart on, and it must then carry a
        // timeout child read as a long.
        Element restart = manifest.getChild(ELEMENT_I3FP_RESTART);
        if(restart==null) {
            m_isI3fpRestart = false;
        } else {
            m_isI3fpRestart = true;
            m_i3fpRestartTimeout = XmlUtility.getChildTextMandatoryAsLong(restart, ELEMENT_I3FP_RESTART_TIMEOUT);
        }
    }    

    // picks the first "version-X" override whose version is not above the running version
    private Element getVersionManifest(Element manifest) throws PssInternalException {
    	Element override = manifest.getChild("override-manifest");
    	if(override==null) {
    		return manifest;
    	}
    	
    	// Override names are compared against this fixed version. For example, with children
    	// version-9.7 then version-9.5, 9.7 is skipped because 9.6.3 is not higher or equal, and
    	// the version-9.5 element is returned.
    	UpdateVersion mainVersion = new UpdateVersion("9.6.3");
    	String prefix = "version-";
    	List<Element> versions = XmlUtility.getChildren(override);
    	// Children are tried in document order and the first match wins, so their order matters. A
    	// child without the prefix throws only if it is reached before a match.
    	for(Element version : versions) {
    		String name = version.getName();
    		if(!name.startsWith(prefix)) {
                throw new InfraException(null,"override version must start with "+prefix);
    		}
    		name = name.substring(prefix.length());
    		UpdateVersion overrideVersion = new UpdateVersion(name);
    		if(mainVersion.isHigherOrEqualThan(overrideVersion)) {
    			return version;
    		}
    	}    	
    	// With no matching child, the whole outer manifest is used, override element included.
    	return manifest;    
    }
    
    public UpdatesIds getCumulativeFor() {
        return m_cumulativeFor;    
    }
    
    public void setCumulativeFor(UpdatesIds ids) {
        m_cumulativeFor = ids;
    }
    
    public void setCumulativeIn(UpdatesIds ids) {
        m_cumulativeIn = ids;
    }

    public void setColliding(UpdatesIds ids) {
        m_colliding = ids;
    }        
    
    public UpdatesIds getCumulativeIn() {
        return m_cumulativeIn;    
    }

    public UpdatesIds getColliding() {
        return m_colliding;    
    }
    

	public UpdatePrerequisites getPrerequisites() {
		return m_prerequisites;
	}

	public void setPrerequisites(UpdatePrerequisites prerequisites) {
		this.m_prerequisites = prerequisites;
	}

	public UpdateFilter getFilter() {
		return m_filter;
	}

	public void setFilter(UpdateFilter filter) {
		this.m_filter = filter;
	}

	public UpdateVersions getVersions() {
        return m_versionsSupported;    
    }

	public UpdateVersions getVersionsIgnored() {
        return m_versionsIgnored;    
    }

	public void setVersions(UpdateVersions versions) {
		this.m_versionsSupported = versions;
	}

	public void setVersionsIgnored(UpdateVersions versions) {
		this.m_versionsIgnored = versions;
	}
	
	public boolean isAutoSelect() {
		return m_isAutoSelect;
	}

	public boolean isHidden() {
		return m_isHidden;
	}
	
	public boolean isAutoStaging() {
        return m_isAutoStaging;    
    }	
	
	public UpdateInstaller getInstaller() {
	    return m_installer;
	}	

	public boolean isBlockAttach() {
        // Block-attach-all implies block-attach here, so callers checking only this method also
        // see the stronger setting.
        return m_isBlockAttach || m_isBlockAttachAll;    
    }

	public boolean isBlockAttachAll() {
        return m_isBlockAttachAll;    
    }
	
	public boolean isRollbackSupport() {
        return m_isRollbackSupport;    
    }	

	public boolean isI3fpRestart() {
        return m_isI3fpRestart;    
    }	

	public long getI3fpRestartTimeout() {
        return m_i3fpRestartTimeout;    
    }	
	
	public void setAutoSelect(boolean auto) {
		m_isAutoSelect = auto;
	}	

	public void setHidden(boolean hidden) {
		m_isHidden = hidden;
	}	
	
	public void setAutoStaging(boolean auto) {
		m_isAutoStaging = auto;
	}	
	
	public void setBlockAttach(boolean block) {
		m_isBlockAttach = block;
	}		
	
	public void setBlockAttachAll(boolean block) {
		m_isBlockAttachAll = block;
	}		
	public void setRollbackSupport(boolean support) {
	    m_isRollbackSupport = support;
	}
	
	public void setInstaller(UpdateInstaller installer) {
	    m_installer = installer;
	}
	
        
	/**
	 * Each component field must be non-null since each is serialized unconditionally. Neither an
	 * override section nor the update id is written, so a reload reads the settings directly and
	 * needs the id supplied separately.
	 */
	public Element toXml() throws PssInternalException {
	    Element manifest = new Element("manifest");
	    manifest.addContent(m_filter.toXml());
        manifest.addContent(m_versionsSupported.toXml());
	    manifest.addContent(m_versionsIgnored.toXml());	    
	    manifest.addContent(m_packages.toXml()); 
	    manifest.addContent(m_installer.toXml());	    
	    manifest.addContent(m_prerequisites.toXml());
	    manifest.addContent(m_cumulativeFor.toXml(ELEMENT_CUMULATIVE_FOR, ELEMENT_UPDATE));
	    manifest.addContent(m_cumulativeIn.toXml(ELEMENT_CUMULATIVE_IN, ELEMENT_UPDATE));
	    manifest.addContent(m_colliding.toXml(ELEMENT_COLLIDING, ELEMENT_UPDATE));
	    manifest.addContent(new Element(ELEMENT_BLOCK_ATTACH).setText(Boolean.toString(m_isBlockAttach)));
        manifest.addContent(new Element(ELEMENT_BLOCK_ATTACH_ALL).setText(Boolean.toString(m_isBlockAttachAll)));        
	    manifest.addContent(new Element(ELEMENT_AUTO_SELECT).setText(Boolean.toString(m_isAutoSelect)));
	    manifest.addContent(new Element(ELEMENT_HIDDEN).setText(Boolean.toString(m_isHidden)));
	    manifest.addContent(new Element(ELEMENT_ROLLBACK_SUPPORT).setText(Boolean.toString(m_isRollbackSupport)));	    
	    manifest.addContent(new Element(ELEMENT_STAGING).setText(Boolean.toString(m_isAutoStaging)));		
	    // Restart and dynamic-mandatory are emitted only when set, matching how load treats their
	    // absence.
	    if(m_isI3fpRestart) {
	        Element restart = new Element(ELEMENT_I3FP_RESTART);
	        restart.addContent(new Element(ELEMENT_I3FP_RESTART_TIMEOUT).setText(Long.toString(m_i3fpRestartTimeout)));
	        manifest.addContent(restart);
	    }
	    
	    if(m_dynamicMadatoryServersQuery!=null) {
	    	manifest.addContent(new Element(ELEMENT_DYNAMIC_MANDATORY).setText(m_dynamicMadatoryServersQuery));
	    }
	    
	    return manifest;
	}
	

	
	public UpdatePackages getPackages() {
		return m_packages;
	}

	public void setPackages(UpdatePackages packages) {
		this.m_packages = packages;
	}

    public void save(String folder) throws PssInternalException {
        String manifestPath = folder + "/"+"manifest.xml";
        // The file is written before the KnownUpdates cache is cleared.
        new XmlPrinter(toXml()).print(manifestPath);
        
        KnownUpdates.clearCache();
    }
	
    
    public UpdateId getUpdateId() {
        return m_updateId;
    }
    
    public void setUpdateId(UpdateId updateId) {
        m_updateId = updateId;
    }

	public void setDynamicDependSql(String sql) {
		m_dynamicMadatoryServersQuery = sql;
	}	

	public UpdateManifest deepClone() throws PssInternalException {
	    return deepClone(m_updateId);
	}

	/**
	 * Serializes and reparses, so the clone gets components rebuilt from XML rather than the same
	 * references. Passing a different id relabels only the clone itself; references to ids inside
	 * its lists change only through renameAll.
	 */
	public UpdateManifest deepClone(UpdateId id) throws PssInternalException {
		Element xml = toXml();
	    UpdateManifest cloned = new UpdateManifest(id, xml);
	    return cloned;
	}

	/**
	 * Rewrites references to the old id in the cumulative, colliding and prerequisite data; the
	 * manifest's own id is left as is and changes only through setUpdateId.
	 */
	public void renameAll(UpdateId oldUpdateId, UpdateId newUpdateId) throws PssInternalException {
	    m_cumulativeFor.renameAll(oldUpdateId, newUpdateId);
        m_cumulativeIn.renameAll(oldUpdateId, newUpdateId);
        m_colliding.renameAll(oldUpdateId, newUpdateId);
	    m_prerequisites.renameAll(oldUpdateId, newUpdateId);	    
	}

	/**
	 * Returns null, not an empty set, when no query is stored.
	 */
	public DbServers getDynamicRequired(DbServer dbServer, boolean check) throws PssInternalException {
		final DbServers servers = new DbServers();
		if(m_dynamicMadatoryServersQuery==null) {
			return null;
		}
		String sql = m_dynamicMadatoryServersQuery;
		// Placeholders are plain text substitutions: for server id 12 and check true, "where
		// s=~server~ and c=~check~" becomes "where s=12 and c=true".
		sql = new EnhancedString(sql).replaceAll("~server~", Integer.toString(dbServer.getId()));
		sql = new EnhancedString(sql).replaceAll("~check~", Boolean.toString(check));
		// Each row's ID column is looked up among all loaded servers, and addIfNotExists drops a
		// server when the query returns the same ID twice.
		final DbServers allServers = DbServers.loadAll(true, false);
		I3DbFreeQuery query = new I3DbFreeQuery(sql);
		try {
			while(true) {
				Parameters row = query.getNextRow();
				if(row==null) {
					break;
				}
				int id = row.getParameterValueAsInteger("ID", true);
				DbServer server = allServers.getById(id, true);
				servers.addIfNotExists(server);
			}
		} finally {
			// The query is freed even when reading a row or resolving a server throws.
			query.free();
		}
		return servers;
	}

	public String toString() {
    	try {
    		// If serialization fails, the default object string is returned instead, so the
    		// failure does not propagate out of toString.
    		return new XmlPrinter(toXml()).toString();
    	} catch(Exception e) {
    		return super.toString();
    	}
    }
	
}
