package mic.detector.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ArchiveUtils {
  /**
   * Maps a ZIP entry name to a file under destDir, rejecting names whose canonical path escapes it
   * (for example "../x"). The resolved target must equal the base or start with base plus a
   * separator.
   */
  private static File resolveEntryFile(File destDir, String entryName) throws IOException {
    String prefix = destDir.getPath() + File.separator;
    String basePath = new File(prefix).getCanonicalPath();
    File target = new File(prefix + entryName);
    String targetPath = target.getCanonicalPath();
    // Appending the separator keeps a sibling such as "/out2" from matching the base "/out".
    String baseDirPath = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(baseDirPath))
      throw new IOException("Entry " + entryName + " is outside of " + destDir.getPath());
    return target;
  }

  /**
   * Extracts every entry whose name contains entryNamePart anywhere, keeping its relative path
   * under destDir. Errors are printed and not rethrown, so callers cannot tell a failed extraction
   * from a finished one.
   */
  public static void extractDirectoryEntry(File source, String entryNamePart, File destDir) {
    InputStream is = null;

		//Open the ZIP file
    try {
      FileInputStream in = new FileInputStream(source);
      ZipInputStream zis = new ZipInputStream(in);

      ZipEntry entry = null;
      is = new BufferedInputStream(zis);
      // Reading goes through the buffered stream "is", while positioning uses zis directly; both
      // read the same entry data.
      while((entry = zis.getNextEntry()) != null) {
        if (entry.getName().indexOf(entryNamePart) == -1)
          zis.closeEntry();
        else {
          // Directory entries only create folders; parent folders of file entries are created
          // before the file is written.
          if (entry.isDirectory()) {
            File dirFile = resolveEntryFile(destDir, entry.getName());
            dirFile.mkdirs();
            zis.closeEntry();
          } else {
                  File outFile = resolveEntryFile(destDir, entry.getName());
                  outFile.getParentFile().mkdirs();
                  FileOutputStream fos = new FileOutputStream(outFile);
                  BufferedOutputStream os = new BufferedOutputStream(fos);

            //Read until end of file
            int data;
            // getSize() can be -1 when the size is unknown, and then an EOFException is never
            // treated as a normal end.
            long len = entry.getSize();
            long count = 0;
            try {
              // Reads one byte at a time until the current entry ends, which returns -1.
              while ((data = is.read()) != -1) {
                count++;
                os.write(data);
              }
            } catch (EOFException eofe) {
              if (count == len)
                /* we read last entry properly and have an EOFException
                 * for the last read on an entry stream. We ignore it
                 * and continue to next entry.
                 */
                ;
              else
                /* we got an EOF on other than last zip entry and
                 * that's probably due to an invalid zip archive,
                 * so terminate.
                 */
                throw eofe;
            }
            // The output is closed only on success; on an exception the file stream stays open.
            zis.closeEntry();
            os.close();
          }
        }
      }
    } catch(Exception e) {
      System.out.println("EJBUtils.extractDirectoryEntry: Error occured while extracting entry " + entryNamePart +
                          " from " + source.getPath());
      e.printStackTrace();
    }
    try {
      if (is != null)
        is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the single non-directory entry whose name equals file exactly to saveAs. If the name
   * appears more than once, each match overwrites saveAs, so the last one wins.
   */
  public static void extractEntry(File source, String file, File saveAs) {
    InputStream is = null;
    
    //Open the ZIP file
    try {
      FileInputStream in = new FileInputStream(source);
      ZipInputStream zis = new ZipInputStream(in);

      ZipEntry entry = null;
      is = new BufferedInputStream(zis);
      while((entry = zis.getNextEntry()) != null) {
          if (entry.isDirectory())
            zis.closeEntry();
          else if (!entry.getName().equals(file))
            zis.closeEntry();
          else {
              FileOutputStream fos = new FileOutputStream(saveAs);
              BufferedOutputStream os = new BufferedOutputStream(fos);

              //Read until end of file
              int data;
              long len = entry.getSize();
              long count = 0;

              try {
                while ((data = is.read()) != -1) {
                	count++;
                	os.write(data);
                }
              } 
              catch (EOFException eofe) {
                if (count == len)
                  /* we read last entry properly and have an EOFException
                   * for the last read on an entry stream. We ignore it
                   * and continue to next entry.
                   */
                  ;
                else
                  /* we got an EOF on other than last zip entry and
                   * that's probably due to an invalid zip archive,
                   * so terminate.
                   */
                  throw eofe;
              }

              zis.closeEntry();
              os.close();
          }
      }
    } catch(Exception e) {
      System.out.println("ArchiveUtils.extractEntry: Error occured while extracting entry " + file +
                          " from " + source.getPath());
      e.printStackTrace();
    }
    try {
      if (is != null)
        is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The ZipFile is never closed, so each call leaves an open archive handle. Returns null on an
   * I/O error or when the entry is missing.
   */
  public static ZipEntry getEntry(String archive, String entryName) {
    try {

      ZipFile zf = new ZipFile(archive);
      ZipEntry ze = zf.getEntry(entryName);
      return ze;
    } catch (IOException e) {
      System.out.println("getEntry: Error occured while getting from archive: " + archive + " entry: " + entryName);
      System.out.println(e);
      e.printStackTrace();
    }

    return null;
  }

  /**
   * The returned stream reads from a ZipFile that stays open and must be closed by the caller.
   * Returns null when the entry is missing or on any error.
   */
  public static InputStream getInputStream(String archive, String entryName) {
    try {

      ZipFile zf = new ZipFile(archive);
      ZipEntry ze = zf.getEntry(entryName);
      if (ze != null)
         return zf.getInputStream(ze);
    } catch (Exception e) {
      System.out.println("ArchiveUtils.getInputStream: Error occured while getting from archive: " + archive + " entry: " + entryName);
      System.out.println(e);
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Fixed JAR manifest location; ZIP entry names always use '/'.
   */
  public final static String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";
  public static ZipEntry getManifestEntry(String archive) {
    return getEntry(archive, MANIFEST_ENTRY);
  }

  public static InputStream getManifestInputStream(String archive) {
    return getInputStream(archive, MANIFEST_ENTRY);
  }

  /**
   * Opens the archive, so a missing archive also yields false.
   */
  public static boolean isEntryExist(String archive, String entryName) {
    return getEntry(archive, entryName) != null;
  }

  public static boolean isManifestExist(String archive) {
    return getManifestEntry(archive) != null;
  }
}
