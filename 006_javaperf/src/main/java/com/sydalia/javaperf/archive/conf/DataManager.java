package com.sydalia.javaperf.archive.conf;

/**
 * Class DataManager: a section of the {@link ArchiveAgentConfiguration}, kept as it is read; the
 * configuration gives it no content of its own.
 */
public class DataManager implements java.io.Serializable {
}
