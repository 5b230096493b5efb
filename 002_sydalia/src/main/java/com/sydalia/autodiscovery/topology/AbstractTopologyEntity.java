/*
 * Adds a name and a property store to topology entities. Properties are kept twice: as a flat set
 * of Property objects and as a map from name to its values. The first read or write builds the map
 * lazily, after asking the shared DAO to initialize this entity's properties. Writes update both
 * views together. SET-type properties are split into one Property per value on write and joined
 * with the metadata delimiter on read.
 */
package com.sydalia.autodiscovery.topology;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.dao.ADDBContext;
import com.sydalia.autodiscovery.topology.dao.AbstractADDAOFactory;
import com.sydalia.shared.util.logger.Level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTopologyEntity extends AbstractTopologyBasicEntity implements TopologyEntity
{
	private static final long serialVersionUID = 3289466200822935732L;
	private String m_name;
	/**
	 * Flat store that the lazy map is built from; each write adds or removes here as well as in
	 * m_properties.
	 */
	private Set<Property> adProperties = new HashSet<Property>();
	/**
	 * Stays null until first use; null tells every reader that initPropertiesMap has not yet run.
	 */
	private Map<String,List<Property>> m_properties = null;

	protected AbstractTopologyEntity() { }

	protected AbstractTopologyEntity(DiscoveryStatus discoveryStatus) {
		super(discoveryStatus);
	}

	@Override
     abstract public String getServerName();

	@Override
     public void setName(String name)
	{
		m_name = name;
	}

	@Override
     public String getName()
	{
		return m_name;
	}

	// Wrapping initEntityProperties since if there is an exception
	// with the DAO layer we don't want to rethrow anything
  private Set<Property> getInitializedProperties(){
    ADDBContext context = null;
    try {
    	// Both DAO calls share one context, which the finally block closes even when loading
    	// fails.
    	context = AbstractADDAOFactory.getInstance().createContext();
    	AbstractADDAOFactory.getInstance().getSharedDAO().initEntityProperties(
        context, this);
    } catch(ADException e){
    	// The failure is logged with this entity and swallowed, so the map is then built from
    	// whatever the set already holds.
    	ADLogger.focalLogger.log(Level.WARNING, "1005182", new Object[] {this}, e);
    } finally {
    	if (context != null) {
    		context.close();
    	}
    }

    // after initializing, return the object
    return getAdProperties();
  }

	public Set<Property> getAdProperties() {
		return adProperties;
	}

	public void setAdProperties(Set<Property> properties) {
		this.adProperties = properties;
	}

	@Override
	public String getProperty(String propertyName) {
		String rc = null;
		if (m_properties == null) {
			initPropertiesMap();
		}
		// No entry under this name makes the method return null.
		List<Property> propertiesFound = m_properties.get(propertyName);
		if (propertiesFound != null) {
			EntityPropertyMetaData propertyMetaData = EntityPropertiesMetaData.getPropertyMetaData(propertyName);
			String delim = propertyMetaData.getDelimiter();
			StringBuffer sb = new StringBuffer();
			// SET values are joined, each followed by the delimiter, and the result is trimmed of
			// surrounding whitespace: values "a" and "b" with delimiter " " give "a b". Other
			// types return only the first stored value.
			if (propertyMetaData.getType() == EntityPropertyMetaData.PropertyType.SET) {
				for(Property prop : propertiesFound) {
					sb.append(prop.getValue());
					sb.append(delim);
				}
				rc = sb.toString().trim();
			} else {
				rc = propertiesFound.get(0).getValue();
			}
		}
		return rc;
	}

	/**
	 * Builds the map from scratch, grouping properties under their name in the set's iteration
	 * order.
	 */
	private synchronized void initPropertiesMap() {
		m_properties = new HashMap<String,List<Property>>();
		Set<Property> properties = getInitializedProperties();
		Iterator<Property> iter = properties.iterator();
		String propertyName = null;
		List<Property> propertyValues = null;
		while (iter.hasNext()) {
			Property property = iter.next();
			propertyName = property.getName();
			propertyValues = m_properties.get(propertyName);
			if (propertyValues == null) {
				propertyValues = new ArrayList<Property>();
				m_properties.put(propertyName,propertyValues);
			}
			propertyValues.add(property);
		}
	}

	@Override
	public Map<String,String> getEntityProperties() {
		if (m_properties == null) {
			initPropertiesMap();
		}
		// A fresh map on each call, so changes made to it do not reach the entity.
		Map<String,String> rc = new HashMap<String,String>();
		Set<String> propertyNames = m_properties.keySet();
		for (String propertyName : propertyNames) {
			rc.put(propertyName, getProperty(propertyName));
		}
		return rc;
	}

	@Override
	public void removeProperty(Property property) {
		if (m_properties != null) {
			// Drops only this value from the map; the name goes once no value is left.
			List<Property> values = m_properties.get(property.getName());
			if (values != null) {
				values.remove(property);
				if (values.isEmpty()) {
					m_properties.remove(property.getName());
				}
			}
		}
		adProperties.remove(property);
	}

	@Override
	public void removePropertyByName(String propertyName) {
		// Removes every property found with the name, including all values of a SET.
		List<Property> found = new ArrayList<Property>();
		Iterator<Property> iter = getAdProperties().iterator();
		while(iter.hasNext()) {
			Property property = iter.next();
			if(property.getName().equals(propertyName)) {
				found.add(property);
			}
		}
		for (Property property : found) {
			removeProperty(property);
		}
	}

	@Override
	public boolean hasProperty(String propertyName) {
		// The first call loads the properties through the DAO.
		if (m_properties == null) {
			initPropertiesMap();
		}
		return m_properties.containsKey(propertyName);
	}

	/**
	 * Overrides an existing property if there is one.
	 */
	public void setProperty(String propertyName, String propertyValue) {
		handleProperty(propertyName, propertyValue, true);
	}

	/**
	 * Null values are ignored. Existing values are removed first when replacement is asked for.
	 */
	private void handleProperty (String propertyName, String propertyValue, boolean deleteBeforeAdding) {
		if (propertyValue != null) {
			// Trimmed before storing, so "  x " and "x" are stored alike.
			propertyValue = (propertyValue).trim();
			List<Property> currValues = null;
			if (m_properties == null) {
				initPropertiesMap();
			}
			currValues = m_properties.get(propertyName);
			if (currValues == null) {
				currValues = new ArrayList<Property>();
				m_properties.put(propertyName, currValues);
			}
			// Replacement drops the old values from both views before adding; with false, as
			// addProperty passes, new values are appended to the existing ones.
			if (deleteBeforeAdding) {
				adProperties.removeAll(currValues);
				currValues.clear();
			}
			EntityPropertyMetaData propertyMetaData = EntityPropertiesMetaData.getPropertyMetaData(propertyName);
			if (propertyMetaData.getType() == EntityPropertyMetaData.PropertyType.SINGLE_VALUE) {
				Property p = new Property(propertyName, propertyValue, this);
				adProperties.add(p);
				currValues.add(p);
			} else {
				// String.split treats the delimiter as a regular expression and drops trailing
				// empty strings, e.g. "a,b," with delimiter "," stores "a" and "b".
				String[] values = propertyValue.split(propertyMetaData.getDelimiter());
				for (int i = 0; i < values.length; i++) {
					Property p = new Property(propertyName, values[i], this);
					adProperties.add(p);
					currValues.add(p);
				}
			}
		}
	}

	/**
	 * Appends without clearing, so repeated calls keep adding values under the same name.
	 */
	@Override
	public void addProperty(String propertyName, String propertyValue) {
		handleProperty(propertyName, propertyValue, false);
	}
}
