package com.sydalia.shared.ddml;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * 	DatabaseEntity represents one of a table, index,  partition or view.
 */

public abstract class DatabaseEntity {
    
    /** Indicates whether the specification for this element is valid or not. */
    protected boolean valid;
    
    /** Whether this entity name is valid or not. */
    protected boolean nameValidity;
    
    // Attribute which defines to which set of DBMS this element applies:
    // oracle, mssql, udb, etc.
    protected String m_dbmsTag;

    // Attribute which defines to which type of installation (point product, 
    // full product, etc.) this element applies.
    protected String m_installationType;
    
    // Indicates whether upgrade of this element should be performed or not.
    private boolean m_shouldPerformUpgrade = true;

    /**
     * Versions in which this specification applies to
     */
    protected ArrayList<MultiLevelVersion> versionList;

    /**
     * The specified lower bound for valid versions
     */
    protected MultiLevelVersion versionGreater;

    /**
     * The specified upper bound for valid versions
     */
    protected MultiLevelVersion versionLess;

    /**
     * The specified inclusive lower bound for valid versions
     */
    protected MultiLevelVersion versionGreaterEqual;

    /** Name of installation-type attribute. */
    protected static final String installationS = "installation-type";
	/** Name of DBMS attribute. */
	public static final String dbmsS = "dbms";
	/** Name of version attribute. */
	public static final String versionS = "version";
	/** Name of version-greater attribute. */
	public static final String versionGreaterS = "version-greater";
	/** Name of version-greater-equal attribute. */
	public static final String versionGreaterEqualS = "version-greater-equal";
	/** Name of version-less attribute. */
	public static final String versionLessS = "version-less";
    /** Name of should-perform-upgrade attribute. */
    public static final String shouldPerformUpgradeS = "should-perform-upgrade";
    
    // Possible values for installationS attribute.
    protected static final String POINT_PRODUCT = "PP";
    protected static final String FULL_PRODUCT = "EE";
	
	/**
	 * Indicates if old version of this element should be dropped when upgrade
	 * is performed and this element is to be created in new version. By default
	 * this is set to true.
	 * <p>
	 * Note: If element is newly created in DDML then setting this field
	 * to false doesn't have any effect, since this element will obviously
	 * newly created, and hence doesn't have any old version.
	 */
	protected boolean oldElementToBeDroppedInUpgrade = true;
	
	/**
	 * Raw version attribute values as read from the element.
	 */
	protected String versionGreaterStr = null;
	protected String versionLessStr = null;
	protected String versionGreaterEqualStr = null;
	protected String m_version = null;

	/** 
	 * DatabaseEntity - creates a new DatabaseEntity object.  
	 */

	public DatabaseEntity() {
		// Starts valid; any parse or attribute error found later only ever turns this to false.
		valid = true;
		m_dbmsTag = null;
        versionList = new ArrayList<MultiLevelVersion>();
        versionGreater = null;
        versionGreaterEqual = null;
        versionLess = null;
	}
	
	/** 
	 * getValidAttributesNames - returns the list of valid attribute names for
	 * this DatabaseEntity object.  
	 */
	protected List<String> getValidAttributesNames() {
		// The version attributes are not in this base list, so an element carrying them is
		// reported as invalid unless a subclass adds those names to its override.
		List<String> validAttributeNames = new ArrayList<String>();
		validAttributeNames.add(installationS);
		validAttributeNames.add(dbmsS);
        validAttributeNames.add(shouldPerformUpgradeS);
		return validAttributeNames;
	}

	/**
	 * Used to validate the element.
	 * Subclasses must implement this method
	 */
	protected abstract void validate(Element element) throws JDOMException;

	/**
	 * validateEntity - This validates the element.
	 * 
	 * <p>Calls checkValidAttributeNames() and then initializes
	 * any applicable attributes from element.
	 * @param databaseEntity Element of interest.
	 */
	protected void validateEntity(Element databaseEntity) {
		// Attribute names are checked first so that unknown attributes are logged even when the
		// known ones parse correctly. Only raw strings are stored here; the version bounds are
		// parsed separately by the four-argument setVersion.
		checkValidAttributeNames(databaseEntity);
		setInstallationType(databaseEntity.getAttributeValue(installationS));
		setDbms(databaseEntity.getAttributeValue(dbmsS));
        setShouldBeUpgraded(databaseEntity.getAttributeValue(shouldPerformUpgradeS));
        setVersionGreater(databaseEntity.getAttributeValue(versionGreaterS));
        setVersionGreaterEqual(databaseEntity.getAttributeValue(versionGreaterEqualS));
        setVersionLess(databaseEntity.getAttributeValue(versionLessS));
        setVersion(databaseEntity.getAttributeValue(versionS));
	}
	
	/**
	 * setVersionLess - set versionLess value.
	 */
	private void setVersionLess(String attributeValue) {
		// Raw text is kept as given, so "9" and "9.0" are treated as different values by
		// isSameDBEntityVersion.
		versionLessStr = attributeValue;
	}

	public String getVersionLess() {
		return versionLessStr;
	}
	
	private void setVersionGreaterEqual(String attributeValue) {
		versionGreaterEqualStr = attributeValue;
	}

	public String getVersionGreaterEqual() {
		return versionGreaterEqualStr;
	}
	
	/**
	 * setVersionGreater - set versionGreater value.
	 */
	private void setVersionGreater(String attributeValue) {
		versionGreaterStr = attributeValue;
	}

	public String getVersionGreater() {
		return versionGreaterStr;
	}

	/**
	 * setVersion - set match version value.
	 */
	public void setVersion(String inputVersion) {
		// A null or blank value is ignored and leaves any earlier match version in place rather
		// than clearing it.
		if (inputVersion == null || inputVersion.trim().equalsIgnoreCase(""))
			return;
		m_version = inputVersion;
	}

	public String getVersion() {
		return m_version;
	}
	
	/**
	 * Function: isSameDBEntityVersion
	 * Description: compare the database entity 's versions and return true
	 *              if they are same, or false if they're different
	 */
	public boolean isSameDBEntityVersion(DatabaseEntity dbE)
	{
		// This compares the raw attribute strings, not parsed versions. Two nulls count as equal,
		// and all four attributes must match for the result to be true.
		if ((
			(getVersionGreater() != null && getVersionGreater().equals(dbE.getVersionGreater())) ||
			(getVersionGreater() == null && dbE.getVersionGreater() == null)
		    )
            &&
			(
			(getVersionGreaterEqual() != null && getVersionGreaterEqual().equals(dbE.getVersionGreaterEqual())) ||
			(getVersionGreaterEqual() == null && dbE.getVersionGreaterEqual() == null)
		    )
            &&
			(
			(getVersionLess() != null && getVersionLess().equals(dbE.getVersionLess())) ||
			(getVersionLess() == null && dbE.getVersionLess() == null)
		    )
            &&
			(
			(getVersion() != null && getVersion().equals(dbE.getVersion())) ||
			(getVersion() == null && dbE.getVersion() == null)
		    )
		   )
		 {
		 	return true;
		 }

		 return false;
	}

    /**
     * Sets the value to indicate if upgrade is to be performed for this
     * element or not.
     */
    private void setShouldBeUpgraded(String performUpgrade) {
        // A missing attribute keeps the default of true. Any value other than a case-insensitive
        // "true" disables upgrade, so "yes" also gives false.
        if (performUpgrade == null) {
            return;
        }
        m_shouldPerformUpgrade = Boolean.parseBoolean(performUpgrade);
    }
    
    /**
     * Sets the type of installation for this database entity.
     */
    protected void setInstallationType(String installationType) {
        if (installationType == null) {
            return;
        }
        
        // Only PP or EE are accepted, in any letter case. On a rejected value the previous
        // installation type is kept and the entity is marked invalid.
        if (!installationType.equalsIgnoreCase(POINT_PRODUCT)
            && !installationType.equalsIgnoreCase(FULL_PRODUCT)) {
            DdmlLogger.println("Error: unsupported installation-type "
                + "attribute: \"" + installationType + "\".");
            valid = false;
            return;
        }
        
        // Stored in upper case, so "pp" becomes "PP"; isUpgradeRequired compares it ignoring case.
        m_installationType = EnhancedString.upper(installationType);
    }
    
	/** 
	 * checkValidAttributeNames - validates the element's attributes
	 * against a predefined list of valid attribute names.  
	 */
	protected void checkValidAttributeNames(Element databaseEntity) {
		List<String> validAttributeNames = getValidAttributesNames();
		// Every offending attribute is logged before returning, rather than stopping at the first
		// one.
		List<Attribute> list = XmlUtility.getAttributeList(databaseEntity);
		Iterator<Attribute> itor = list.iterator();
		while (itor.hasNext()) {
			String currAttrStr = itor.next().getName();
			if (!isValidAttributeName(currAttrStr, validAttributeNames)) {
				DdmlLogger.println("Error: Invalid attribute name \""
						+ currAttrStr + "\" found in <"
                        + databaseEntity.getName() + "> tag.");
				valid = false;
			}
		}
	}

	/** 
	 * isValidAttributeName - validates an attribute name. 
	 */
	private boolean isValidAttributeName(String attributeName, 
											List<String> validAttributeNames) {
		return validAttributeNames.contains(attributeName);
	}

	/** 
	 * setDbms - initializes the dbms value
	 * with what user has specified, if valid. 
	 */
	private void setDbms(String inputDbms) {
		// A missing attribute clears the tag, which means the entity applies to every DBMS.
		if (inputDbms == null) {
			m_dbmsTag = null;
		} 
		else if (inputDbms.equalsIgnoreCase("oracle")
                || inputDbms.equalsIgnoreCase("mssql") 
                || inputDbms.equalsIgnoreCase("udb")) {
			m_dbmsTag = EnhancedString.upper(inputDbms);
		} 
		else {
			// On a rejected value the previous tag is left as it was, and only the validity flag
			// records the error.
			DdmlLogger.println("Error: unsupported dbms "
                + "attribute: \"" + inputDbms + "\".");
			valid = false;
		}
	}
	
	public String getDbms() {
		return m_dbmsTag;
	}
    
	/** 
	 * getInstallationType - returns the installation-type attribute value
     * for this object.
	 */
    public String getInstallationType() {
        return m_installationType;
    }

	/** 
	 * isValid - returns whether the object is valid or not. 
	 */
	public boolean isValid() {
		return valid;
	}

	/** 
	 * setVersion - initializes the lower bound, upper bound and match versions. 
	 */
	protected void setVersion(String inputVersion,
							  String inputVersionGreater, 
							  String inputVersionLess, 
							  String inputVersionGreaterEqual) 
    {
		try {
			// Empty strings are skipped like nulls. Each bound is parsed in turn, so a bad value
			// stops the parsing of the bounds after it while the earlier bounds stay set.
			if (inputVersionGreater != null && !inputVersionGreater.equals("")) {
				versionGreater = new MultiLevelVersion(inputVersionGreater);
            }
            
			if (inputVersionGreaterEqual != null 
                && !inputVersionGreaterEqual.equals("")) {
				versionGreaterEqual = 
                    new MultiLevelVersion(inputVersionGreaterEqual);
            }
            
			if (inputVersionLess != null && !inputVersionLess.equals("")) {
				versionLess = new MultiLevelVersion(inputVersionLess);
            }
            
			if (inputVersion != null && !inputVersion.equals("")) {
				// Entries are split on commas without trimming, and each call appends to
				// versionList instead of replacing it.
				String[] st = inputVersion.split(",");	
				for (int i = 0; i < st.length; i ++) {
					versionList.add(new MultiLevelVersion(st[i]));
				}
			}
        } catch (InvalidVersionException e) {
			// The log prints all four raw inputs because it does not record which of them failed.
			DdmlLogger.println("Error: encountered invalid version: \"" + 
				inputVersion + " "+ inputVersionGreater + " " + 
					inputVersionGreaterEqual + " " + inputVersionLess + "\".");
			e.printStackTrace();
			valid = false;
		}
	}

	/**
	 * Function: isUpgradeRequired
	 * Description: determine if this element needs to be upgraded
	 */
	public boolean isUpgradeRequired(String dbms, String installationType, String version) {
	    // The checks are ANDed together, and the cheapest ones come first. A null dbms tag or
	    // installation type on the entity matches any requested value.
	    if (!m_shouldPerformUpgrade) {
            return false;
        }
	    
        if (m_dbmsTag != null && !m_dbmsTag.equalsIgnoreCase(dbms)) {
			return false;
        }
        
        if (m_installationType != null 
            && !m_installationType.equalsIgnoreCase(installationType)) {
            return false;
        }
        
		if (!checkVersion(version)) {
			return false;
        }
                
		return true;
	}
	
	/**
	 * Function: checkVersion
	 * Description: check if the version is valid for this element
	 */
	public boolean checkVersion(String version)
	{
		boolean versionOK = true;
		MultiLevelVersion dbmsVersion = null;
		// A version string that cannot be parsed rejects the entity outright, before any bound is
		// looked at.
		if (version != null) {
			try {
				dbmsVersion = new MultiLevelVersion(version);
			} catch (InvalidVersionException e) {
				DdmlLogger.println("Error: Can't get MultiLevelVersion Object for version: "+version);
				versionOK = false;
				return versionOK;
			}
		}
		
		// When a bound is set but no version is given, the entity is accepted with a warning
		// instead of rejected.
		if (versionGreater != null) {
			if (version == null) {
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			// The bound is exclusive: with version-greater 9, version 9 compares as 0 and is
			// rejected. This relies on compareTo returning exactly 1, 0 or -1.
			if (dbmsVersion != null && dbmsVersion.compareTo(versionGreater) != 1) {
				versionOK = false;
				return versionOK;
			}
		}
		if (versionGreaterEqual != null) {
			if (version == null) {
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			// The bound is inclusive: version 9 passes version-greater-equal 9, and only a result
			// of -1 rejects.
			if (dbmsVersion != null && dbmsVersion.compareTo(versionGreaterEqual) == -1) {
				versionOK = false;
				return versionOK;
			}
		}
		if (versionLess != null) {
			if (version == null) {
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			// The bound is exclusive: version 9 fails version-less 9, because only a result of -1
			// passes.
			if (dbmsVersion != null && dbmsVersion.compareTo(versionLess) != -1) {
				versionOK = false;
				return versionOK;
			}
		}
		
		// The version list is checked after all the bounds. It passes if any one entry is matched
		// through includesSpecifiedLevel.
		if (versionList.size() > 0) {
			if (version == null) {
				DdmlLogger.println("Warning: Version is null");
				return true;
			}
			boolean found = false;
			for (int i = 0; i < versionList.size(); i ++) {
				if (dbmsVersion != null && dbmsVersion.includesSpecifiedLevel(versionList.get(i))) {
				    found = true;	
				}
			}
			if (!found) {
				versionOK = false;
			}
		}
		return versionOK;
	}
	
	/**
	 * Sets if old version of this element needs to be dropped while upgrading
	 * this element.
	 */
	public void setOldTableToBeDroppedInUpgrade(boolean drop) {
		oldElementToBeDroppedInUpgrade = drop;
	}
	
	/**
	 * Returns true if old version of this element needs to be dropped while 
	 * upgrading this element.
	 */
	public boolean getOldElementToBeDroppedInUpgrade() {
		return oldElementToBeDroppedInUpgrade;
	}
	
    /**
     * Appends end of statement indicator string to the given sql text buffer.
     * 
     * @param sqlText Buffer in which sql text is stored.
     * @param dbms DBMS type. Could be one of "ORACLE", "UDB" and "MSSQL".
     * @param inScript Indicates if this statement should be terminated by 
     *         extra character or not.
     * @param delimiter The string used as the delimiter 
     *                  between SQL statements.
     */
    public static void addStatementEnd(StringBuffer sqlText, String dbms,
        boolean inScript, String delimiter) {
        if (inScript) {
            // The DBMS terminator is added only inside scripts, while the delimiter is always
            // appended.
            sqlText.append(getEndOfStatementIndicator(dbms));
        }
        sqlText.append(delimiter);
    }
    
    /**
     * Returns the end of statement indicator for a particular DBMS.
     * 
     * @param dbms DBMS type. Could be one of "ORACLE", "UDB" and "MSSQL".
     * @return End of statement indicator suitable for the specified DBMS type.
     */
    public static String getEndOfStatementIndicator(String dbms) {
        // Check if the string has to be set explicitly.
        if (Table.eos != null) {
            // A non-null Table.eos overrides the per-DBMS terminators for every DBMS. When it is
            // null, dbms must not be null. An unknown DBMS gets an empty terminator.
            return Table.eos;
        } else if (dbms.equalsIgnoreCase("oracle")) {
            return "\n/\n";
        } else if (dbms.equalsIgnoreCase("udb")) {
            return ";\n";
        } else if (dbms.equalsIgnoreCase("mssql")) {
            return "\ngo\n";
        } else {
            return "";
        }
    }
}
