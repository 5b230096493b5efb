package com.sydalia.javaperf.xml.objects;

/**
 * Class DomainInfo: the domain of an application server configuration; nothing reads its content yet.
 */
public class DomainInfo implements java.io.Serializable {
}
