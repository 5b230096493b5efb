package com.sydalia.javaperf.xml.objects;

/**
 * Class SharedMemory: the shared memory settings of an agent configuration; nothing reads its content yet.
 */
public class SharedMemory implements java.io.Serializable {
}
