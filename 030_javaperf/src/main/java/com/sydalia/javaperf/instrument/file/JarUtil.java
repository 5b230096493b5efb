/*
 * Copies, zips and unzips files and directories addressed by URLs, and writes files into entries
 * of an Archive. Most methods accept only file: URLs for the local side and build the
 * destination's parent directories before writing. The recursive deflate walks a directory into a
 * JarOutputStream, and inflate streams a ZipInputStream out to disk. The Temp variants first make
 * a uniquely named file or directory under a base URL through FileUtil. updateDeflated chains
 * these steps: it zips a directory to a temp jar, copies that jar into an archive entry, then
 * deletes the temp jar.
 */
package com.sydalia.javaperf.instrument.file;

import com.sydalia.javaperf.util.FileUtil;
import com.sydalia.javaperf.util.StringUtilities;
import com.sydalia.javaperf.util.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class JarUtil {
  public static URL copy(URL src, URL dest) throws IOException {
    if (!dest.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    String destName = dest.getFile();
    // The parent directory is the path up to the last '/', so /tmp/out/a.jar gives /tmp/out; URL
    // paths use '/' on every platform.
    File destDir = new File(destName.substring(0, destName.lastIndexOf("/")));
    if (!destDir.exists())
      destDir.mkdirs();
    
    InputStream in = src.openStream();
    OutputStream out = new FileOutputStream(destName);
    
    boolean copied = FileUtil.rawCopy(in, out);
    
    // Both streams are closed before the copied flag is checked, so a copy that returns false
    // still releases the destination file.
    in.close();
    out.flush();
    out.close();
    
    if (!copied)
      throw new IOException("Unable to copy " + src);
    return dest;
  }
  
  public static URL copyTemp(URL src, URL dest, 
                             String prefix, String suffix) throws IOException {
    // The temp file is created first, and its file: URL becomes the copy destination.
    return JarUtil.copy(src, createTempFile(dest, prefix, suffix));
  }
  
  public static void deflate(URL src, URL dest) throws IOException {
    if (!src.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    if (!dest.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");

    String fileName = dest.getFile();
    File destDir = new File(fileName.substring(0, fileName.lastIndexOf("/")));
    if (!destDir.exists())
      destDir.mkdirs();

    JarOutputStream out = 
      new JarOutputStream(new FileOutputStream(dest.getFile()));
    // Starts with an empty prefix so that top-level files become root entries.
    deflate(new File(src.getFile()), "", out);

    out.flush();
    out.close();
  }
  
  public static URL deflateTemp(URL src, URL dest, 
                                String prefix, String suffix) throws IOException {
    if (!src.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    if (!dest.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");

    // Unlike deflate, this creates no parent directories; the base directory is handed as is to
    // FileUtil.createTempFile.
    File destFile = new File(createTempFile(dest, prefix, suffix).getFile());
    
    JarOutputStream out = 
      new JarOutputStream(new FileOutputStream(destFile));
    deflate(new File(src.getFile()), "", out);

    out.flush();
    out.close();
    
    return destFile.toURL();
  }
  
  /**
   * Adds every regular file under dir as an entry named by its path relative to the top directory,
   * joined with '/'. A tree holding sub/a.class and b.txt yields entries sub/a.class and b.txt.
   * Directories get no entry of their own, so empty directories are dropped from the jar.
   */
  protected static void deflate(File dir, String prefix, 
                                JarOutputStream out) throws IOException {
    File[] content = dir.listFiles();
    
    int length = content.length;
    for (int i = 0; i < length; i++) {
      if (content[i].isDirectory()) {
        // The '/' is inserted only when prefix is non-empty, which keeps a leading slash off
        // top-level names.
        String subPrefix = prefix + (prefix.equals("") ? "" : "/") + content[i].getName();
        
        JarUtil.deflate(content[i], subPrefix, out);
      } else {
        String parentPrefix = prefix + (prefix.equals("") ? "" : "/");
        ZipEntry entry = new ZipEntry(parentPrefix + content[i].getName());
        
        // putNextEntry must come before the bytes are written; the next putNextEntry or the final
        // close ends this entry.
        out.putNextEntry(entry);
        
        FileInputStream in =
          new FileInputStream(content[i]);
        boolean copied = FileUtil.rawCopy(in, out);
        in.close();
        if (!copied)
          throw new IOException("Unable to copy " + content[i]);
      }
    }
  }
  
  public static URL inflate(URL src, URL dest) throws IOException {
    if (!dest.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    InputStream in = src.openStream();
    ZipInputStream zin = new ZipInputStream(in);
    
    File destFile = new File(dest.getFile());    
    JarUtil.inflate(zin, destFile);
    
    return dest;
  }
  
  public static void inflate(ZipInputStream in, File destFile) 
    throws IOException 
  {
    // Any existing destination is deleted first, so afterwards the directory holds only this
    // archive's entries.
    if (destFile.exists()) FileUtil.delete(destFile);
    destFile.mkdirs();
    
    ZipEntry entry = null;
    OutputStream out = null;
    // getNextEntry positions the stream at the next entry, and ZipInputStream then reports end of
    // stream at that entry's end, so rawCopy copies only that entry.
    while ((entry = in.getNextEntry()) != null) {
      String name = entry.getName();
      
      //skip folders
      if (!entry.isDirectory()) {
        // Resolved before any directory or file is created, so an entry that escapes destFile
        // throws before anything is written.
        File target = resolveEntry(destFile, name);
        int lastSlash = name.lastIndexOf("/");
        if (lastSlash != -1) {
          // Parent directories are built from the entry name because skipped directory entries
          // create nothing.
          File dir = new File(destFile.getCanonicalPath() + File.separator + 
                              name.substring(0, lastSlash));
          if (!dir.exists()) dir.mkdirs();
        }
        out = 
          new FileOutputStream(target);
        
        boolean copied = FileUtil.rawCopy(in, out);
        out.flush();
        out.close();
        if (!copied)
          throw new IOException("Unable to copy " + name);
      }
    }
    
    in.close();
  }

  /**
   * Returns destFile/name after checking that its canonical form lies under destFile's canonical
   * path. For base /tmp/x, the name ../y/z canonicalizes to /tmp/y/z, which lacks the prefix
   * /tmp/x/, so an IOException is thrown. The separator on the prefix keeps a sibling such as
   * /tmp/xy from passing.
   */
  private static File resolveEntry(File destFile, String name)
    throws IOException
  {
    String basePath = destFile.getCanonicalPath();
    // A base that already ends in the separator, such as a filesystem root, is used unchanged.
    String baseDir = basePath.endsWith(File.separator)
      ? basePath : basePath + File.separator;
    File target = new File(basePath + File.separator + name);
    if (!target.getCanonicalPath().startsWith(baseDir))
      throw new IOException("Entry " + name + " is outside of " + basePath);
    return target;
  }

  public static URL inflateTemp(URL src, URL dest, String prefix) 
    throws IOException 
  {
    return JarUtil.inflate(src, JarUtil.createTempDir(dest, prefix));
  }

  public static void update(URL src, URL dest, Archive archive) 
    throws IOException 
  {
    // dest addresses an entry inside a jar; URLUtil splits it into the jar file name and the entry
    // name.
    String fileName = URLUtil.getJARFilename(dest);
    String entryName = URLUtil.getJAREntryName(dest);
    
    OutputStream entryStream = 
      archive.checkoutArchive(fileName).getOutputStream(entryName);
    FileInputStream in = 
      new FileInputStream(src.getFile());
    
    boolean copied = FileUtil.rawCopy(in, entryStream);
    in.close();
    entryStream.close();
    if (!copied)
      throw new IOException("Unable to copy " + src);
  }
  
  public static void updateDeflated(URL src, URL dest, 
                                    URL temp, Archive archive) throws IOException {
    // src is zipped into a file named temp...jar under temp, its bytes are written as the dest
    // entry, and then the temp file is deleted.
    URL tempSrc = deflateTemp(src, temp, "temp", ".jar");
    update(tempSrc, dest, archive);
    delete(tempSrc);
  }
  
  /**
   * Directories are ruled out first, then the path is matched by extension after lowering, so
   * Lib.JAR counts.
   */
  public static boolean isJAR(String path) {
    if(new File(path).isDirectory()) return false;
    if(StringUtilities.lower(path).endsWith(".jar")) return true;
    if(StringUtilities.lower(path).endsWith(".zip")) return true;
    if(StringUtilities.lower(path).endsWith(".war")) return true;
    if(StringUtilities.lower(path).endsWith(".ear")) return true;
    
    return false;
  }
  
  public static InputStream getInputStream(String filename, String entryName) throws IOException {
    InputStream is = null;

    try {
      // create stream from a file
      File file = new File(filename);
      // Only the name part is tested, so the directories in the path do not matter.
      if (!isJAR(file.getName())) {
        throw new IOException(filename + " must be a JAR file.");
      }

      // The ZipFile is left open, because the returned entry stream reads through it.
      ZipFile zipFile = new ZipFile(filename);
      ZipEntry entry= zipFile.getEntry(entryName);
      
      if (entry == null) {
        throw new IOException(entryName + " doesn't exist.");
      }
      
      is = zipFile.getInputStream(entry);
    } catch (IOException e) {
      throw e;
    }
    
    return is;
  }
  
  private static URL createTempDir(URL baseDir, String prefix) 
    throws IOException {
    if (!baseDir.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    File baseDirFile = new File(baseDir.getFile());
    File tempFile =
      FileUtil.createTempDir(baseDirFile, prefix);
    // The canonical path makes later getFile calls yield an absolute local path.
    return new URL("file:" + tempFile.getCanonicalPath());
  }
  
  private static URL createTempFile(URL baseDir, String prefix, String suffix) 
    throws IOException {
    if (!baseDir.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    File baseDirFile = new File(baseDir.getFile());
    File tempFile =
      FileUtil.createTempFile(baseDirFile, prefix, suffix);

    return new URL("file:" + tempFile.getCanonicalPath());
  }
  
  private static void delete(URL dir) throws IOException {
    if (!dir.getProtocol().equals("file"))
      throw new IOException("Unsupported protocol!");
    
    File doomedFile = new File(dir.getFile());
    // A false result from FileUtil.delete becomes an IOException naming the URL.
    if (!FileUtil.delete(doomedFile))
      throw new IOException("Deleting " + dir.toString() + " failed!");
  }
}
