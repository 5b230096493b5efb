/*
 * Loads a filled JasperPrint from a file or stream and writes it as PDF through JasperPdfExporter,
 * which is built with the given language. The convenience overloads only load the print and then
 * call one of the file, stream or byte-array exporters, which set the print and output parameters
 * before exporting.
 */
package com.sydalia.fs.repgen.jasper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

public class JasperPDFExportManager {
	
	/**
	 * The PDF is named after the print, not the source file, and is placed in the source's
	 * directory; for example, source /out/r.jrprint with print name "Sales" gives /out/Sales.pdf.
	 * If the source path has no parent, the result is a relative path.
	 */
	public static String exportReportToPdfFile(String sourceFileName, String language) throws JRException {
		File sourceFile = new File(sourceFileName);
		JasperPrint jasperPrint = (JasperPrint)JRLoader.loadObject(sourceFile);
		File destFile = new File(sourceFile.getParent(), jasperPrint.getName() + ".pdf");
		String destFileName = destFile.toString();
		exportReportToPdfFile(jasperPrint, destFileName, language);
		return destFileName;
	}

	/**
	 * Same as above, but the caller chooses the output path.
	 */
	public static void exportReportToPdfFile(String sourceFileName, String destFileName, String language) throws JRException {
		JasperPrint jasperPrint = (JasperPrint)JRLoader.loadObject(sourceFileName);
		exportReportToPdfFile(jasperPrint, destFileName, language);
	}

	/**
	 * Each export builds a new exporter, so no exporter state carries over between calls.
	 */
	public static void exportReportToPdfFile(JasperPrint jasperPrint, String destFileName, String language) throws JRException {
		JasperPdfExporter exporter = new JasperPdfExporter(language);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, destFileName); 
		exporter.exportReport();
	}
	
	/**
	 * The stream must hold a serialized JasperPrint object.
	 */
	public static void exportReportToPdfStream(InputStream inputStream, OutputStream outputStream, String language) throws JRException {
		JasperPrint jasperPrint = (JasperPrint)JRLoader.loadObject(inputStream);
		exportReportToPdfStream(jasperPrint, outputStream, language);
	}
	
	public static void exportReportToPdfStream(JasperPrint jasperPrint, OutputStream outputStream, String language) throws JRException {
		JasperPdfExporter exporter = new JasperPdfExporter(language);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream); 
		exporter.exportReport();
    }
	
	/**
	 * The whole PDF is held in memory and returned as a byte array.
	 */
	public static byte[] exportReportToPdf(JasperPrint jasperPrint, String language) throws JRException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JasperPdfExporter exporter = new JasperPdfExporter(language);
		exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
		exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
    	exporter.exportReport();
    	return baos.toByteArray();
	}

}
