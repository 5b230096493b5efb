package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * <p>Description: Class to get list of files that match filter and comparator<BR>
 * Properties:<BR>
  * file-name-filter: Filter for file list.<BR>
  * file-comparator: Comparator to order file list.  <BR>
  * file-dir-path: Directory where the files to be processed are located.  */

public class FileListBuilder implements Configurable
{
  protected java.io.FilenameFilter m_ff;
  protected FileComparator m_fc;
  protected String m_signatureFileExt;
  protected String m_fileDirPath;

  public FileListBuilder(java.io.FilenameFilter ff, FileComparator fc,
                               String fileDirPath,
                               String signatureFileExt)
  {
    m_ff = ff;
    m_fc = fc;
    m_fileDirPath = fileDirPath;
    m_signatureFileExt = signatureFileExt;
  }

  public FileListBuilder()
  {

  }

  public void init(Conf conf)
  {
    Conf ffConf = conf.getConf("file-name-filter");
    m_ff = (java.io.FilenameFilter) InstanceFactory.newInstance(ffConf);
    Conf fcConf = conf.getConf("file-comparator");
    m_fc = (FileComparator) InstanceFactory.newInstance(fcConf);
    Conf confFiles = conf.getConf("files");
    m_signatureFileExt = confFiles.getString("signature-file-ext");
    m_fileDirPath = confFiles.getString("file-dir-path");
    File temp = new File(m_fileDirPath);
    if ((!temp.exists())||(!temp.isDirectory()))
    {
      // A failure to create the directory is only logged; getFiles then returns an empty list.
      temp.mkdirs();
      if ((!temp.exists())||(!temp.isDirectory()))
      {
        Logger.warning("9010038", temp.getAbsolutePath());
      }
    }
  }

  /**
   * Returns matching files sorted by the configured comparator, or an empty list when the
   * directory is missing or unreadable.
   */
  public Collection<File> getFiles()
  {
    LinkedList<File> files = new LinkedList<File>();
    File fileDir = new File(getFileDirPath());

    if (fileDir.exists()) {
      File fileList[] = fileDir.listFiles(m_ff);

      // listFiles returns null when the path is not a readable directory
      if (fileList != null) {
        Arrays.sort(fileList, m_fc);
        for (int i = 0; i < fileList.length; i++)
        {
          files.add(fileList[i]);
        }
      }
    }
    return files;
  }

  protected String getFileDirPath(){
    return m_fileDirPath;
  }

}
