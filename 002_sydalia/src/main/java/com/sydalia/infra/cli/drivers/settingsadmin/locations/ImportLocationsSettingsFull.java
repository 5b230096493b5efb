/*
 * Imports location settings from an XML file: doImport backs up current settings, loads the file
 * and hands its root to addSettings. addSettings parses every location element into a Location and
 * validates names and ranges, within and across locations, before writing. It then inserts or
 * updates each location, removes locations left with no rules and, in this full mode, removes
 * locations and ranges absent from the file. Finally it syncs all proxies and informs each one.
 * Subclasses turn the removal step off through isDeleteOld.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.cli.drivers.settingsadmin.ImportSettings;
import com.sydalia.infra.db.DbDefinitionRule;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationDefinitions;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashSet;
import java.util.List;

import org.jdom.Element;

public class ImportLocationsSettingsFull extends ImportSettings
{
	protected boolean isDeleteOld(){
		return true;
	}
	
	public void doImport(int userId) throws PssInternalException
	{
		m_settingsFile = m_arguments.getArgument("settingsfile", true);
		backupOriginalSettings();
		Element rootElement = loadSettings();
		addSettings(rootElement, userId);
	}

	private void addSettings(Element rootElement, int userId) throws PssInternalException
	{
		List<Element> locationElements = XmlUtility.getChildren(rootElement);
		Location[] locations = (new Location[locationElements.size()]);
		int locationCounter = 0;
		for (Element element : locationElements)
		{
			// Each element is checked and its own ranges validated before the cross-location
			// checks below, so a malformed entry fails before any database write.
			validateDefinition(element);
			Location location = extractLocation(element);
			location.validateMyRanges();
			locations[locationCounter] = location;
			locationCounter++;
		}
		validateNewAddedLocations(locations);
		// The snapshot is loaded only after validation and before any insert, so it holds the
		// rules as they were before this import; clashes among the imported locations themselves
		// are caught earlier by validateLocationIpRanges.
		ImportLocationsData importLocationsData = new ImportLocationsData();
		insertLocations(importLocationsData, locations);
		// Must run after the inserts, because inserting can delete conflicting ranges of other
		// locations and leave them empty.
		deleteLocationsWithNoRules();
		if(isDeleteOld()){
			deleteLocationsNotInImport(locations);	
		}
		// Proxies are synced and informed only after every database change is done.
		SyncProxy.syncToAllProxies(false, true, true);
		DbProxies proxies = DbProxies.loadAll(true);
		for (DbProxy dbProxy : proxies)
		{
			informProxy(dbProxy.getId());
		}
	}

	/**
	 * A database location whose name is not in the file is deleted with its definition. One that
	 * is named keeps only the ranges that exactly match an imported range.
	 */
	private void deleteLocationsNotInImport(Location[] locations) throws PssInternalException
	{
		DbLocationDefinitions dbLocations = DbLocationDefinitions.loadAll(false);
		for (DbLocationDefinition dbLocation : dbLocations)
		{
			Location addedLocation = getLocationByName(dbLocation.getName(), locations);
			if (addedLocation == null)
			{
				dbLocation.deleteDefinition();
				String msg = new StringBuffer("Location '").append(dbLocation.getName()).append(
						"' was deleted since it was not found in the import file").toString();
				CliLogger.getLogger().fine("1002200", msg, new Object[]
				{ msg });
			}
			else
			{
				deleteLocationRulesNotInImport(dbLocation, addedLocation);
			}
		}
	}
	


	/**
	 * Linear search by exact name, returning the first match or null; names are unique after
	 * validateLocationName.
	 */
	private Location getLocationByName(String name, Location[] locations)
	{
		for (Location location : locations)
		{
			if (location.getName().equals(name))
			{
				return location;
			}
		}
		return null;
	}

	/**
	 * A rule survives only if an imported range has the same start and end; for example, an
	 * existing 10-20 is deleted when the file lists 10-25 for that location.
	 */
	private void deleteLocationRulesNotInImport(DbLocationDefinition dbLocation, Location location)
			throws PssInternalException
	{
		for (DbDefinitionRule dbRule : dbLocation.getRules(false))
		{
			DbLocationRule dbLocationRule = (DbLocationRule) dbRule;
			if (!location.contains(dbLocationRule.getStartIp(), dbLocationRule.getEndIp()))
			{
				dbLocationRule.delete();
				String msg = new StringBuffer("Ip range '").append(dbLocationRule.getStartIpStr()).append("-").append(dbLocationRule.getEndIpStr()).append(
						"' was deleted from Location '").append(dbLocation.getName()).append(
						"' since it was not found in the import file").toString();
				CliLogger.getLogger().fine("1002200", msg, new Object[]
				{ msg });
			}
		}
	}

	/**
	 * Reloads definitions so it sees the rules left after inserts and conflict deletions; a
	 * definition with zero rules is deleted.
	 */
	private void deleteLocationsWithNoRules() throws PssInternalException
	{
		DbLocationDefinitions locations = DbLocationDefinitions.loadAll(false);
		for (DbLocationDefinition location : locations)
		{
			if(location.getRules(false).size() == 0){
				location.delete();
				String msg = new StringBuffer("Location '").append(location.getName()).append(
						"' was deleted since it was left out with no ipRanges after the import").toString();
				CliLogger.getLogger().fine("1002200", msg, new Object[]{ msg }); 
			}
		}
	}


	private Location extractLocation(Element locationElement) throws PssInternalException
	{
		Location location = new Location();
		location.setName(locationElement.getAttributeValue("name"));
		int proxyId = getDefinitionProxyId(locationElement);
		location.setProxy(proxyId);
		extractRanges(locationElement, location);
		return location;
	}

	private void extractRanges(Element locationElement, Location location) throws PssInternalException
	{
		// Each range goes into the array given to setRanges, which is used for inserting and
		// matching, and also into the dialog entity rule list used by the validation loops.
		// setRanges throws on any overlap within the location.
		List<Element> rangesElements = XmlUtility.getChildren(locationElement);
		LocationIpRange[] locationRules = new LocationIpRange[rangesElements.size()];
		int ruleCountre = 0;
		for (Element ipRangeElement : rangesElements)
		{
			LocationIpRange locationRule = new LocationIpRange(ipRangeElement, location);
			locationRules[ruleCountre] = locationRule;
			location.getDialogEntityRules().add(locationRule);
			ruleCountre++;
		}
		location.setRanges(locationRules);
	}


	@Override
	protected String getInformerMode()
	{
		return "LOCATIONS_UPDATE";
	}

	protected void insertLocations(ImportLocationsData importLocationsData, Location[] locations)
			throws PssInternalException
	{
		for (Location location : locations)
		{
			location.insertToDb(importLocationsData);
		}
	}
	
	/**
	 * Name check first, then overlaps within each location, then across locations; any failure
	 * throws before the snapshot is loaded and before any insert.
	 */
	protected void validateNewAddedLocations(Location[] locations) throws PssInternalException{
		//check if there are identical locations
		validateLocationName(locations);
		validateLocationInnerRanges(locations);
		validateLocationIpRanges(locations);
	}

	private void validateLocationIpRanges(Location[] locations) throws PssInternalException
	{
		// Each unordered pair is compared once, since j starts at i+1; pairs on two different
		// concrete proxies are skipped, so their ranges may overlap.
		for(int i=0; i<locations.length; i++){
			for(int j=i+1; j<locations.length; j++){
				Location location1 = locations[i];
				Location location2 = locations[j];
				// -1 acts as a wildcard, as in ImportLocationsData: a location without a proxy is
				// checked against every location.
				if(location1.getProxy() == -1 || location2.getProxy() == -1 || location2.getProxy() == location1.getProxy()){
					location1.compareRanges(location2);
				}
			}
		}
	}

	/**
	 * The first repeated name throws; matching is exact and case sensitive, as HashSet uses String
	 * equality.
	 */
	private void validateLocationName(Location[] locations) throws PssInternalException
	{
		HashSet<String> allNames = new HashSet<String>();
		for(Location location : locations)
		{
			String locationName = location.getName();
			if(allNames.contains(locationName)){
				throw new InfraException(null, "Duplicate Location name: " + locationName +  ". Location name must be unique.");
			}
			else{
				allNames.add(locationName);
			}
		}
	}

	private void validateLocationInnerRanges(Location[] locations) throws PssInternalException
	{
		for(Location location: locations){
			validateLocationInnerRanges(location);
		}
	}
	
	/**
	 * Any overlap between two ranges of the same location, including one nested inside another,
	 * throws.
	 */
	private void validateLocationInnerRanges(Location location) throws PssInternalException
	{
		List<LocationIpRange> ipsList = location.getDialogEntityRules();
		for(int i=0; i<ipsList.size(); i++){
			for(int j=i+1; j<ipsList.size(); j++){
				LocationIpRange ip1= ipsList.get(i);
				LocationIpRange ip2= ipsList.get(j);
				boolean isConflicting = ip1.isConflicting(ip2, true);
				if(isConflicting){
					throw new InfraException(null, "Location " + location.getName() + " contains ip range " + ip1.toString()
							+ " which overlaps with ip range " + ip2.toString() + " in the same Location");
				}
			}
		}
	}
	
	/**
	 * Returns null, and the two hooks below do nothing; this class parses and stores locations
	 * through addSettings and Location instead.
	 */
	@Override
	protected DialogEntity<?> extractDefinition(Element definition)
			throws PssInternalException
	{
		return null;
	}

	@Override
	protected void extractDialogEntityRules(Element definition,
			DialogEntity<?> dialogEntity) throws PssInternalException
	{
	}

	@Override
	protected void insertDialogEntities(
			List<DialogEntity<?>> dialogEntityList)
			throws PssInternalException
	{
	}
	

}
