package com.sydalia.infra.harvester.core;


import org.jdom.Element;

/**
 * A file that the harvester copies from a server: its data file and its stamp file, on the source
 * server and locally.
 */
public interface HarvesterTransferDataInterface
{
    /**
     * Source names are on the harvested server; target names are local.
     */
    String getSourceDataFileName();

    String getTargetDataFileName();

    String getSourceStampFileName();

    String getTargetStampFileName();

    Element toXml();
}
