package com.sydalia.javaperf.archive.conf;

/**
 * Class DataProcessingEngine: a section of the {@link ArchiveAgentConfiguration}, kept as it is read; the
 * configuration gives it no content of its own.
 */
public class DataProcessingEngine implements java.io.Serializable {
}
