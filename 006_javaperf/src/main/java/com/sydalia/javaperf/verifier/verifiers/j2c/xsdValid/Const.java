/*
 * Holds the file names, folder prefixes and display-mode flags shared by the XSD verification
 * classes; J2EEConfigFolder is "config" followed by the platform separator, so paths built from it
 * end in a separator.
 */
package com.sydalia.javaperf.verifier.verifiers.j2c.xsdValid;

import java.io.File;

public class Const
{
    public static String fs = File.separator;
    public static String XML_Servers = "servers.xml";
    public static String XML_InstrumenterConfigList_FileName = "InstrumenterConfigList.xml";
    public static String XSD_InstrumenterConfigList_FileName = "InstrumenterConfigList.xsd";
    public static String J2EEConfigFolder = "config" + Const.fs;
    public static String XSD_ConfigFile = Const.J2EEConfigFolder + "instrumenter/Instrumenter.xsd";

    public static int DisplayOptions_ALL = 1;
    public static int DisplayOptions_ERR = 2;
}
