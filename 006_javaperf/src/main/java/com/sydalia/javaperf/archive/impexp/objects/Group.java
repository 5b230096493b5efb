package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class Group: an element of an exported {@link Server}, kept as it is read; the archive gives it no
 * content of its own.
 */
public class Group implements java.io.Serializable {
}
