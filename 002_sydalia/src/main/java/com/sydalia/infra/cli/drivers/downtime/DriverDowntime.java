/*
 * Creates downtime rules from command-line arguments and pushes them to every proxy. getInput must
 * run first: it fills the fields below and calls validateParameters, which checks the target
 * arguments and converts start and end to GMT strings. handleDownTime then picks the target
 * instances by environment, by single instance or by server. For each instance it builds a rule
 * element, turns it into a DTRule, stores it and builds its calendar. Once all rules are added,
 * syncDb copies the rules and calendar tables to each proxy.
 */
package com.sydalia.infra.cli.drivers.downtime;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleFactory;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.sync.core.SyncSingleTable;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Timestamp;
import java.text.ParseException;

import org.jdom.Element;

public class DriverDowntime extends DriverRunThroughMainLocally {
	
	private String m_proxyAlias;
	
	private String m_instance;
	
	private String m_technology;
	
	private String m_server;
	
	private String m_application;
	
	private String m_startDate;
	
	private String m_startTime;
	
	private String m_endDate;
	
	private String m_endTime;
	
	/**
	 * Start as a GMT string cut before its first '.', set in validateParameters and written into
	 * the rule's start-time element.
	 */
	private String m_startGmtDateTime;
	
	/**
	 * End counterpart of m_startGmtDateTime, written into the end-time element.
	 */
	private String m_endGmtDateTime;
	
	
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		getInput();
		handleDownTime();
	}

	/**
	 * Precedence is environment, then instance, then server. When an environment is given,
	 * getInput never reads server, so the last branch is reached only with a server and no
	 * instance.
	 */
	private void handleDownTime() throws PssInternalException {
		if(m_application != null) {
			DbInstances instances = DbInstances.loadByEnvironment(DbEnvironment.loadByName(m_application, true), false);
			for (DbInstance dbInstance : instances)
				addRule(dbInstance);
		}else if(m_instance != null) {
			TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(m_technology);
			// The lookup chain goes proxy alias to server to instance. The technology code comes
			// from the technology argument, which getInput requires whenever instance-name is set.
			DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(DbServer.loadByProxyAndName(DbProxy.loadByAlias(m_proxyAlias, true), m_server, false, true), technologyCode, m_instance, false, true);
			addRule(dbInstance);
		}else {
			DbInstances instances = DbInstances.loadByServer(DbServer.loadByProxyAndName(DbProxy.loadByAlias(m_proxyAlias, true), m_server, false, true), false);
			for (DbInstance dbInstance : instances)
				addRule(dbInstance);
		}
		// Syncing runs once after every rule is stored, not once per instance.
		syncDb();
	}

	private void syncDb()throws PssInternalException {
		DbProxies dbProxies  = DbProxies.loadAll(true);
		for(DbProxy dbProxy : dbProxies) {
			// Both tables are synced for each proxy; the two SyncSingleTable calls differ only in
			// their boolean flags.
			SyncSingleTable syncrulesTable = new SyncSingleTable("PS_INDR_DOWNTIME_RULES", dbProxy.getId(), true, true, true, false);
			syncrulesTable.sync();
			SyncSingleTable calendarTable = new SyncSingleTable("PS_INDC_DOWNTIME_CALENDAR", dbProxy.getId(), true, false, true, true);
			calendarTable.sync();
			
		}
		
	}

	/**
	 * The rule is written with the current user id before its calendar is built from the stored
	 * rule.
	 */
	private void addRule(DbInstance dbInstance) throws PssInternalException {
		Element ruleElement = getRule(dbInstance.getId());
		DTRule rule = new DTRuleFactory(false).getRule(ruleElement);
		rule.addToDB(getUserId());
		rule.buildAllCalendar(null);
		
	}

	/**
	 * Produces <rule><start-time/><end-time/><instance-id/></rule>, using the GMT strings prepared
	 * by validateParameters, so it must not run before getInput.
	 */
	private Element getRule(int instanceId) throws PssInternalException {
		Element rule = new Element("rule");
		
		Element startTime = new Element("start-time");
		startTime.setText(m_startGmtDateTime);
		
		Element endTime = new Element("end-time");
		endTime.setText(m_endGmtDateTime);
		
		Element instance = new Element("instance-id");
		instance.setText(String.valueOf(instanceId));
		
		rule.addContent(startTime);
		rule.addContent(endTime);
		rule.addContent(instance);

		return rule;
	}
	
	private void getInput() throws PssInternalException {
		m_instance = getArguments().getArgument("instance-name", false);
		// Technology is mandatory only when an instance name is supplied.
		if(m_instance != null)
			m_technology = getArguments().getArgument("technology", true);
		m_application = getArguments().getArgument("environment-name", false);		
		// proxy-alias is required only when there are several proxies and no environment.
		// Otherwise the first proxy's alias is used, and for environments handleDownTime does not
		// read it.
		if(DbProxies.loadAll(true).size() > 1 && m_application == null)
			m_proxyAlias = getArguments().getArgument("proxy-alias", true);
		else 
			m_proxyAlias = DbProxy.loadFirst().getAlias();
		// With an environment the server stays null, which the first branch of handleDownTime
		// relies on.
		if(m_application == null)
			m_server = getArguments().getArgument("server", false);
		m_startDate = getArguments().getArgument("start-date", true);
		m_endDate = getArguments().getArgument("end-date", true);
		m_startTime = getArguments().getArgument("start-time", true);
		m_endTime = getArguments().getArgument("end-time", true);
		validateParameters();
		
	}

	/**
	 * Rejects input that names no target, and an instance given without both technology and
	 * server. A server alone or an environment alone is accepted.
	 */
	private void validateParameters() throws PssInternalException {
		if(new EnhancedString(m_instance).isEmptyOrNull() && 
				new EnhancedString(m_server).isEmptyOrNull() && 
				new EnhancedString(m_application).isEmptyOrNull()) {
			throw new InfraException(null, "Invalid arguments, One of the following arguments must be set: instance-name,server,environment-name.");
		}else if(!new EnhancedString(m_instance).isEmptyOrNull() && 
				(new EnhancedString(m_technology).isEmptyOrNull() || 
				new EnhancedString(m_server).isEmptyOrNull())){
			throw new InfraException(null, "Invalid arguments, The following arguments must be set: technology,server.");
		}
		try {
			// Date and time are joined with one space before parsing, so the date and time
			// arguments must match the format given in the error message below.
			Timestamp startTimeStamp = PsDateFormat.parse(new StringBuffer().append(m_startDate).append(" ").append(m_startTime).toString());
			m_startGmtDateTime = PsDateFormat.formatGMT(startTimeStamp.getTime());
			
			// Keeps only the text before the first '.' of the formatted GMT string.
			m_startGmtDateTime = m_startGmtDateTime.substring(0, m_startGmtDateTime.indexOf("."));
			Timestamp endTimeStamp = PsDateFormat.parse(new StringBuffer().append(m_endDate).append(" ").append(m_endTime).toString());
			m_endGmtDateTime = PsDateFormat.formatGMT(endTimeStamp.getTime());
			m_endGmtDateTime = m_endGmtDateTime.substring(0, m_endGmtDateTime.indexOf("."));
			// Equal start and end are rejected as well, so the window must have a positive length.
			if(startTimeStamp.getTime() >= endTimeStamp.getTime()) {
				throw new InfraException(null, "End date and time must be later then Start date and time.");
			}
			
			
			
		}catch(ParseException e) {
			// A parse failure of either value is rethrown with the expected formats in the
			// message.
			throw new InfraException(e, "Invalid arguments format. Date format should be: YYYY-MM-DD  Time format should be: HH24:MI:SS");
		}
		
		
	}
	
	/**
	 * Registers every argument that getInput may read; whether each one is required is decided
	 * there.
	 */
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("environment-name");
		getArguments().addValidArgument("start-date");
		getArguments().addValidArgument("start-time");
		getArguments().addValidArgument("end-date");
		getArguments().addValidArgument("end-time");
	}


}
