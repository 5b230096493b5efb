/*
 * Builds comma-separated identifier strings (activated, activator and additional) from a TACEvent
 * or SQLStatement, according to identifier definitions held by the ConfigurationManager's
 * TACDomainMember. Each create method picks a branch by format code, walks the configured
 * identifier names or labels in order, and appends the matching event or statement value followed
 * by a comma. Names with no branch are skipped. Each method then turns an empty result into the
 * literal NULL, or passes the buffer to trimBuffer to drop the final separator. The three create
 * methods are static synchronized, so calls to any of them are serialized on the class lock.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.config.IdentifierDefinition;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.tac.persistors.impl.SQLStatement;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.Iterator;

public class RecordFilter {
	/**
	 * Format codes select the switch branch in each create method and fix the runtime type that
	 * param must have: TACEvent for PEOPLESOFT and WEBAPP, SQLStatement for JDBC. A mismatched
	 * param fails with ClassCastException.
	 */
	public final static int PEOPLESOFT_FORMAT = 0;
	public final static int JDBC_FORMAT = 1;
	public final static int WEBAPP_FORMAT = 2;

	private static Trace trace = Trace.getInstance(RecordFilter.class);

	/**
	 * The output order follows the configured identifier order. For example, fields [session_id,
	 * url] with session "abc" and URI "/x" build "abc,/x," and return "abc,/x".
	 */
	public static synchronized String createActivatedString(int format, Object param, ConfigurationManager configMgr) {
		TACDomainMember member = configMgr.getTacDomainMember();

		StringBuffer buffer = new StringBuffer();
		switch (format) {
			case PEOPLESOFT_FORMAT:
				TACEvent event = (TACEvent) param;
				IdentifierDefinition identifierDefinition = member.getActivatedIdentifierDefinition();
				// The loop holds the field list's monitor, so iteration is serialized with any
				// other code that locks the same list.
				synchronized (identifierDefinition.getIdentifierFields()) {
					Iterator identifierFields = identifierDefinition.getIdentifierFields().iterator();
					while (identifierFields.hasNext()) {
						String identifier = (String) identifierFields.next();
						trace.log(TraceLevel.VERBOSE, "   createActivatedString(PEOPLESOFT_FORMAT) identifier = " + identifier);
						if (identifier.equals("session_id")) {
							// A null session id is appended as the text "null" here, unlike the
							// WEBAPP branch, which writes NULL.
							buffer.append(event.getHttpSessionID() + ",");
						} else if (identifier.equals("url")) {
							buffer.append(event.getEncodedHttpURI() + ",");
						}
					}
				}
				break;
			case JDBC_FORMAT:
				SQLStatement stmt = (SQLStatement) param;
				// JDBC reads its own definition, separate from the one shared by the PEOPLESOFT
				// and WEBAPP branches.
				identifierDefinition = member.getActivatedIdentifierDefinitionJdbc();
				synchronized (identifierDefinition.getIdentifierFields()) {
					Iterator identifierFields = identifierDefinition.getIdentifierFields().iterator();
					while (identifierFields.hasNext()) {
						String identifier = (String) identifierFields.next();
						trace.log(TraceLevel.VERBOSE, "   createActivatedString(JDBC_FORMAT) identifier = " + identifier);
						if (identifier.equals("instance_id")) {
							buffer.append(stmt.getJvmId() + ",");
						} else if (identifier.equals("counter")) {
							buffer.append(stmt.getStatementIndex() + ",");
						}
					}
				}
				break;
			case WEBAPP_FORMAT:
				event = (TACEvent) param;
				identifierDefinition = member.getActivatedIdentifierDefinition();
				synchronized (identifierDefinition.getIdentifierFields()) {
					Iterator identifierFields = identifierDefinition.getIdentifierFields().iterator();
					while (identifierFields.hasNext()) {
						String identifier = (String) identifierFields.next();
						trace.log(TraceLevel.VERBOSE, "   createActivatedString(WEBAPP_FORMAT) identifier = " + identifier);
						if (identifier.equals("cookie")) {
							// Only the cookie identifier maps a missing session id to the NULL
							// marker.
							if(event.getHttpSessionID() == null) {
								buffer.append("NULL,");
							} else {
								buffer.append(event.getHttpSessionID() + ",");
							}
						} else if (identifier.equals("url")) {
							buffer.append(event.getEncodedHttpURI() + ",");
						}
					}
				}
				break;
		}
		// An unknown format, or identifiers that match no branch, leave the buffer empty, so the
		// method returns NULL instead of an empty string.
		if (buffer.toString().trim().length() == 0) {
			buffer.append("NULL");
		} else {
			buffer = trimBuffer(buffer);
		}
		return buffer.toString();
	}

	/**
	 * Same build-and-trim flow as createActivatedString, but driven by the activator definition.
	 * The JDBC format contributes no fields.
	 */
	public static synchronized String createActivatorString(int format, Object param, ConfigurationManager configMgr) {
		TACDomainMember member = configMgr.getTacDomainMember();

		StringBuffer buffer = new StringBuffer();
		switch (format) {
			case PEOPLESOFT_FORMAT:
				TACEvent event = (TACEvent) param;
				IdentifierDefinition identifierDefinition = member.getActivatorIdentifierDefinition();
				synchronized (identifierDefinition.getIdentifierFields()) {
					Iterator identifierFields = identifierDefinition.getIdentifierFields().iterator();
					while (identifierFields.hasNext()) {
						String identifier = (String) identifierFields.next();
						trace.log(TraceLevel.VERBOSE, "   createActivatorString(PEOPLESOFT_FORMAT) identifier = " + identifier);
						// Recognised PEOPLESOFT names are client_ip, client_port, tux_service,
						// tux_session_id, tux_server_machine and user. Each appends one event
						// value.
						if (identifier.equals("client_ip")) {
							buffer.append(event.getLocalIP() + ",");
						} else if (identifier.equals("client_port")) {
							buffer.append(event.getLocalPort() + ",");
						} else if (identifier.equals("tux_service")) {
							buffer.append(event.getTuxedoService() + ",");
						} else if (identifier.equals("tux_session_id")) {
							// The level check avoids building the concatenated message when
							// verbose tracing is off.
							if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
								trace.log(TraceLevel.VERBOSE, "event : " + event + ", getting a tux session id : " + event.getTuxedoSessionId());
							}
							buffer.append(event.getTuxedoSessionId() + ",");
						} else if (identifier.equals("tux_server_machine")) {
							buffer.append(event.getTuxedoHostName() + ",");
						} else if (identifier.equals("user")) {
							buffer.append(event.getPeopleSoftID() + ",");
						}
					}
				}
				break;
			// The literal 1 equals JDBC_FORMAT. The buffer becomes NULL directly, and trimBuffer
			// leaves it unchanged because it does not end in a separator.
			case 1:
				buffer.append("NULL");
				break;
			case WEBAPP_FORMAT:
				event = (TACEvent) param;
				identifierDefinition = member.getActivatorIdentifierDefinition();
				trace.log(TraceLevel.VERBOSE, "   Number of WEBAPP Activator identifiers = " + identifierDefinition.getIdentifierFields().size());
				synchronized (identifierDefinition.getIdentifierFields()) {
					Iterator identifierFields = identifierDefinition.getIdentifierFields().iterator();
					while (identifierFields.hasNext()) {
						String identifier = (String) identifierFields.next();
						trace.log(TraceLevel.VERBOSE, "   createActivatorString(WEBAPP_FORMAT) identifier = " + identifier);
						if (identifier.equals("instance_id")) {
							buffer.append(event.getJvmId() + ",");
						}
						else if (identifier.equals("counter")) {
							// The counter comes from the event's current SQL statement. When there
							// is none, NULL is written so the field position is kept.
							SQLStatement currStmt = event.getCurrentSqlStatement();
							if (currStmt != null)
							{
								buffer.append(currStmt.getStatementIndex() + ",");
							} else {
								buffer.append("NULL" + ",");
							}
						}
					}
				}
				break;
		}
		if (buffer.toString().trim().length() == 0) {
			buffer.append("NULL");
		} else {
			buffer = trimBuffer(buffer);
		}
		return buffer.toString();
	}
	
	/**
	 * Unlike the other two methods, this one iterates the nested definitions of the additional
	 * definition and matches on each nested definition's label.
	 */
	public static synchronized String createAdditionalString(int format, Object param, ConfigurationManager configMgr) {
		StringBuffer buffer = new StringBuffer();
		TACDomainMember member = configMgr.getTacDomainMember();

		switch (format) {
			case PEOPLESOFT_FORMAT:
				TACEvent event = (TACEvent) param;
				IdentifierDefinition additionalIdentifierDefinition = member.getAdditionalIdentifierDefinition();
				ArrayList nestedIdentDefns = additionalIdentifierDefinition.getNestedDefinitions();
				// The nested definition list is locked while it is iterated, matching the locking
				// used for identifier field lists above.
				synchronized (nestedIdentDefns) {
					Iterator identifierDefns = nestedIdentDefns.iterator();
					while (identifierDefns.hasNext()) {
						IdentifierDefinition id = (IdentifierDefinition) identifierDefns.next();
						String label = id.getLabel();
						trace.log(TraceLevel.VERBOSE, "   createAdditionalString(PEOPLESOFT_FORMAT) identifier = " + label);
						if (label.equals("service_request")) {
							buffer.append(event.getTagName() + ",");
						}
					}
				}
				break;
			case JDBC_FORMAT:
				SQLStatement stmt = (SQLStatement) param;
				IdentifierDefinition additionalIdentifierDefinition2 = member.getAdditionalIdentifierDefinitionJdbc();
				ArrayList nestedIdentDefns2 = additionalIdentifierDefinition2.getNestedDefinitions();
				synchronized (nestedIdentDefns2) {
					Iterator identifierDefns = nestedIdentDefns2.iterator();
					while (identifierDefns.hasNext()) {
						IdentifierDefinition id = (IdentifierDefinition) identifierDefns.next();
						String label = id.getLabel();
						trace.log(TraceLevel.VERBOSE, "   createAdditionalString(JDBC_FORMAT) identifier = " + label);
						if (label.equals("statement")) {
							// The hash code string is parsed as a long and appended with no
							// trailing comma. A non-numeric value throws NumberFormatException out
							// of this method.
							buffer.append(Long.parseLong(stmt.getJavaHashCode()));
						}
					}
				}
				break;
			case WEBAPP_FORMAT:
				event = (TACEvent) param;
				additionalIdentifierDefinition = member.getAdditionalIdentifierDefinition();
				nestedIdentDefns = additionalIdentifierDefinition.getNestedDefinitions();
				synchronized (nestedIdentDefns) {
					Iterator identifierDefns = nestedIdentDefns.iterator();
					while (identifierDefns.hasNext()) {
						IdentifierDefinition id = (IdentifierDefinition) identifierDefns.next();
						String label = id.getLabel();
						trace.log(TraceLevel.VERBOSE, "   createAdditionalString(WEBAPP_FORMAT) identifier = " + label);
						if (label.equals("service_request")) {
							buffer.append(event.getTagName() + ",");
						}
					}
				}
				break;
		}
		if (buffer.toString().trim().length() == 0) {
			buffer.append("NULL");
		} else {
			buffer = trimBuffer(buffer);
		}
		return buffer.toString();
	}

	/**
	 * Mutates and returns the same buffer, removing at most one trailing ',' or '^'. For example,
	 * "a,b," becomes "a,b" and "a,," becomes "a,".
	 */
	private static StringBuffer trimBuffer(StringBuffer buff) {
		int length = buff.length();
		if (length > 0 && (buff.charAt(length - 1) == ',' || buff.charAt(length - 1) == '^')) {
			buff.deleteCharAt(length - 1);
		}
		return buff;
	}
}
