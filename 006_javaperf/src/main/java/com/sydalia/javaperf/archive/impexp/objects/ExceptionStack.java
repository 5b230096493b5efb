package com.sydalia.javaperf.archive.impexp.objects;

/**
 * Class ExceptionStack: an element of an exported {@link Exception}, kept as it is read; the archive gives it no
 * content of its own.
 */
public class ExceptionStack implements java.io.Serializable {
}
