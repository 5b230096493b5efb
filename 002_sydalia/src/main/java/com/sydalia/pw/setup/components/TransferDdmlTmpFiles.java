/*
 * Command-line step that reads parameters from standard input and then copies matching files from
 * the dbms tmp folder into the tables_definition folder. It reports through stdout: "+OK" on
 * success, or "+FAIL" followed by a numbered message whose %placeholders% are filled by "+PARAM"
 * lines. setInputParameters must run first, because it stores productCode in a static field that
 * transferFiles uses to build its name filters. Both folders are resolved against the working
 * directory.
 */
package com.sydalia.pw.setup.components;

import com.sydalia.shared.util.backup.BackupService;
import com.sydalia.shared.util.install.ParametersReader;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

public class TransferDdmlTmpFiles {

	/**
	 * Set by setInputParameters and read by transferFiles; it stays null until then.
	 */
	private static String productCode = null;

	/**
	 * Both folder constants end in a slash because file paths are built by appending a bare file
	 * name to them.
	 */
	public static final String DDMLS_FOLDER = "./products/dbms/files/tables_definition/";
	public static final String ETC_FOLDER = "./products/dbms/files/tmp/";

	public static void main(String[] args) {
		
		try{	
			PrintStream out = System.out;
			if (!setInputParameters(System.in, out))
				return;
			
			if (!transferFiles(out ,ETC_FOLDER , DDMLS_FOLDER))
				return;
			
			System.out.println("+OK");
			
		} catch (Exception e) {
			// Catches anything thrown outside transferFiles's own handler and prints a failure
			// with the exception message as the reason, so "+OK" is never printed in that case.
			System.out.println("+FAIL");
			System.out.println("+17302:Error while  file transfer from tmp folder to table_definition folder because of  %reason%");
			System.out.println("+PARAM reason=" + e.getMessage());
			return ;
		}
	}

	/**
	 * Copies in two passes: first the files matched by a filter built from productCode plus "_",
	 * then those matched by "ps_" plus productCode plus "_". Each pass sorts its matches by path
	 * and copies them byte by byte, overwriting any target file of the same name. If the source
	 * cannot be listed, listFiles returns null and the sort throws. That error, and any I/O error,
	 * is reported here, and the false result makes main return before "+OK".
	 */
	private static boolean transferFiles(PrintStream out ,String source , String target){
		FileInputStream fis = null;
		FileOutputStream fos =null;
		try{
			File fileDir = new File(source);
			File[] arr =  fileDir.listFiles((new BackupService()).new FileNameFilterImplementation(EnhancedString.lower(productCode)+"_"));
			Arrays.sort(arr);
			for (int j = 0; j < arr.length; j++){
				
				File  f = new File(source+arr[j].getName().toString());
				fis = new FileInputStream(f);
		
				File newf= new File(target+arr[j].getName().toString());
				fos = new FileOutputStream(newf);
				int b;
				
				while((b=fis.read()) != -1) {
					fos.write(b);
				}
				fos.close();
				fis.close();
			}
			
			File fileDir2 = new File(source);
			File[] arr2 =  fileDir2.listFiles((new BackupService()).new FileNameFilterImplementation("ps_"+EnhancedString.lower(productCode)+"_"));
			Arrays.sort(arr2);
			for (int j2 = 0; j2 < arr2.length; j2++){
				File  f = new File(source+arr2[j2].getName().toString());
				fis = new FileInputStream(f);
		
				File newf= new File(target+arr2[j2].getName().toString());
				fos = new FileOutputStream(newf);
				int b;
				
				while((b=fis.read()) != -1) {
					fos.write(b);
				}
				fos.close();
				fis.close();
			}
			return true;
		}catch(Exception e){
			System.out.println("+FAIL");
			System.out.println("+17302:Error while transfer file because: %reason%");
			System.out.println("+PARAM reason=" + e.getMessage());
			return false;
		}
	}
	

	/**
	 * Reports code 17300 when no parameter map is read, and 17301 with the parameter's name when
	 * dbms or productCode is absent. Only the presence of dbms is checked; productCode is stored
	 * before its own check.
	 */
	private static boolean setInputParameters(InputStream in, PrintStream out) {

		Map<String, String> parameters = ParametersReader.getParameterAsMap(in, out);
		
		if (parameters == null) {
			out.println("+FAIL");
			out.println("+17300:Error getting  parameters from std input for transfer ddml tmp files");
			return false;
		}	
		if (parameters.get("dbms") == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter= dbms");
			out.println("+PARAM module=transfer ddml tmp file");
			return false;
		}
		//get the product name
		productCode = parameters.get("productCode");
		if (productCode == null) {
			out.println("+FAIL");
			out.println("+17301:Error getting %parameter% for %module%");
			out.println("+PARAM parameter= productCode ");
			out.println("+PARAM module=transfer ddml tmp file");
			return false;
		}
		
		return true;
	}
	
	
}
