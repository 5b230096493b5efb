package com.sydalia.infra.harvester.core;

/**
 * A harvested file that knows what to do on a server that was not upgraded yet.
 */
public interface HarvesterTransferDataInterfaceHandleUpgrade extends HarvesterTransferDataInterface
{
    /**
     * @return whether on a server that was not upgraded the file is only deleted, not copied
     */
    boolean getNonUpgradedServerDeleteOnly();
}
