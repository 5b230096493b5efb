package com.sydalia.javaperf.xml.objects;

/**
 * Class UserInfo: the user of an application server configuration; nothing reads its content yet.
 */
public class UserInfo implements java.io.Serializable {
}
