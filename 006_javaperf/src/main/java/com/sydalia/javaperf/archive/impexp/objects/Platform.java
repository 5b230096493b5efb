package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class Platform: an element of an exported {@link Sample}, kept as it is read; the archive gives it no
 * content of its own.
 */
public class Platform implements java.io.Serializable {
}
