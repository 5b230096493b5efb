/*
 * Represents one imported location with its validated IP ranges and writes it to the database.
 * insertToDb creates or updates the definition by name. For each range it asks the shared
 * ImportLocationsData snapshot for clashing rules and deletes those of other locations or other
 * ranges. It inserts the range unless an identical rule already belongs to this definition.
 * compareRanges and validateMyRanges check ranges before any write, and contains lets the importer
 * keep existing rules that match exactly.
 */
package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.settingsadmin.DialogEntity;
import com.sydalia.infra.db.DbLocationDefinition;
import com.sydalia.infra.db.DbLocationRule;
import com.sydalia.infra.db.DbLocationRules;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.util.List;

public class Location extends DialogEntity<LocationIpRange>
{
	
	/**
	 * Set by setRanges; insertToDb, validateMyRanges and contains need it set first.
	 */
	private LocationIpRange[] m_ranges;	
	
	public void insertToDb(ImportLocationsData importLocationsData) throws PssInternalException
	{
		DbLocationDefinition dbLocation = null;
		// A name in the snapshot set means the definition exists, so only its proxy is updated. A
		// new definition is added and its name recorded in the shared set.
		if (importLocationsData.getLocationsNames().contains(getName()))
		{
			dbLocation = DbLocationDefinition.loadByName(getName(), false);
			dbLocation.setProxyId(getProxy());
			dbLocation.update();
		}
		else
		{
			dbLocation = new DbLocationDefinition();
			dbLocation.setName(getName());
			dbLocation.setProxyId(getProxy());
			dbLocation.add();
			importLocationsData.getLocationsNames().add(getName());
			if(CliLogger.getLogger().isLoggerLevelEnabled(Level.FINE))
			{
				String logMessage = "Location '" + dbLocation.getName() + " was added";
				CliLogger.getLogger().fine("1002200", logMessage, new Object[]{logMessage}); 
			}
		}
		for (LocationIpRange locationIp : m_ranges)
		{
			handleLocationRule(dbLocation, locationIp, importLocationsData);
		}
		// Translations are refreshed for all proxies once every range has been handled.
		dbLocation.updateTranslations(importLocationsData.getAllProxies());
	}

	private void handleLocationRule(DbLocationDefinition dbLocation, LocationIpRange locationIp,
			ImportLocationsData importLocationsData) throws PssInternalException
	{
		boolean locationRuleAlreadyExisting = false;
		// The lookup uses the definition's proxy id, which was just set from the import.
		DbLocationRules invalidLocationRules = importLocationsData.getConflictingLocationRules(dbLocation.getProxyId(), locationIp.getLocationIpStartLong(), locationIp.getLocationIpEndLong());
		// Every clashing rule is handled, so one range can delete several old rules while also
		// finding its own identical copy. It is inserted only if such a copy was found nowhere.
		for(DbLocationRule dbLocationRule : invalidLocationRules){
			if(handleConflictingLocation(dbLocation, locationIp, dbLocationRule)){
				locationRuleAlreadyExisting = true;
			}
		}
		if(!locationRuleAlreadyExisting){
			insertLocationRule(dbLocation, locationIp);
		}
	}


	private boolean handleConflictingLocation(DbLocationDefinition dbLocation, LocationIpRange locationIp,
			DbLocationRule locationRule) throws PssInternalException
	{
		// Example: an existing 10-20 of this definition against an imported 10-20 returns true and
		// keeps the rule; against an imported 15-25 the rule is deleted and false is returned. A
		// clashing rule of another location is deleted.
		if(locationRule.getDefinitionId().equals(dbLocation.getId())
				&& locationRule.getStartIp() == locationIp.getLocationIpStartLong()
				&& locationRule.getEndIp() == locationIp.getLocationIpEndLong()){
			return true;
		}
		else{
			locationRule.delete();
			if(CliLogger.getLogger().isLoggerLevelEnabled(Level.FINE))
			{					
				// The deleted rule's location is loaded only to name it in the log message, and
				// only when FINE logging is enabled.
				int deletedLocationId = locationRule.getDefinitionId();
				String deletedLocationName = DbLocationDefinition.loadById(deletedLocationId, true).getName();
				String msg = new StringBuffer().append("Ip range '").append(locationRule.getStartIpStr()).append(" - ")
										   .append(locationRule.getEndIpStr()).append("' of Location '")
										   .append(deletedLocationName).append("' was deleted due to conflict with imported locations").toString();
				CliLogger.getLogger().fine("1002200", msg, new Object[]{msg});
			}
			return false;
		}	
	}


	private void insertLocationRule(DbLocationDefinition dbLocation, LocationIpRange locationIpRange)
			throws PssInternalException
	{
		// Both the text and numeric forms are stored; the numeric ones are what the conflict
		// checks compare.
		DbLocationRule dbLocationRule = new DbLocationRule();
		dbLocationRule.setDefinitionId(dbLocation.getId());
		dbLocationRule.setStartIpStr(locationIpRange.getLocationIpStart());
		dbLocationRule.setEndIpStr(locationIpRange.getLocationIpEnd());
		dbLocationRule.setStartIp(locationIpRange.getLocationIpStartLong());
		dbLocationRule.setEndIp(locationIpRange.getLocationIpEndLong());
		dbLocationRule.add();
		String logMessage = "IP range '" + locationIpRange.toString() + "' was added to Location '" +  dbLocation.getName() + "'";
		CliLogger.getLogger().fine("1002200", logMessage, new Object[]{logMessage}); 
	}

	/**
	 * Compares every range of this location with every range of the other using the cross-location
	 * rule, so nested ranges pass but partial overlaps and identical ranges throw.
	 */
	public void compareRanges(Location location) throws PssInternalException
	{
		List<LocationIpRange> ips = this.getDialogEntityRules();
		List<LocationIpRange> ips2 = location.getDialogEntityRules();
		for(int i=0; i<ips.size(); i++){
			for(int j=0; j<ips2.size(); j++){
				LocationIpRange ip1 = ips.get(i);
				LocationIpRange ip2 = ips2.get(j);
				boolean isConflicting = ip1.isConflicting(ip2, false); 
				if(isConflicting){
					String msg = new StringBuffer().append("The location ").append(this.getName()).append(" contains an ip range ")
											   .append(ip1.toString()).append(" which overlaps with the location ")
											   .append(location.getName()).toString();
					throw new InfraException(null, msg);
				}
			}
		}
	}

	public void setRanges(LocationIpRange[] ranges) throws PssInternalException
	{
		m_ranges = ranges;
		validateMyRanges();
	}
	
	/**
	 * Tests every ordered pair except a range with itself, so each pair is checked twice; any
	 * overlap throws, and an empty array passes.
	 */
	public void validateMyRanges() throws PssInternalException{
		for(int i=0; i<m_ranges.length; i++){
			for(int j=0; j<m_ranges.length; j++){
				if(i == j){
					continue;
				}
				LocationIpRange ip1 = m_ranges[i];
				LocationIpRange ip2 = m_ranges[j];
				 boolean isConflicting = ip1.isConflicting(ip2, true);
				 if(isConflicting){
						throw new InfraException(null, "Location " + this.getName() + " contains invalid IP addresses.\nThere is a range collision" + 
							" with the range " + ip1 + " and the range " + ip2);
				}
			}
		}
	}

	/**
	 * True only on an exact start and end match; a range merely nested in an imported one does not
	 * count.
	 */
	public boolean contains(long startIp, long endIp) throws PssInternalException
	{
		for (LocationIpRange ipRange : m_ranges)
		{
			if (ipRange.getLocationIpStartLong() == startIp && ipRange.getLocationIpEndLong() == endIp)
			{
				return true;
			}
		}
		return false;
	}
	
}
