package com.sydalia.shared.util.files;

import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Stateless file helpers except for the exclusion patterns, which apply to every later recursive
 * delete made through this instance.
 */
public class LocalFilesUtility
{
    //
    // Members
    // 
    private HashSet<String> m_excludePatterns = new HashSet<String>();

    //
    // Public methods
    // 

    /**
     * get all file data
     *
     * @param    file
     *               the file name
     *
     * @return   all file data
     */
    public String getAllFileData(File file)
        throws PssInternalException
    {
        try
        {
            // The input stream is never closed here, so the file handle stays open until the
            // stream is garbage collected.
            FileInputStream in = new FileInputStream(file);
            String data = new EnhancedInputStream(in).loadToString();
            return data;
        }
        catch(Exception e)
        {
            // Any failure, including a missing file or a read error, surfaces as an InfraException
            // that names the path.
            throw new InfraException(e, "failed loading file (" + file.getPath() + ") data");
        }
    }

    /**
     * create file copy
     *
     * @param    from
     *               source file name
     * @param    to
     *               target file name
     */
    public void copyFile(String from, String to)
        throws PssInternalException
    {
        copyFile(from, to, true);
    }

    /**
     * create file copy
     *
     * @param    from
     *               source file name
     * @param    to
     *               target file name
     * @param    keepModified
     *               "true" to keep the source's last-modified time on the target
     */
    public void copyFile(String from, String to, boolean keepModified)
        throws PssInternalException
    {
        copyFile(new File(from), new File(to), keepModified);
    }

    /**
     * create file copy
     *
     * @param    from
     *               source file
     * @param    to
     *               target file
     */
    public void copyFile(File from, File to)
        throws PssInternalException
    {
        copyFile(from, to, true);
    }


    /**
     * create file copy
     *
     * @param    from
     *               source file
     * @param    to
     *               target file
     * @param    keepModified
     *               "true" to keep the source's last-modified time on the target
     */
    public void copyFile(File from, File to, boolean keepModified)
        throws PssInternalException
    {
        try
        {
            // Parent folders are created first so the output stream can open a target in a folder
            // that does not exist yet.
            new EnhancedFile(to).createFoldersForFile();
            FileInputStream in = new FileInputStream(from);
            try
            {
                // Opening the output stream truncates an existing target, so a failed copy can leave
                // it empty or partial.
                FileOutputStream out = new FileOutputStream(to);
                try
                {
                    new EnhancedInputStream(in).copyTo(out);
                }
                finally
                {
                    out.close();
                }
            }
            finally
            {
                in.close();
            }

            // The time is set only after the copy, since writing the data would otherwise
            // overwrite the last-modified value.
            if (keepModified)
                to.setLastModified(from.lastModified());
        }
        catch(Exception e)
        {
            throw new InfraException(e, "failed copying file (" + from.getPath() + ") to (" + to.getPath() + ")");
        }
    }

    /**
     * create a file in the local file system
     *
     * @param    file
     *               the file name
     * @param    data
     *               the data
     */
    public void createFileWithData(File file, String data)
        throws PssInternalException
    {
        new EnhancedFile(file).createWithData(data);
    }

    /**
     * move file
     *
     * @param    fromLocation
     *               the file location
     * @param    toLocation
     *               the file location
     */
    public void moveFile(String fromLocation, String toLocation)
        throws PssInternalException
    {
        // Moving a path onto itself would otherwise delete the source at the delete step below.
        if (toLocation.equals(fromLocation))
            return;
        File target = new File(toLocation);

        // if the file exists, delete it
        try
        {
            // The target is removed first because renameTo may refuse to replace an existing file
            // on some platforms; a missing target is not an error.
            target.delete();
        }
        catch(Exception e)
        {
        }

        // attempt simple move
        if (!new File(fromLocation).renameTo(target))
        {
            // simple move failed. now copy the file over
            copyFile(fromLocation, toLocation);

            // now let's delete it
            new File(fromLocation).delete();
        }
    }

    /**
     * copy files recursively
     *
     * @param    fromPath
     *               the from path
     * @param    toPath
     *               the target path
     * @param    overrideExistence
     *               indicates whether to override existing files
     * @param    secure indicates the encode path
     */
    public void copyFileRecursive(String fromPath, String toPath, boolean overrideExistence, boolean secure)
        throws PssInternalException
    {
        copyFileRecursive(fromPath, toPath, overrideExistence, secure, false);
    }

    /**
     * copy files recursively
     *
     * @param    fromPath
     *               the from path
     * @param    toPath
     *               the target path
     * @param    overrideExistence
     *               indicates whether to override existing files
     * @param    secure indicates the encode path
     * @param    workWithUNC indicates if to work with unc path
     */
    public void copyFileRecursive(String fromPath, String toPath, boolean overrideExistence, boolean secure, boolean workWithUNC)
        throws PssInternalException
    {
        // Only the source path is normalized; the target path is used as given.
        fromPath = new EnhancedFile(fromPath).getStandardName(secure, false, workWithUNC);
        File fromFile = new File(fromPath);

        if (!fromFile.exists())
            throw new InfraException(null,"file " + fromFile.getAbsolutePath() + " does not exists");

        // if it's not a folder, just copy it
        if (fromFile.isFile())
        {
            // make sure the target folder exists
            int folderPosition = toPath.lastIndexOf('/');
            // Only '/' is searched, so a target path that uses '\\' separators gets no parent
            // folder created here.
            if (folderPosition != -1)
            {
                String toFolder = toPath.substring(0, folderPosition);
                new File(toFolder).mkdirs();
            }


            // now copy the file over
            if (!overrideExistence)
            {
                // do not override existing files
                if (new File(toPath).exists())
                    return;
            }

            // override (or create) file
            copyFile(fromPath, toPath);
            return;
        }

        // a folder needs to be created
        new File(toPath).mkdirs();

        // and now handle all of it recursive contents
        String[] children = fromFile.list();
        // list() returns null when the folder cannot be read, which makes this loop throw
        // NullPointerException.
        for (int currentChild = 0; currentChild < children.length; currentChild++)
        {
            String currentName = children[currentChild];
            // Children are joined with '/' whatever the platform separator is, matching the
            // lastIndexOf('/') lookup above.
            copyFileRecursive(fromPath + "/" + currentName, toPath + "/" + currentName, overrideExistence, secure, workWithUNC);
        }
    }

    /**
     * delete file recursively
     *
     * @param    path
     *               the path
     */
    public void deleteFileRecursive(String path)
        throws PssInternalException
    {
        deleteFileRecursive(path, false);
    }

    /**
     * delete file recursively
     *
     * @param    path
     *               the path
     * @param    leaveFolder
     *               "true" for only remove files, but do not delete folders
     */
    public void deleteFileRecursive(String path, boolean leaveFolder)
        throws PssInternalException
    {
        // A path that does not exist is neither a directory nor deletable, so the call quietly
        // does nothing.
        File file = new File(path);

        // first handle its children, if any
        if (file.isDirectory())
        {
            String[] children = file.list();

            if (children != null)
            {
                for (int currentChild = 0; currentChild < children.length; currentChild++)
                {
                    String currentName = children[currentChild];
                    // Children are always deleted with leaveFolder false, so the flag spares only
                    // the top folder itself.
                    deleteFileRecursive(path + File.separator + currentName);
                }
            }
        }

        // if this item should be deleted, just do it
        if (!leaveFolder)
        {
            // A name matching any exclusion pattern keeps the item, and a folder kept this way
            // also keeps any of its children that were excluded.
            for(String pattern : m_excludePatterns)
            {
                // matches() must match the whole name, so "log" excludes only a file named exactly
                // log, while ".*\\.log" excludes every .log file.
                if (file.getName().matches(pattern))
                    return;
            }

            // A folder is deleted only if it is empty by now, so one excluded child leaves all of
            // its parents in place.
            file.delete();
        }
    }

    /**
     * define a pattern for excluding 
     *
     * @param    pattern
     *               the pattern (must be a valid Java REGEX expression)
     */
    public void addExludeDeletePattern(String pattern)
    {
        // Duplicate patterns are stored only once because this is a set.
        m_excludePatterns.add(pattern);
    }

    /**
     * extract a file (using the local file extractor)
     *
     * @param    filePath
     *               the file path
     * @param    toFolder
     *               the extract location (imp: the relative path from "infra/xxx/.../unpacked" will be kept)
     */
    public void extractFileLocal(String filePath, String toFolder)
        throws PssInternalException
    {
        // get the local infra path
        LocalOsDetails os = new LocalOsDetails();

        // build the command
        String cmdLine = "." + os.getPathSeparator() + "infra" + os.getPathSeparator() + "bin" + os.getPathSeparator() + "psin_file_new" + os.getBinaryExtension()
                         + " -manual -extract " + filePath + " -event install -exact-path";
        // With no folder given, the tool uses its own default extract location.
        if (toFolder != null)
            cmdLine += " " + toFolder;

        // and invoke
        CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(cmdLine);
        command.run();

        // if we have any error message, throw
        String result = command.getAllResult();
        // Failure is found by searching the tool's output for the word "failed", since the exit
        // code is not checked.
        if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(result, "failed"))
        {
            InfraException e = new InfraException(null, "extract failed");
            // The error number and its parameters identify this failure to whoever reports it.
            e.setErrorNumber(17561);
            e.setParameter("name", filePath);
            e.setParameter("error", result);
            e.addLogAdditionalParameter("command is: " + cmdLine);
            throw e;
        }
    }

    /**
     * get files in a given directory sorted by date (descending).
     * the outcome of this list is the following:
     * <ul>
     * <li>if the folder contains files, get all the files as File objects and order them by date (descending).</li>
     * <li>if the folder doesn't contain files, the result will be empty.</li>
     * <li>a given directory name which doesn't exist or isn't a dir will throw InfraException.</li>
     * </ul>
     *
     *
     * @param    directoryName
     *               a given directory name.
     * @exception com.sydalia.shared.util.exception.PssInternalException
     */
    public File[] listFilesByDate(String directoryName) throws PssInternalException
    {
        // Relative names resolve against the process working directory.
        File directory = new File(directoryName);

        // check if input directory name is a directory
        if (!directory.isDirectory())
            throw new InfraException(null,"The given directory name '" + directoryName + "' is not a directory or doesn't exist");

        // get all files
        File[] files = directory.listFiles();
        // sort files by date - descending
        Arrays.sort(files, new Comparator<File>()
        {
            // The arguments are reversed so the newest file comes first, for example 2000 sorts
            // before 1000.
            public int compare(File file1, File file2)
            {
                return net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(file2.lastModified()).compareTo(net.sourceforge.retroweaver.runtime.java.lang.Long_.valueOf(file1.lastModified()));
            }
        });

        return files;
    }

    /**
     * returns the absolute path to the local folder. this is implemented by calling 'File.getAbsolutePath', but also handling
     * the eternal problem that stems from the fact that (surprise!) this method returns a lie. what it actually returns is
     * the path to the current folder WITH '\.' appended to it.
     *
     * @return the absolute path of the local folder.
     */
    public String getLocalFolderAbsolutePath()
    {
        String currentFolder = new File(".").getAbsolutePath();
        // The trailing separator and dot are cut off, so "C:\\app\\." becomes "C:\\app".
        if (currentFolder.endsWith("."))
            currentFolder = currentFolder.substring(0, currentFolder.length() - 2);
        return currentFolder;
    }
}
