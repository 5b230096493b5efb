package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class Metric: an element of an exported {@link Instance}, kept as it is read; the archive gives it no
 * content of its own.
 */
public class Metric implements java.io.Serializable {
}
