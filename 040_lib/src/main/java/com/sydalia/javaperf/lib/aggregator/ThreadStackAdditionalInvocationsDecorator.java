package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerPassedData;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Adds an additional "Additional Entry Points" root node if the current root node is not of EJB/HTTP type
 * 
 * The additional node is added for all root-less invocations of other types in JR or SSL mode
 *
 */
public class ThreadStackAdditionalInvocationsDecorator extends AbstractThreadStackDecorator {

	private static final String ADDITIONAL_INVOCATIONS_URL = "Additional Entry Points";
	private static final String ALLOW_ORPHANED_SQL_PROPERTY = "indepth.j2ee.log.allowOrphanedSQL";
	private static boolean allowOrphanedSQL = false;

	private static Set allowedEntryPoints = new HashSet();
	static {
		allowedEntryPoints.add(ThreadStack.TYPE_EJBS);
		allowedEntryPoints.add(ThreadStack.TYPE_EJBS);
		allowedEntryPoints.add(ThreadStack.TYPE_HTTP);
		allowOrphanedSQL = "true".equalsIgnoreCase(BootstrapProperties.getInstance().getProperty(ALLOW_ORPHANED_SQL_PROPERTY));
	}
	
	public ThreadStackAdditionalInvocationsDecorator(IThreadStack decoratedThreadStack) {
		super(decoratedThreadStack);
	}

	public long processPop(LoggerPassedData lpd) {
		int stackSize = size();

		// Locks with no open entry point are ignored, and -1 is returned. JDBC events are ignored
		// the same way unless the orphaned-SQL property is "true".
		if ("Lock".equals(lpd.getInvocationType()) && stackSize == 0) {
			// discard lock when no entry point. We only consider locks in context of a tx.
			return -1;
		} else if (!allowOrphanedSQL && stackSize == 0 && "JDBC".equals(lpd.getInvocationType())) {
			// discard orphaned SQLs when no entry point. We only consider SQLs in context of a tx.
			return -1;
		}
		
		long popStatus = getDecoratedThreadStack().processPop(lpd);
		
		// A size of 2 before the pop means only the synthetic root remains beneath this event, so
		// that root is closed along with it.
		if (stackSize == 2 
				&& (ConfigManager.isJRMode() || ConfigManager.isSslMode())
				&& !allowedEntryPoints.contains(lpd.getInvocationType())) {
			// pop the remaining "Additional Entry Points" node as well
			ThreadStackElement stackElement = getDecoratedThreadStack().peek();
			// The synthetic root is popped only if it really is the one this decorator pushed,
			// identified by its full name.
			if (ADDITIONAL_INVOCATIONS_URL.equals(stackElement.treeNode.getInvocationIdentifier().getFullName())) {
				LoggerPassedData additionalLpd = createAdditionalInvocationsLpd(lpd);
				popStatus = getDecoratedThreadStack().processPop(additionalLpd);
			}
		}
		return popStatus;
	}

	public void processPush(LoggerPassedData lpd, GlobalData globalData) {

		int stackSize = size();

		if ("Lock".equals(lpd.getInvocationType()) && stackSize == 0) {
			// discard lock when no entry point. We only consider locks in context of a tx.
			return;
		} else if (!allowOrphanedSQL && stackSize == 0 && "JDBC".equals(lpd.getInvocationType())) {
			// discard orphaned SQLs when no entry point. We only consider SQLs in context of a tx.
			return;
		}
		
		// In JR or SSL mode, a root event that is not HTTP/EJB is wrapped under a synthetic
		// "Additional Entry Points" root, so the events share one tree.
		if (stackSize == 0 
				&& (ConfigManager.isJRMode() || ConfigManager.isSslMode())
				&& !allowedEntryPoints.contains(lpd.getInvocationType())
				) {
			// if the root node is not of EJB/HTTP type, push an additional element
			LoggerPassedData additionalLpd = createAdditionalInvocationsLpd(lpd);
			getDecoratedThreadStack().processPush(additionalLpd, globalData);
		}
		getDecoratedThreadStack().processPush(lpd, globalData);
	}

	/**
	 * Creates a LoggerPassedData to push/pop onto the stack to add a "Additional Entry Points" node to the page tree
	 * 
	 * @param lpd - the actual invocation which occurred without a root node
	 * 
	 * @return an LPD for additional invocations node
	 */
	private LoggerPassedData createAdditionalInvocationsLpd(LoggerPassedData lpd) {
		// Cloned so the caller's event keeps its timestamps while its type, arguments, SQL and
		// identifier are replaced.
		LoggerPassedData additionalLpd = lpd.cloneLPD();
		additionalLpd.setInvocationType("Other");
		additionalLpd.setCapturedArguments(null);
		additionalLpd.setSql(null);
		additionalLpd.setInvocationIdentifier(
				InvocationIdentifierFactory.instance().getGenetricInvocationIdentifier(
				 	ADDITIONAL_INVOCATIONS_URL, ADDITIONAL_INVOCATIONS_URL, null));
		additionalLpd.setConnectivityIndication(Logger.NODE_CONNECTIVITY_NONE);
		return additionalLpd;
	}
	
}
