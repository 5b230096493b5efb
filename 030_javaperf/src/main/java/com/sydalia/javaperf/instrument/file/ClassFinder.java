/*
 * Locates the archive or directory that holds a class, and lists the class names found in a
 * directory, JAR, ZIP, .ser location or single class file. setClasspath stores the path and a
 * class loader built from it in static fields shared by every caller; the constructor calls it
 * with the bootstrap java.class.path property. getClassURL resolves names through that loader, or
 * through this class's own Class.getResource when no loader is set. extractClassNames first picks
 * an extractor by file kind to collect paths or entry names, then turns them into class names.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;

/***
 *  Utilities for finding a file for a given J2EE local class name.
 *
 *  @see  ClassLoader#getResourceAsStream(java.lang.String)
 *  @see  java.security.CodeSource
 */
public class ClassFinder {
  /**
   * These fields are static, so every instance and every static caller sees the classpath and
   * loader that were set last.
   */
  static String             classpath;
  static ClassLoader        classLoader;
  /**
   * Filled on the first getClassURL call made without a loader, then reused.
   */
  static Class              finderClass;

  // Public Scope:
  public ClassFinder() {
    setClasspath( BootstrapProperties.getInstance().getProperty("java.class.path"));
  }

  /***
   *  Returns ClassLoader configured for finder classpath.
   */
  public static ClassLoader getClassLoader()
  { return classLoader; }

  /***
   *  Returns configured classpath.
   */
  public static String getClasspath()
  { return classpath; }

  /***
   *  Sets the classpath such that it affects all subsequent class loading.
   */
  public static void setClasspath( String classpath ) {
    ClassFinder.classpath = classpath;
    // A new loader is built on each call and replaces the shared one for all later lookups.
    ClassLoaderFactory factory = new ClassLoaderFactory();
    classLoader = factory.makeClassLoader( classpath );
  }

  /***
   *  Returns the archive or directory that contains the class.
   *
   *  @param  className  Java.lang.class name.
   *  @return               JAR file name, or the path up to the class's first package name.
   */
  public static String getClassArchive( String className )
    throws ClassNotFoundException
  {
      String fileName = "";
      URL resource = getClassURL( className );
      if( URLUtil.isJAREntry( resource ) )
          fileName = URLUtil.getJARFilename( resource );
      else
      {
          String resourceFile  = resource.getFile();
          int dotIndex = className.indexOf( "." );
          if( dotIndex > -1 )
          {
              String firstPackageName = className.substring( 0, dotIndex );
              // Example: for com.x.Foo resolved to /opt/app/classes/com/x/Foo.class, the match
              // starts at the com segment. Adding its length 3 keeps /opt/app/classes/com.
              int index = resourceFile.lastIndexOf( className.replace( '.', '/' ) );
              index +=  firstPackageName.length();
              fileName = resourceFile.substring( 0, index );
          }
          else
          {
              // A class in the default package, such as Foo at /opt/app/classes/Foo.class, yields
              // the directory /opt/app/classes/.
              int index = resourceFile.lastIndexOf( className );
              fileName  = resourceFile.substring( 0, index );
          }
      }
      return fileName;
  }

  /***
   *  Uses current classloader to get URL path.
   *
   *  @param  className    Java.lang.class name.
   *  @return   URL pathname referencing class or resource.
   */
  public static URL getClassURL( String className )
    throws ClassNotFoundException
  {
    URL         url  = null;

    // A loader takes a relative resource name such as com/x/Foo.class. Class.getResource needs a
    // leading slash to search from the root rather than from this class's package.
    if( classLoader != null ) {
      className = toCustomResourceName( className );
      url        = classLoader.getResource( className );
    } else {
      className = toStandardResourceName( className );
      Class finder = ( finderClass == null ) ?
                     finderClass = classForName("com.sydalia.javaperf.instrument.file.ClassFinder") :
                     finderClass;

      url = finder.getResource( className );
    };

    // The message shows the converted resource name, not the name the caller passed.
    if( url == null )  // error
      throw new ClassNotFoundException("'"+className+"'" + " was not found." );

    return  url;  // success
  }


  /***
   *  Extracts all class names within a file, directory or archive.
   *
   *  @param  filename    Pathname referencing a file containing one or more classes.
   *  @return               Array containing one or more class names.
   */
  public static ArrayList extractClassNames( String filename )
    throws IOException
  {
    // Canonicalize the filename:
    File file = new File( new File(filename).getCanonicalPath() );

    // Parse classes from file/directory/archive source:
    ArrayList classFileNames = null;

    // The order of checks matters: directories come first, then the JAR check, then the .zip,
    // .class and .ser name suffixes. Any other file is rejected.
    if( isDirectory( file ) )
      classFileNames = extractDirectory  ( file );
    else
    if( isJAR( file ) )
      classFileNames = extractJAR        ( file );
    else
    if( isZip( file ) )
      classFileNames = extractZIP        ( file );
    else
    if( isClass( file ) )
      classFileNames = extractClass      ( file );
    else
    if( isSerializedDD( file ) )
      classFileNames = extractSerializedDD( file );
    else
      throw new IOException("File must be a .class, .zip, .jar, .ser, or directory.");

    return  extractClassNames( file, classFileNames );

  }


  /**
   *  @param  dir    Directory to list.
   *  @return          Paths of the JAR files directly within the directory.
   */
  public static ArrayList extractJARFiles( File dir )
    throws IOException
  {
      ArrayList fileNames = new ArrayList();
      File file =  new File( dir.getCanonicalPath() );
      String[] files = file.list();

      // Only the direct children are checked; subdirectories are not searched.
      for( int i = 0; i < files.length; ++ i )
      {
          File nextFile = new File( file, files[ i ] );

          if( nextFile.isFile() && isJAR( new File( files[ i ] ) ) )
          {
              fileNames.add( nextFile.getPath() );
          }

      }
      return fileNames;
  }


  /***  Indirectly invoked.  Recursively traverses the specified directory.
   *
   */
  protected static ArrayList extractDirectory( File dir )
    throws IOException
  {
    // Recursively list all class files from this directory:
    ArrayList   classFileNames = new ArrayList();

    File        file     = new File( dir.getCanonicalPath() );
    String[]    files     = file.list();

    // list returns null when the path is not a readable directory, which gives an empty result.
    if( files == null )
      return classFileNames;

    for( int i = 0; i < files.length; ++i ) {
      File nextFile = new File(file, files[i]);
      // The suffix match ignores case. Anything that is not a plain file is searched recursively.
      if( nextFile.isFile() ) {
        if( StringUtilities.lower(files[i]).endsWith(".class") )
          classFileNames.add( nextFile.getPath() );
      } else {
        ArrayList recursedNames = extractDirectory( nextFile );
        for( Iterator names = recursedNames.iterator(); names.hasNext(); )
          classFileNames.add
            ( (String) names.next()  );
      };
    };

    return classFileNames;
  }


  /***  Indirectly invoked.   Returns the specified CLASS file.
   *
   */
  protected static ArrayList extractClass( File file )
    throws IOException
  {
    ArrayList   classFileNames = new ArrayList();

    classFileNames.add(file.getPath());

    return classFileNames;
  }


  /**
   * A .ser file stands for the directory that holds it, so every .class file under that parent, at
   * any depth, is collected.
   */
  protected static ArrayList extractSerializedDD( File file )
    throws IOException
  { 
      String parentFileName =file.getParent();
    return extractDirectory( new File(parentFileName));
  }


  /**
   * Collects entry names inside the archive, such as com/x/Foo.class, not paths on disk. The
   * manifest is read by JarInputStream itself and is not returned as an entry.
   */
  protected static ArrayList extractJAR( File file )
    throws IOException
  {
      ArrayList classFileNames = new ArrayList();
      FileInputStream fis =  new FileInputStream( file.getCanonicalPath() );
      JarInputStream in   = new JarInputStream( fis );
      for( JarEntry jarEntry; ( jarEntry = (JarEntry)in.getNextEntry() )!= null;)
      {
          String name = jarEntry.getName();
          if( StringUtilities.lower( name ).endsWith( ".class" ) )
              classFileNames.add( name );

          in.closeEntry();
      }
      return classFileNames;
  }


  /**
   * Collects entry names in the same way as extractJAR, using a plain ZipInputStream.
   */
  protected static ArrayList extractZIP( File file )
    throws IOException
  {
      ArrayList classFileNames = new ArrayList();
      FileInputStream fis =  new FileInputStream( file.getCanonicalPath() );
      ZipInputStream in   = new ZipInputStream( fis );

      for( ZipEntry zipEntry; ( zipEntry = in.getNextEntry() ) != null; )
      {
          String name = zipEntry.getName();
          if( StringUtilities.lower( name ).endsWith( ".class" ) )
              classFileNames.add( name );
          in.closeEntry();
      }
      
      return classFileNames;
  }


  private static ArrayList extractClassNames( File file, ArrayList fileNames ) {
    ArrayList classNames = new ArrayList();

    // For each given class name in file stream...
    for( Iterator i = fileNames.iterator(); i.hasNext(); ) {
      try {
        String className = null;
        String nextFileName = ((String)i.next());
        new File( nextFileName );
        // For a JAR source, each entry name is kept as it is. For any other source, each name is
        // read as a class file path, and the fully qualified name comes from the parsed class.
        if(!isJAR( file ) )
        {
            JavaClass jc = new ClassParser(nextFileName).parse();
                  jc.getPackageName();
            className = jc.getClassName();
        }
        else
            className = nextFileName;

        classNames.add(toLoadableClassName(className));
      } catch (IOException ioe) {
        System.err.println("Error getting class names.");
        ioe.printStackTrace();
      };
    };

    return
      classNames;
  }


  private static boolean isDirectory( File f )
  { return f.isDirectory(); }


  /**
   * A path that cannot be made canonical counts as not a JAR instead of raising an error.
   */
  private static boolean isJAR( File f )
  {
      try
      {
          return JarUtil.isJAR( f.getCanonicalPath() );
      }
      catch( IOException ioe )
      {
          return false;
      }
  }


  private static boolean isZip( File f )
  { return StringUtilities.lower( f.getName() ).endsWith(".zip"); }

  private static boolean isSerializedDD( File f )
  { return StringUtilities.lower( f.getName() ).endsWith(".ser"); }

  private static boolean isClass( File f )
  {
      return StringUtilities.lower( f.getName() ).endsWith( ".class" );
  }

  /**
   * Example: com.x.Foo becomes /com/x/Foo.class.
   */
  private static String toStandardResourceName( String className ) {
    if( !className.startsWith("/") )
      className = "/" + className;

    return
      toCustomResourceName
        ( className );
  }


  /**
   * The name is cut at the first occurrence of .class, dots become slashes, and .class is
   * appended. So com.x.Foo.class and com.x.Foo both give com/x/Foo.class.
   */
  private static String toCustomResourceName( String className ) {
    // Remove any extension:
    int index = className.indexOf(".class");
    if( index > 0 )
      className = className.substring(0,index);

    // Convert qualified package name to file form:
      className = className.replace('.', '/');

    // Append the extension:
    className =
      ( className + ".class" );

    return
      className;
  }


  /**
   * Returns its argument unchanged.
   */
  private static String toLoadableClassName( String className )
  { 
      
    return
      className;
  }


  // Package Bridge Methods:

  static Class classForName( String className ) {
    // A missing class becomes an unchecked NoClassDefFoundError, with the ClassNotFoundException
    // as its cause, so callers do not have to declare it.
    try {
      return
        Class.forName( className );
    } catch ( ClassNotFoundException cause ) {
      throw
      (NoClassDefFoundError)
        new NoClassDefFoundError().initCause(cause);
    }
  }
}
