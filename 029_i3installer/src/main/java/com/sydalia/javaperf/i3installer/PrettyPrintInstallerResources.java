package com.sydalia.javaperf.i3installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

/**
*
*   java com.sydalia.javaperf.installer.PrettyPrintInstallerResources -infile C:\develop\751\psje_ui-resources.xml
*      -outfile C:\develop\751\psje_ui-resources.html
*
*/
public class PrettyPrintInstallerResources {


    /**
     * Options are read in pairs; any other argument prints usage and stops. A flag given without a
     * value throws ArrayIndexOutOfBoundsException, which the catch reports through usage.
     */
    protected static void instanceMain( String[] args )	{
        String outfile = null;
        String infile = null;

        try {
            System.out.println("\n\n");
            for( int i = 0; i < args.length; i++ ) {
                System.out.println( "INFO: Input Arg " + i + " \"" + args[i] + "\"" );
            }
            System.out.println("\n\n");

            for( int i = 0; i < args.length; i++ ) {
                if( args[i].equalsIgnoreCase("-infile") ) {
                    infile = args[++i];
                    System.out.println( "Reading infile \"" + infile + "\"" );
                } else if( args[i].equalsIgnoreCase("-outfile")	) {
                    outfile = args[++i];
                    System.out.println( "Creating output page \"" + outfile + "\"" );
                } else {
                    usage();
                    return;
                }
            } // For

            // Make sure we have everything
            if( outfile == null || infile == null )	{
                usage();
            } else writeResourcePage( infile, outfile );

        } catch(Exception ex)	{
            ex.printStackTrace();
            System.err.println( ex.getMessage() );
            System.out.println( ex.getMessage() );
            usage();
        }

    } // instanceMain

    public static void main( String[] args )
            throws Exception {

        instanceMain( args );

    } // Main


    public static void usage() {
    System.out.println( "\nUsage:"
            + "\njava com.sydalia.javaperf.installer.PrettyPrintInstallerResources [options]"
            + "\n  options:"
            + "\n    -infile <input installer resources file>"
            + "\n    -outfile <output html file>"
            + "\n\nExample usage:"
            + "\n  set CLASSPATH=C:\\develop\\751\\HEAD.May02\\pebbles\\build\\i3installer\\classes;%CLASSPATH%"
            + "\n  java com.sydalia.javaperf.i3installer.PrettyPrintInstallerResources -infile "
            + "C:\\develop\\751\\psje_ui-resources.xml -outfile C:\\develop\\751\\psje_ui-resources.html\n\n"
 );
    } // usage

    public static void writeResourcePage( String in, String out )
        throws Exception {
        File infile = new File( in );
        File outfile = new File( out );

        BufferedReader br = new BufferedReader( new FileReader(infile) );
        FileWriter fw = new FileWriter( outfile );

        // Write out html header
        fw.write("<html>\n");
        fw.write("<title>" + in + " " + new Date() + "</title>\n");
		fw.write("<body>\n");
        fw.write("<h2>" + in + " " + new Date() + "</h2>\n");


        int line_count = 0;
        System.out.println( "Reading\n" );

        // ready() ends the loop when no data is buffered without blocking, not strictly at end of
        // file.
        while( br.ready() ) {
            String line = br.readLine();
            line_count++;
            // Check for errors,pre-uninstall,post-install,upgrade,uninstall tags
            int errorsbegin = line.indexOf("<errors>");
            int errorsend = line.indexOf("</errors>");

            int upgradebegin = line.indexOf("<upgrade>");
            int upgradeend = line.indexOf("</upgrade>");

            int uninstallbegin = line.indexOf("<uninstall>");
            int uninstallend = line.indexOf("</uninstall>");

            int preuninstallbegin = line.indexOf("<pre_uninstall>");
            int preuninstallend = line.indexOf("</pre_uninstall>");

            int post_installbegin = line.indexOf("<post_install>");
            int post_installend = line.indexOf("</post_install>");

            // Get the names of the sub errors.
            int itembegin = line.indexOf("<t");
            int itembeginend = -1;
            int itemend = -1;

            String itemname = "";
            String itemtext = "";

            // If we have a item element
            if( itembegin > -1 ) {
                /** If we actually have something here lets get it */
                itembegin++;
                itembeginend = line.indexOf(">", itembegin );
                itemend = line.lastIndexOf("<");

                // Erorr name
                itemname = line.substring(itembegin,
                        itembeginend );
                // Error text and details
                itemtext = line.substring( itembeginend+1,
                        itemend );
            }

            // Parse this line depending on if we have any sections to set
            if( errorsbegin > -1 ) {
                fw.write("<h2>ERRORS</h2> <ul> \n");
            } else if( upgradebegin > -1 ) {
                fw.write("<h2>UPGRADE</h2> <ul>\n");
            } else if( uninstallbegin > -1 ) {
                fw.write("<h2>UNINSTALL</h2><ul>\n");
            } else if( preuninstallbegin > -1 ) {
                 fw.write("<h2>PRE-UNINSTALL</h2><ul>\n");
            } else if( post_installbegin > -1 ) {
                fw.write("<h2>POST-INSTALL</h2><ul>\n");
            }

            // If we have some inner error details
            int j;
            if( itembegin > -1 ) {
                fw.write("<h3>"+itemname+"</h3>\n");
                fw.write("<ol>\n");
                  // Beutify the plain text, we need to check for the
                  // multiple indents to be done fitrst in case we are going
                  // though and have ~~ this marks till when reading items with
                  // ~ we bascall change the 2nd one too
                  //
                  // First check if oen ~~ are in the text
                  String s = new String( itemtext );
                  while( (j = s.indexOf( "~~" ) ) > -1 ) {
                        // If we found some then lets replave then with li's
                        StringBuffer sb = new StringBuffer(s);
                        sb.replace(j,j+2, "<li>");
                        s = sb.toString();
                  } // While

                  // Now check thru for ~'s
                  while( (j = s.indexOf( "~" ) ) > -1 ) {
                        // If we found some then lets replave then with li's
                        StringBuffer sb = new StringBuffer(s);
                        sb.replace(j,j+1, "<li>");
                        s = sb.toString();
                  } // While

                  fw.write("<li>"+s+"</li>\n");
                  fw.write("</ol>\n");
            } // If we are parsing out a item details
            if( errorsend > -1 || upgradeend > -1 ||
                    uninstallend > -1 || preuninstallend > -1 ||
                    post_installend > -1 ) {
                fw.write("</ul>\n");
            }


            // Write out if we are actually doing anything
            System.out.print( "." );

        } // While Read

        // Write out html ending
        fw.write("</body>\n");
        fw.write("</html>\n\n");
        fw.flush();
        fw.close();
        br.close();

        System.out.println( "\n\nParsed " + line_count + " lines\n" );


    } // writeResourcePage


} // PrettyPrint
