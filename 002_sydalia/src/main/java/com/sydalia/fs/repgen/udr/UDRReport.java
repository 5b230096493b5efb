/*
 * Loads a user-defined report's XML definition, runs its subreports against one environment, and
 * writes their results into an Excel workbook that is then distributed. The String constructor
 * parses the definition into subreport elements and version attributes. run(Map) turns each
 * element into a SubReport and runs it with the shared parameter map. save() then lets every
 * SubReport update the stored workbook, rewrites formulas, writes the file back, records copy
 * status with the scheduler, transfers and sends the file. save(String, List) writes a new XML
 * definition from given elements.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.fp.ReportSender;
import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.util.FileUtils;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PDFSaveUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class UDRReport implements RepGenReport {

  /**
   * These three locations are relative paths, so they resolve against the process working
   * directory; the definition XML, the working XLS and the transfer target are all found by
   * appending the report name and an extension.
   */
  private static final String reportDefStorage = "products/foresight/etc/reports/udr/storage/";
  private static final String reportStorage = "distribution/foresight/xls/";
  private static final String reportOutput  = "foresight/xls/";

  // report definition storage
  private List<Element> subReportElements = null;
  /**
   * Stays null until run(Map), setSubReports or checkCartesian fills it, and run() and save() read
   * it afterwards.
   */
  private List<SubReport> subReports = null;

  private String reportName = "";
  private int m_ctxId = 0;
  private int m_envId = 0;
  private int m_repId = 0;
  /**
   * These stay null when the (ctxId, repId) constructor is used; setNewVersion fills defaults
   * before a definition is written.
   */
  private String m_reportUpgraded;
  private String m_reportVersion;
  private String m_reportOrigVersion;
  private String m_tempId = null;

  /**
   * setParameters replaces this reference rather than copying entries, and the same map is handed
   * to every SubReport run.
   */
  private Map<String,Object> reportParameters = new HashMap<String,Object>();

  /**
   * Derives context, report and environment ids from the report name, then reads the definition;
   * any failure, including a missing file, is logged and rethrown as RepGenException carrying only
   * the message.
   */
  public UDRReport(String repName) throws RepGenException {
    try {
      m_ctxId = ReportUtil.getCtxId(repName);
      m_repId = ReportUtil.getReportId(repName);
      m_envId = Environments.getEnvironments().getApptierEnvironment(m_ctxId);
      reportName = repName;
      // open xml and parse it
      FileInputStream rd = new FileInputStream(reportDefStorage + repName
          + ".xml");
      SAXBuilder builder = new SAXBuilder();
      Document repDoc = builder.build(rd);
      rd.close();
      Element root = repDoc.getRootElement();

      // manage the upgrade cases(report version)
      if (root.getAttributeValue("upgrade") == null) {
        m_reportUpgraded = "F";
        m_reportVersion = "8.0";
      }
      else {
        m_reportUpgraded = root.getAttributeValue("upgrade");
        m_reportVersion = root.getAttributeValue("version");
        if (m_reportUpgraded.equals("T"))
          m_reportOrigVersion = root.getAttributeValue("original-version");
      }

      subReportElements = XmlUtility.getChildren(root, "subreport");
    }
    catch (Exception e) {
      ForesightLogger.log(e, ForesightLogger.SEVERE, "2510165", "Unable to start report execution.");
      throw new RepGenException(e.getMessage());
    }
  }

  /**
   * Reads no definition, so subReportElements stays null and run(Map) only stores parameters and
   * builds no subreports.
   */
  public UDRReport(int ctxId, int repId) {
    m_ctxId = ctxId;
    m_repId = repId;
    reportName = ReportUtil.reportFileName(ctxId, repId);
    m_envId = Environments.getEnvironments().getApptierEnvironment(ctxId);
  }

  public void saveAs(String newName) throws RepGenException {
    saveAs(this.reportName, newName);
  }

  /**
   * Copies both the definition XML and the working XLS, overwriting existing targets, so the new
   * name gets an independent copy of the report.
   */
  public static void saveAs(String repName, String newRepName) throws RepGenException {
    try {
      // copy xml
      FileUtils fu = FileUtils.newFileUtils();
      fu.copyFile(new File(reportDefStorage + repName + ".xml"),
                  new File(reportDefStorage + newRepName + ".xml"), true);

      fu.copyFile(new File(reportStorage + repName + ".xls"),
                  new File(reportStorage + newRepName + ".xls"), true);

      // On an i3fp machine the copy stays in the working storage only; elsewhere it is also
      // transferred to the output location.
      boolean isI3FP = (new SiteConfigParms().isI3fpMachine());
      if (!isI3FP) {
        // transfer xls file from reportStorage to the output location
        FilesHandler fh = new FilesHandler();
        fh.transferFile(reportStorage + newRepName + ".xls", reportOutput + newRepName
                 + ".xls");
      }
    }
    catch (Exception e) {
      throw new RepGenException(e.getMessage());
    }

  }

  /**
   * Removes the definition and working XLS if they exist and ignores whether the deletion
   * succeeded; the transferred output copy is not touched.
   */
  public static void delete(String repName) {
    File f = new File(reportDefStorage + repName + ".xml");
    if (f.exists())
      f.delete();

    f = new File(reportStorage + repName + ".xls");
    if (f.exists())
      f.delete();
  }

  public void saveAsPDF(String pdfName) throws RepGenException {
    throw new RepGenException("Operation is not supported");

  }

  public byte[] getAsPDF() throws RepGenException {
    throw new RepGenException("Operation is not supported");
  }

  public void saveAsHTML(String htmlName) throws RepGenException {
    throw new RepGenException("Operation is not supported");
  }

  public byte[] getAsHTML() throws RepGenException {
    throw new RepGenException("Operation is not supported");
  }

  /**
   * Builds a fresh subreport list each call, so subreports from an earlier run are dropped; each
   * one is run as soon as it is created, in definition order.
   */
  public void run(Map<String,Object> parameters) throws RepGenException {
    setParameters(parameters);
    if (subReportElements != null) {
      subReports = new ArrayList<SubReport>();
      Iterator<Element> it = subReportElements.iterator();
      while (it.hasNext()) {
        SubReport subRep = new SubReport(it.next(), "" + m_envId);
        subRep.run(reportParameters);
        subReports.add(subRep);
      }
    }
  }

  /**
   * Reruns subreports already built, so subReports must have been filled by run(Map),
   * setSubReports or checkCartesian first.
   */
  public void run() throws RepGenException {
    for (int i = 0; i < subReports.size(); i++) {
      SubReport subRep = subReports.get(i);
      subRep.run(reportParameters);
    }

  }

  public List<SubReport> getSubReports() {
    return subReports;
  }

  /**
   * Appends to any existing list rather than replacing it, so calling it twice duplicates
   * subreports.
   */
  public void setSubReports(List<Element> subElements, String envId) throws UDRException {
    if (subReports == null)
      subReports = new ArrayList<SubReport>();
    for (int i = 0; i < subElements.size(); i++) {
      Element subElement = subElements.get(i);
      SubReport subRep = new SubReport(subElement, envId);
      subReports.add(subRep);
    }
  }

  /**
   * Every element becomes a SubReport appended to subReports whether or not it is Cartesian; the
   * returned list holds only those whose generated query is a Cartesian product, and is empty if
   * none are.
   */
  public List<SubReport> checkCartesian(List<Element> subElements, String envId) throws
      UDRException {
    ArrayList<SubReport> cartList = new ArrayList<SubReport>();
    if (subReports == null)
      subReports = new ArrayList<SubReport>();

    for (int i = 0; i < subElements.size(); i++) {
      Element subElement = subElements.get(i);
      SubReport subRep = new SubReport(subElement, envId);
      subRep.generateQuery();
      boolean isCart = subRep.isCartesianProduct();
      if (isCart)
        cartList.add(subRep);
      subReports.add(subRep);

    }
    return cartList;
  }

  public void save() throws RepGenException {
    save(null);
  }

  /**
   * Does nothing when no subreports exist; otherwise the stored workbook must already exist, or be
   * copied in from the GUI folder, before subreports can update it.
   */
  public void save(String dummy) throws RepGenException {
    FileInputStream fileIn = null;
    FileOutputStream fileOut = null;
    try {
      if (subReports != null) {

        String xlsFileName = reportStorage + reportName + ".xls";
           bypassForGuiMove();
          fileIn = new FileInputStream(xlsFileName);

          POIFSFileSystem fs = new POIFSFileSystem(fileIn);
          HSSFWorkbook wb = new HSSFWorkbook(fs);

          Iterator<SubReport> sr = subReports.iterator();
          while (sr.hasNext()) {
            SubReport sub = sr.next();
            sub.update(wb);
          }

          // The input stream is closed and cleared before the same file is opened for writing, and
          // nulling it keeps the error handler from closing it twice.
          fileIn.close();
          fileIn = null;

          updateWorkBookFormulas(wb);

          fileOut = new FileOutputStream(xlsFileName);
          // write new HSSFWorkbook to the output stream
          wb.write(fileOut);
          fileOut.close();

          // The scheduler sees start-copy before the transfer and then end-copy, or end-copy-error
          // if the transfer throws, in which case sending is skipped.
          ReportScheduler.getInstance().updateReportGetStatus(
                  "" + m_repId, "" + m_ctxId, "start-copy");

          boolean isI3FP = (new SiteConfigParms().isI3fpMachine());
          if (!isI3FP) {

            // transfer xls file from reportStorage to the output location
            try {
              FilesHandler fh = new FilesHandler();
              fh.transferFile(reportStorage + reportName + ".xls",
                              reportOutput + reportName + ".xls");
            }
            catch (Exception e) {
              ReportScheduler.getInstance().updateReportGetStatus(
                  "" + m_repId, "" + m_ctxId, "end-copy-error");
              // Rethrown so the outer handler logs the failure and reports it as a
              // RepGenException.
              throw e;
            }
          }

          ReportScheduler.getInstance().updateReportGetStatus(
              "" + m_repId, "" + m_ctxId, "end-copy");
          new ReportSender(m_ctxId, m_repId, ".xls").reportSend(xlsFileName);

          // save a copy of the xls file if the PDF save flag is set
          try {
            // The PDF-save copy is read back from the saved file and written under a separate
            // name; failures here are only logged, so the report still counts as saved.
            if (PDFSaveUtil.getPDFSaveFlag()) {
              String xlsName = PDFSaveUtil.getXLSFileName(m_ctxId, m_repId);
              fileIn = new FileInputStream(xlsFileName);

              fs = new POIFSFileSystem(fileIn);
              wb = new HSSFWorkbook(fs);

              fileIn.close();
              fileIn = null;

              fileOut = new FileOutputStream(xlsName);
              // write new HSSFWorkbook to the output stream
              wb.write(fileOut);
              fileOut.close();
              fileOut = null;

            }
          }
          catch (Throwable e) {
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2520219", "Encountered an error while saving the following report. ");
          }
        }
      }
      catch (Exception e) {
        // Closes whichever stream is still open when an error occurs; close errors are swallowed
        // so the original error is the one reported.
        try {
          if (fileIn != null)
            fileIn.close();
          if (fileOut != null)
            fileOut.close();
        }
        catch (Exception exp) {}

        ForesightLogger.log(e, ForesightLogger.SEVERE, "2520219", "Unable to save report: " + reportName, new Object[] {reportName});
        throw new RepGenException(e.getMessage());
      }

    }

    /**
     * Passes over every sheet so formulas in all sheets are reset from their text after the
     * subreports change the workbook.
     */
    private void updateWorkBookFormulas(HSSFWorkbook wb) throws PssInternalException {
      int numSheets = wb.getNumberOfSheets();
      for (int i = 0; i < numSheets; i++) {
        HSSFSheet sheet = wb.getSheetAt(i);
        updateWorkBookFormulas(sheet, wb);
      }

    }

    private void updateWorkBookFormulas(HSSFSheet sheet, HSSFWorkbook wb) throws
        PssInternalException {

      int firstrow = sheet.getFirstRowNum();
      int lastrow = sheet.getLastRowNum();
      for (int rowIndex = firstrow; rowIndex <= lastrow; ++rowIndex) {

        HSSFRow row = sheet.getRow(rowIndex);
        if (row == null)
          continue;

        // The last cell number is included in the loop and null cells are skipped, so gaps in
        // sparse rows are tolerated.
        short firstcell = row.getFirstCellNum();
        short lastcell = row.getLastCellNum();
        for (int colIndex = firstcell; colIndex <= lastcell; ++colIndex) {

          HSSFCell cell = row.getCell(colIndex);
          if (cell == null)
            continue;

          // Each formula is read and set back from its own text; if any formula cannot be read or
          // reparsed, saving stops with an InfraException naming its row and column.
          if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA) {
            try {
              String formel = cell.getCellFormula();
              cell.setCellFormula(formel);
            }
            catch (Exception e) {
              throw new InfraException(e,
                                       "error in cell (row:" + rowIndex + ",col" + colIndex + ")");
            }
          }
        }
      }
    }

    /**
     * Copies the report from the GUI reports folder into working storage only when working storage
     * lacks it and the GUI copy exists; otherwise it does nothing and the later open fails if no
     * file exists.
     */
    private void bypassForGuiMove() throws PssInternalException {
      String requiredTarget = reportStorage + reportName + ".xls";
      if (new File(requiredTarget).exists()) {
        return;
      }

      String guiReport = "products/gui/website/webapps/i3/Foresight/reports/" + reportName +
            ".xls";
      if (! new File(guiReport).exists()) {
        return;
      }

      new LocalFilesUtility().copyFile(guiReport, requiredTarget);
    }

    public Map<String,Object> getParameters() throws RepGenException {
      return reportParameters;
    }

    /**
     * A null map leaves the current parameters in place.
     */
    public void setParameters(Map<String,Object> parameters) throws RepGenException {

      if (parameters != null)
        reportParameters = parameters;

    }

    public String getName() throws RepGenException {
      return reportName;
    }

    public String getReportType() throws RepGenException {
      return "UD";
    }

    public List<Element> getSubReportsElements() throws RepGenException {
      return subReportElements;
    }

    public String getTempId() {
      return m_tempId;
    }

    /**
     * Writes a root report element holding the given subreport elements plus version attributes,
     * overwriting the existing definition file; the returned value is always an empty string.
     */
    public String save(String tempId, List<Element> subReportElems) throws RepGenException {
      try {

        Element root = new Element("report");

        setNewVersion();
        root.setAttribute("version", m_reportVersion);
        root.setAttribute("upgrade", m_reportUpgraded);
        if (m_reportUpgraded.equals("T"))
          root.setAttribute("original-version", m_reportOrigVersion);

        // The elements become the root's content directly, so they must not already belong to
        // another parent element.
        root.setContent(subReportElems);
        Document report = new Document(root);
        FileOutputStream rd = new FileOutputStream(reportDefStorage + reportName
                                                   + ".xml");
        new XMLOutputter().output(report, rd);
        rd.close();
        return "";
      }
      catch (Exception e) {
        throw new RepGenException(e.getMessage());
      }
    }

    // no-op implementation
    public void setCntAggr(char[] aggr) {
    }

    /**
     * Defaults apply only to fields still null, so versions read from a parsed definition are kept
     * on save.
     */
    private void setNewVersion() {
              if (m_reportVersion == null)
                m_reportVersion = "8.0";   // default report version
              if (m_reportUpgraded == null)
                 m_reportUpgraded = "F";
    }

}
