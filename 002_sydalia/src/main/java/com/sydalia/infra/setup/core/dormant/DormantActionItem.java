package com.sydalia.infra.setup.core.dormant;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * A dormant (template) listener package, once prepared, holds the framework's server names and
 * encryption. When these change, the template must be made again: the main gets an action item
 * for it, but only when a template was ever prepared (marked by a file on the main).
 */
public class DormantActionItem
{
    public static final int RESOURCE_RECREATE_TEMPLATE = 17752;
    /**
     * isDormantUsed tests only that this file exists; its timestamp content is not read here.
     */
    private static final String USED_INDICATION = "infra/dormant/used.ind";

    /**
     * Marks that a dormant package was prepared.
     */
    public static void markUsed() throws PssInternalException
    {
        EnhancedFile indication = new EnhancedFile(USED_INDICATION);
        // The folders are created first, so marking works even where the dormant folder does not
        // exist yet.
        indication.createFoldersForFile();
        indication.createWithTimestampData();
    }

    public static boolean isDormantUsed()
    {
        return new EnhancedFile(USED_INDICATION).exists();
    }

    /**
     * Asks the user to make the dormant package again, when one was prepared.
     */
    public static void createActionItem() throws PssInternalException
    {
        if (!isDormantUsed())
        {
            return;
        }
        addActionItem(new UiMessage(RESOURCE_RECREATE_TEMPLATE, "recreate template listener"));
    }

    /**
     * As createActionItem(), after the server was renamed.
     */
    public static void createActionItem(DbServer renamedServer) throws PssInternalException
    {
        if (!isDormantUsed())
        {
            return;
        }
        UiMessage message = new UiMessage(RESOURCE_RECREATE_TEMPLATE, "recreate template listener");
        // The renamed server's name goes into the message as the "server" parameter.
        message.setParameter("server", renamedServer.getName());
        addActionItem(message);
    }

    private static void addActionItem(UiMessage message) throws PssInternalException
    {
        // The item is attached to the main installation. Each call adds a new item; nothing here
        // checks for one already there.
        new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), null, ActionItemOrigin.INSTALL, null, message, null).add();
    }
}
