package com.sydalia.fs.util;

import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Utility for the PDF save related definitions.
 *
 */
public class PDFSaveUtil
{
    // Registry element for the PDF save flag
     private static final RegistryElement PDFSaveFlagElement =
        new RegistryElement("/registry/products/foresight/focalpoint/SAVEPDF");
    // Registry element for the PDF directory
    private static final RegistryElement PDFSaveDirElement =
        new RegistryElement("/registry/products/foresight/focalpoint/PDFDirectory");

    /**
     * retrieving the PDF save flag.
     *
    */
    public static boolean getPDFSaveFlag()
    {
        // A missing entry, or a registry read that fails, returns false, so PDF saving is off
        // unless the registry explicitly holds a true value.
        return PDFSaveFlagElement.getBoolean(false);
    }

    /**
     * retrieving the PDF directory.
     *
    */
    public static String getPDFSaveDir()
    {
        // An empty string replaces a missing entry, so trim never sees null; an unset directory
        // comes back as "".
        return PDFSaveDirElement.getString("").trim();
    }

    /**
     * Setting the PDF options (and removing the ending slash/backslash if exists).
     *
     * @param isSave - save to disk flag
     * @param dir - the diskSave directory
     */
    public static void setPDFOptions(String isSave,String dir) throws PssInternalException
    {
        // A null directory is stored as an empty string, so later reads through getPDFSaveDir
        // return "" rather than null.
        if( dir == null )
        {
            dir = "";
        }
        else if( dir.endsWith("\\") ||
            dir.endsWith("/") )
        {
            // Only one trailing separator is removed: "C:\pdf\" becomes "C:\pdf", but "C:\pdf\\"
            // becomes "C:\pdf\".
            dir = dir.substring(0,dir.length() - 1);
        }

        // The flag is written before the directory; if the directory write throws, the new flag
        // value has already been stored.
        PDFSaveFlagElement.setString(isSave);
        PDFSaveDirElement.setString(dir);
    }

    /**
     * retrieving the saved PDF disk directory, resolved under the
     * working directory when the setting starts with "*", or the
     * regular directory path otherwise.
     *
     * @return the resolved directory path
     */
    public static String getRealPDFSaveDir()
    {
        return calcRealPDFSaveDir(getPDFSaveDir());
    }

    /**
     * retrieving the saved PDF disk directory, resolved under the
     * working directory when the setting starts with "*", or the
     * regular directory path otherwise.
     *
     * @param pdfDir - the saved pdf directory setting
     * @return the resolved directory path
     */
    public static String calcRealPDFSaveDir(String pdfDir)
    {
        String res = pdfDir;

        if( pdfDir != null &&
            pdfDir.startsWith("*") )
        {
            res = System.getProperty("user.dir");
            String sep = System.getProperty("file.separator");

            //building the directory string
            res = res + sep +
                "products" + sep +
                "gui" + sep +
                "website" + sep +
                "webapps" + sep +
                "i3" + sep +
                "foresight" + pdfDir.substring(1);
        }

        return res;
    }

    /**
     * retrieving PDF file name (including the path).
     *
     * @param ctxId - context Id
     * @param repId - report Id
     * @param dict - dictionary
     * @return the PDF file name (including the path)
     */
    public static String getPDFFileName(int ctxId, int repId, MultiLevelDictionary dict )
    {
        // The file name is built from the context name, "_" and the localized report name, for
        // example "Prod_Summary.pdf".
        String resultFileName =
            Environments.getEnvironments().getNameByID(ctxId) + "_" +
            dict.get(ReportLister.getReportName(repId), null, null) + ".pdf";

        //replace / and \ in the context name with space (since we can allow both slashes)
        resultFileName = resultFileName.replace('/',' ');
        // Slashes are replaced only in the file name, which keeps the name from opening a
        // subfolder; the directory part is added afterwards and keeps its separators.
        resultFileName = resultFileName.replace('\\',' ');

        return (
            getRealPDFSaveDir() +
            System.getProperty("file.separator") +
            resultFileName);
    }

    /**
     * retrieving Excel file name (including the path).
     *
     * @param ctxId - context Id
     * @param repId - report Id
     * @return the XLS file name (including the path)
     */
    public static String getXLSFileName(int ctxId, int repId)
    {
        String resultFileName =
            Environments.getEnvironments().getNameByID(ctxId) + "_" +
            ReportLister.getReportName(repId) + ".xls";

        //replace / and \ in the context name with space (since we can allow both slashes)
        resultFileName = resultFileName.replace('/',' ');
        // Same slash replacement as for PDF names, but here the report name is not passed through
        // the dictionary.
        resultFileName = resultFileName.replace('\\',' ');


        // Excel files share the PDF save directory; there is no separate directory setting.
        return (
            getRealPDFSaveDir() +
            System.getProperty("file.separator") +
            resultFileName);
    }

}
