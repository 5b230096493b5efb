/*
 * Minimal update class for tests. It creates one action item while pre action items are built and
 * another during install, each on the infrastructure installation of the current server, and asks
 * for the standard disk space; initialize and rollback do nothing.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import java.util.Random;

import org.jdom.Element;

public class UpdateClassForTests implements InterfaceUpdateClass {
	public static final int DUMMY_PRE_ACTION_ITEM = 99119911;
	public static final int DUMMY_POST_ACTION_ITEM = 99119912;

	@Override
	public void initialize(Element parameters) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		produceActionItem(utilities, DUMMY_POST_ACTION_ITEM);
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		produceActionItem(utilities, DUMMY_PRE_ACTION_ITEM);

		// Holds the pre-item step for one second after the item is created.
		EnhancedTime.sleep(1000);
	}

	private void produceActionItem(InterfaceUpdateClassUtilities utilities, int resource) throws PssInternalException {
		DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
		// Reloads the server by id and takes the first installation of the infrastructure product
		// on it as the item's owner.
		DbInstallation installation = server.getInstallations(false).filterByProduct(
				RegisteredProductInfrastructure.PRODUCT_CODE).getFirst();
		UiMessage message = new UiMessage(resource);
		// A random long parameter keeps two items with the same resource from carrying identical
		// messages.
		message.setParameter("random-to-avoid-two-with-same-resource", new Random().nextLong());
		// The item is tagged with UPDATE origin and the current update id, then passed to the
		// utilities to be created.
		ActionItem item = new ActionItem(installation, null, ActionItemOrigin.UPDATE, utilities.getUpdateId(), message,
				null);

		utilities.actionItemCreate(item);
	}

	@Override
	public void rollback(Throwable error, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
		return utilities.diskSpaceStandard();
	}
}
