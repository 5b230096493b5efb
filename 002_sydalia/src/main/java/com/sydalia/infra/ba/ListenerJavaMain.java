package com.sydalia.infra.ba;

/**
 * Entry point of the listener process. Its start-up is not among these files; the process table
 * reader (OsProcessByAd) only needs its name to recognise the process as one of the product's.
 */
public class ListenerJavaMain
{
}
