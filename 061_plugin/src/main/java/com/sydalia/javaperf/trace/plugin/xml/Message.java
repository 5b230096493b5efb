package com.sydalia.javaperf.trace.plugin.xml;

/**
 * Class Message: a "message" element of a subsystem configuration. Nothing reads its content, so
 * it holds none.
 */
public class Message implements java.io.Serializable
{
}
