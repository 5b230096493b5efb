package com.sydalia.javaperf.heatseeker.analyzer;
import com.sydalia.javaperf.heatseeker.console.TabularContentWriter;
import com.sydalia.javaperf.heatseeker.console.Utilities;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.policy.DisableConfig;
import com.sydalia.javaperf.heatseeker.policy.HeatseekerPolicyConfiguration;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationCall;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationConfig;
import com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.util.io.Path;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AnalysisUtilities 
{
	public static HashMap includeSRRootList = null;
	
	private static HashMap allMethodsWithSignatureHashMap = null;
	private static HashMap allMethod_called_from_map = null;

	private static long absolute_OIP_threashold_logger_call_exectime_microsecs = 0;
	
	private static TabularContentWriter log_csv_writer = null;
	private static BufferedWriter runtimestatus_writer = null;
	
	private static String log_path = ".";
	
	public static HeatseekerPolicyConfiguration config = null;
	
	
	public static String endFileName ="";
	public static String beginFileName ="";
	
	public static AnalysisCSV_XMLWriter analysis_csv_xml_writer = null;
	
	// Runs the depth-of-view survey calibration policy: updates the over-instrumentation
	// thresholds in system.properties, counts survey invocations, and builds the method and
	// call ignore lists written to SurveyCalibration.xml, with debug output alongside.
	public static long policy_DepthOfViewSurveyCalibration(Collection classModels,long budget, double budget_factor, StringBuffer statusmsg, ArrayList finallocalizedmsg) throws Exception {
		HashMap excluded_methods = new HashMap();
		HashMap excluded_calls = new HashMap();  
		TabularContentWriter debug_writer = null;
		long total_ignore_method_count = 0;
		long total_ignore_invocation_count = 0;
		long total_invocation_count = 0;
		long total_retained_ignore_method_count = 0;
		long total_excluded_ignore_method_count = 0;
		try
		{
			Class mmclass = Class.forName("com.sydalia.javaperf.heatseeker.model.MethodModel");
			Class scmclass = Class.forName("com.sydalia.javaperf.heatseeker.policy.SurveyCalibrationMethod");
			Class arraylistclass = Class.forName("java.util.ArrayList");
			
			debug_writer = new TabularContentWriter(new Path(log_path, "SurveyCalibration.analysis.csv").createWriter(),44);

			writeSingleRow(log_csv_writer, " ");
			writeSingleRow(log_csv_writer, "Policy for Survey Calibration Analysis ");
			writeSingleRow(log_csv_writer, " ");
			
			if (config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()
				|| config.getSurveyCalibrationEnableAbsoluteOipModification()) {
				String adaptive_mod = "#The next lines were added by Adaptive Instrumentation, please do not edit this identifier.";
				String adaptive_rem = "#The next line was commented out by Adaptive Instrumentation";
				String oip_id = "indepth.j2ee.runtime.overInstrumentationProtection.threshold=";
				String abs_id = "indepth.j2ee.runtime.overInstrumentationProtection.absolute.threshold=";
								
				boolean has_adaptive_mod = false;
				boolean has_abs_added = false;
				boolean has_abs_added_by_adaptive = false;
				long oip_thr = 0;
				
				ArrayList sysprop = new ArrayList();
				
				//Open it for read, and copy the lines to a pending ArrayList, dropping the lines
				//of an earlier adaptive section and commenting out the oip_id line being replaced
				BufferedReader br = null;
				try {
				 String line;
				 br = new BufferedReader(new Path(log_path, "system.properties").createReader());
				 
				 while (br.ready()) {
					 line = br.readLine();
					 if (line.startsWith(adaptive_mod)) {
						 has_adaptive_mod = true;
					 } else if (line.startsWith(oip_id) && has_adaptive_mod) {
						 // dropped, it is written again below
					 } else if (line.startsWith(abs_id) && has_adaptive_mod) {
						 has_abs_added_by_adaptive = true;
					 } else if (line.startsWith(oip_id) && config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()) {
						 sysprop.add(adaptive_rem + " on " + (new Date()));
						 sysprop.add("#" + line);
						 
					 } else if (line.startsWith(abs_id) && config.getSurveyCalibrationEnableAbsoluteOipModification()) {
							 has_abs_added = true;
							 sysprop.add(line);
					 } else {
						 sysprop.add(line);
					 }
				 }
				 
				} catch (FileNotFoundException fnf) {
				 br = null;
				} catch (Exception e) {
				 e.printStackTrace();
				} finally {
					if (br != null)
						br.close();
				}
				
				//Write the kept lines back, followed by the adaptive section with the new thresholds
				BufferedWriter bw = null;
				try{
					bw = new BufferedWriter(new Path(log_path, "system.properties").createWriter());
					
					Iterator it = sysprop.iterator();
					while (it.hasNext()) {
						String line = (String)it.next();
						if (!line.endsWith("\n"))
							bw.write(line + "\n");
						else
							bw.write(line);
					}
					
						bw.write(adaptive_mod + "\n");
						
						if (config.getSurveyCalibrationEnableOipBudgetMultiplierAndMinimum()) {
							oip_thr = (long)(config.getSurveyCalibrationOipBudgetMultiplier() * getInputOverheadBudgetPct());
							if (oip_thr < config.getSurveyCalibrationOipMinimum())
								oip_thr = config.getSurveyCalibrationOipMinimum();
							bw.write(oip_id + oip_thr + "\n");
							analysis_csv_xml_writer.write_param(oip_id, ""+oip_thr, log_csv_writer);
						}					
					
					if (config.getSurveyCalibrationEnableAbsoluteOipModification() && (has_abs_added_by_adaptive || !has_abs_added)) {
						if (!config.getSurveyCalibrationEnableAbsoluteOipBudgetMultiplier()) {
							bw.write(abs_id +Long.toString(absolute_OIP_threashold_logger_call_exectime_microsecs) + "\n");
							analysis_csv_xml_writer.write_param(abs_id, Long.toString(absolute_OIP_threashold_logger_call_exectime_microsecs), log_csv_writer);
						} else {
							long newabs = (long)(absolute_OIP_threashold_logger_call_exectime_microsecs * config.getSurveyCalibrationAbsoluteOipBudgetMultiplier() * getInputOverheadBudgetPct());
							analysis_csv_xml_writer.write_param("Calculated via multiplier " + abs_id, Long.toString(newabs), log_csv_writer);
							if (newabs * 1000.0 < config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds()) {
								newabs = (long)(1000.0 * config.getBudgetDefaultAvgTimePerLoggerCallMilliseconds());
								analysis_csv_xml_writer.write_param("Minimum getBudgetDefaultAvgTimePerLoggerCallMilliseconds breached by multiplier (reset) " + abs_id, Long.toString(newabs), log_csv_writer);
							}
							bw.write(abs_id + Long.toString(newabs) + "\n");
							analysis_csv_xml_writer.write_param(abs_id, Long.toString(newabs), log_csv_writer);
						}
					}
				} catch (Exception e) {
				 e.printStackTrace();
				} finally {
					if (bw != null)
						bw.close();
				}
			
			}
			
			Iterator it = null;
			String modelkey = null;
			Object o = null;

			it = allMethodsWithSignatureHashMap.keySet().iterator();
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = allMethodsWithSignatureHashMap.get(modelkey);       
					
				if (o == null) {
					System.out.println("policy_DepthOfViewSurveyCalibration1 0=null key=" + modelkey);
						debug_writer.startRow();
						column(debug_writer, "");
						column(debug_writer,"");
						column(debug_writer,"");
						column(debug_writer, modelkey);
						debug_writer.endRow();
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (mmodel.getInvocationCount() == 0 || ! mmodel.isInstrumented()) {
						continue;
					}
					
					total_invocation_count += mmodel.getInvocationCount();

					Iterator iinvocationModel = mmodel.getMethodInvocationModels().iterator();
					while (iinvocationModel.hasNext()) {
						MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();

						total_invocation_count += invocationModel.getInvocationCount();
						
					}					
				}	
			}
			writeSingleRow(log_csv_writer, "This policy counted " + total_invocation_count + " survey invocations");
			analysis_csv_xml_writer.write_param("total survey invocation count", "" + total_invocation_count, log_csv_writer);
			
			if (total_invocation_count < config.getSurveyCalibrationEngagerMinimumCount()) {
				String msg = "Not enough activity was measured to change the Survey Calibration"; 
				writeSingleRow(log_csv_writer, msg);
				writeStatusMsg(runtimestatus_writer, msg);
				writeLocalizedStatusMsg(runtimestatus_writer, "calibration_survey_methods_found_3");
				msg = "" + config.getSurveyCalibrationEngagerMinimumCount() + " total surveyed invocations are required to engage the calibrator.";
				writeSingleRow(log_csv_writer, msg);
				writeStatusMsg(runtimestatus_writer, msg);
				ArrayList localizedmsglist = beginLocalizedStatusMsg("" + config.getSurveyCalibrationEngagerMinimumCount());
				endLocalizedStatusMsg(runtimestatus_writer,  localizedmsglist, "calibration_survey_methods_found_4");
				
				return 0;
			}
			
			SurveyCalibrationConfig survey_calibration_config = null;
			String survey_calibration_path = log_path + File.separator + "SurveyCalibration.xml";
			try {
				survey_calibration_config = SurveyCalibrationConfig.unmarshal(new InputStreamReader(new FileInputStream(survey_calibration_path),"UTF-8"));
				Path sc = new Path(survey_calibration_path);
				Path scbak = new Path(survey_calibration_path + ".bak");
				sc.renameTo(scbak);
			} catch (FileNotFoundException fnfe) {
				survey_calibration_config = null;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

			writeSingleRow(debug_writer, "Survey Calibration counted " + total_invocation_count + " invocations in the current survey");
	
			debug_writer.startRow();
			column(debug_writer, "InvCount");
			column(debug_writer, "ExecTime");
			column(debug_writer, "Info");
			column(debug_writer, "Instrumented");      
			column(debug_writer,"Ignored");
			column(debug_writer,"Relationship");
			column(debug_writer,"Invocation");
			column(debug_writer,"CallInvocationCount");
			column(debug_writer,"CallExecutionTime");
			column(debug_writer,"Call");
			debug_writer.endRow();


			ArrayList methodset = new ArrayList(allMethodsWithSignatureHashMap.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = allMethodsWithSignatureHashMap.get(modelkey);       
					
				if (o == null) {
					System.out.println("policy_DepthOfViewSurveyCalibration1 0=null key=" + modelkey);
					debug_writer.startRow();
					column(debug_writer, "");
					column(debug_writer,"");
					column(debug_writer,"");
					column(debug_writer, modelkey);
					debug_writer.endRow();
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (mmodel.getInvocationCount() == 0) {
						continue;
					}

					boolean ignored = false;
					
					
					if (mmodel.getInvocationCount() > (budget * budget_factor))
						ignored = true;
					
					if (ignored && mmodel.isInstrumented()) {
						if (excluded_methods.get(mmodel.key()) == null) {
							excluded_methods.put(mmodel.key(), mmodel);
						} 

						writeSingleRow(debug_writer, "");
						debug_writer.startRow();
						column(debug_writer,Long.toString(mmodel.getInvocationCount()));
						column(debug_writer,Long.toString(mmodel.getExecutionTime()));
      			column(debug_writer, "MMinst");
      			column(debug_writer, mmodel.isInstrumented() + "");
						column(debug_writer,ignored + "");
						column(debug_writer,"method");
						column(debug_writer, modelkey);
						debug_writer.endRow();

	  				ArrayList contribs = new ArrayList(mmodel.getMethodInvocationModels());
	  				Collections.sort(contribs, new SurveyCalibrationDepthOfViewDataSorter());
	  				Iterator iinvocationModel = contribs.iterator();
						while (iinvocationModel.hasNext()) {
							MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();
							if (invocationModel.getInvocationCount() == 0)
								continue;
							debug_writer.startRow();
							column(debug_writer, Long.toString(mmodel.getInvocationCount()));
							column(debug_writer,"");
							column(debug_writer, "MMinst.MIM");
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"calls");
							column(debug_writer,modelkey);
							column(debug_writer,Long.toString(invocationModel.getInvocationCount()));
							column(debug_writer,Long.toString(invocationModel.getExecutionTime()));
      			column(debug_writer,invocationModel.keyWithoutCallee() + "");
							debug_writer.endRow();
						}					

						ArrayList calls = (ArrayList)allMethod_called_from_map.get(modelkey);
						if (calls == null)
							continue;
						Collections.sort(calls, new SurveyCalibrationDepthOfViewDataSorter());
						Iterator icalls = calls.iterator();
						while (icalls.hasNext()) {
							MethodInvocationModel call = (MethodInvocationModel)icalls.next();

							if (call.getInvocationCount() == 0)
								continue;
							
							ignored = false;
							if (call.getInvocationCount() > (budget * budget_factor)) {
								ignored = true;

								if (excluded_calls.get(call.getCallerModel().key() + " - " + modelkey) == null) {
									excluded_calls.put(call.getCallerModel().key() + " - " + modelkey, call.getCallerModel());
								} else {
			debug_writer.startRow();
			column(debug_writer, Long.toString(mmodel.getInvocationCount()));
			column(debug_writer,"");
			column(debug_writer, "excluded_calls != null");
			column(debug_writer,"");
			column(debug_writer,ignored + "");
			column(debug_writer,"calledFrom");
			column(debug_writer,modelkey);
			column(debug_writer,Long.toString(call.getInvocationCount()));
			column(debug_writer,Long.toString(call.getExecutionTime()));
			column(debug_writer,call.getCallerModel().key() + "");
			debug_writer.endRow();
								}
							}
							
							debug_writer.startRow();
							column(debug_writer, Long.toString(mmodel.getInvocationCount()));
							column(debug_writer,"");
							column(debug_writer, "MMinst.call");
							column(debug_writer,"");
							column(debug_writer,ignored + "");
							column(debug_writer,"calledFrom");
							column(debug_writer,modelkey);
							column(debug_writer,Long.toString(call.getInvocationCount()));
							column(debug_writer,Long.toString(call.getExecutionTime()));
							column(debug_writer,call.getCallerModel().key() + "");
							debug_writer.endRow();
						}					
					} else if (ignored && !mmodel.isInstrumented()) {
						writeSingleRow(debug_writer, "");
						debug_writer.startRow();
						column(debug_writer,Long.toString(mmodel.getInvocationCount()));
						column(debug_writer,Long.toString(mmodel.getExecutionTime()));
      			column(debug_writer, "MMnoinst.call");
      			column(debug_writer, mmodel.isInstrumented() + "");
						column(debug_writer,ignored + "");
						column(debug_writer,"method");
						column(debug_writer, modelkey);
						debug_writer.endRow();
						
						{
							ArrayList calls = (ArrayList)allMethod_called_from_map.get(modelkey);
							if (calls == null)
								continue;
							Collections.sort(calls, new SurveyCalibrationDepthOfViewDataSorter());
							Iterator icalls = calls.iterator();
							while (icalls.hasNext()) {
								MethodInvocationModel call = (MethodInvocationModel)icalls.next();
	
								if (call.getInvocationCount() == 0)
									continue;
								
								ignored = false;
								if (call.getInvocationCount() > (budget * budget_factor)) {
									ignored = true;

									if (excluded_calls.get(call.getCallerModel().key() + " - " + modelkey) == null) {
										excluded_calls.put(call.getCallerModel().key() + " - " + modelkey, call.getCallerModel());
									} else {
			debug_writer.startRow();
			column(debug_writer, Long.toString(mmodel.getInvocationCount()));
			column(debug_writer,"");
			column(debug_writer, "excluded_calls != null");
			column(debug_writer,"");
			column(debug_writer,ignored + "");
			column(debug_writer,"calledFrom");
			column(debug_writer,modelkey);
			column(debug_writer,Long.toString(call.getInvocationCount()));
			column(debug_writer,Long.toString(call.getExecutionTime()));
			column(debug_writer,call.getCallerModel().key() + "");
			debug_writer.endRow();
									}
								}
								debug_writer.startRow();
								column(debug_writer, Long.toString(mmodel.getInvocationCount()));
								column(debug_writer,"");
								column(debug_writer, "MMnoinst.call");
								column(debug_writer,"");
								column(debug_writer,ignored + "");
								column(debug_writer,"calledFrom");
								column(debug_writer,modelkey);
								column(debug_writer,Long.toString(call.getInvocationCount()));
								column(debug_writer,Long.toString(call.getExecutionTime()));
								column(debug_writer,call.getCallerModel().key() + "");
								debug_writer.endRow();
							}					
						}
					}
				}
			}

			if (survey_calibration_config != null) {
				writeSingleRow(debug_writer, "");
				writeSingleRow(debug_writer, "");
				writeSingleRow(debug_writer, "SurveyCalibration.xml found with " + survey_calibration_config.getDisableConfig().getSurveyCalibrationMethodCount() + " or more ignored.");

				debug_writer.startRow();
				column(debug_writer, "CalleeInvocationCount");
				column(debug_writer,"CalleeExecutionTime");
				column(debug_writer,"Info");
				column(debug_writer, "RetainedIgnore?");
				column(debug_writer, "Method");
				column(debug_writer,"Caller");
				column(debug_writer, "CallerInvocationCount");
				column(debug_writer, "CallerExecutionTime");
				debug_writer.endRow();
				  
				SurveyCalibrationMethod[] previous_ignore_method_list = survey_calibration_config.getDisableConfig().getSurveyCalibrationMethod();
				for (int ii = 0; ii < previous_ignore_method_list.length; ii++) {
					boolean retained_ignore = false;
					if ( previous_ignore_method_list[ii].getInvocationCount() > (budget * budget_factor)) {
						MethodModel mmodel = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_method_list[ii].getMethodName());
						if (mmodel != null && mmodel.isInstrumented()) {
							analysis_csv_xml_writer.write_param("This previous SurveyCalibration xml entry is not retained because it was found instrumented (a new ignore may be created)", mmodel.key() + "", log_csv_writer);
							total_excluded_ignore_method_count++;
							debug_writer.startRow();
							column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
							column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
							column(debug_writer, "Not Retained Because Found Instrumented (survey reset)");
							column(debug_writer, retained_ignore + "");
							column(debug_writer, previous_ignore_method_list[ii].getMethodName());
							debug_writer.endRow();

						} else {
							retained_ignore = true;
							if (excluded_methods.get(previous_ignore_method_list[ii].getMethodName()) == null) {
								excluded_methods.put(previous_ignore_method_list[ii].getMethodName(), previous_ignore_method_list[ii]);
								total_retained_ignore_method_count++;
							} 
							analysis_csv_xml_writer.write_survey_retained_ignore_method(previous_ignore_method_list[ii].getMethodName(), "", previous_ignore_method_list[ii].getInvocationCount(), previous_ignore_method_list[ii].getExecutionTime(), 0L, 0L);
	
							debug_writer.startRow();
							column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
							column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
							column(debug_writer, "Retaining Method Ignore");
							column(debug_writer, retained_ignore + "");
							column(debug_writer, previous_ignore_method_list[ii].getMethodName());
							debug_writer.endRow();
						}
					} else {
						debug_writer.startRow();
						column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
						column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
						column(debug_writer, "Examining This Method's Calls to Ignore");
						column(debug_writer, retained_ignore + "");
						column(debug_writer, previous_ignore_method_list[ii].getMethodName());
						debug_writer.endRow();

						SurveyCalibrationCall[] previous_ignore_call_list = previous_ignore_method_list[ii].getSurveyCalibrationCall();
						for (int iii = 0; iii < previous_ignore_call_list.length; iii++) {
							if ( previous_ignore_call_list[iii].getInvocationCount() > (budget * budget_factor)) {
								MethodModel m1 = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_method_list[ii].getMethodName());
								MethodModel m2 = (MethodModel)allMethodsWithSignatureHashMap.get(previous_ignore_call_list[iii].getMethodName());
								MethodInvocationModel c2 = null;
								boolean is_survey_enabled = false;
								
								if (m1 != null && m2 != null) {
									c2 = m1.getMethodInvocationModel(m2);
									is_survey_enabled = isCallerSurveyEnabled(m1,c2,null);
								}
								
								debug_writer.startRow();
								column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
								column(debug_writer, "Examining Ignore Candidate");
								column(debug_writer, is_survey_enabled + " == isCallerSurveyed?");
								column(debug_writer, previous_ignore_method_list[ii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
								debug_writer.endRow();

								if (is_survey_enabled) {
									analysis_csv_xml_writer.write_param("This previous SurveyCalibration xml call entry is not retained because it was found instrumented (a new ignore may be created)", previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName(), log_csv_writer);
									total_excluded_ignore_method_count++;
									debug_writer.startRow();
									column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
									column(debug_writer, "Not Retained Because Found Instrumented (survey reset)");
									column(debug_writer, retained_ignore + "");
									column(debug_writer, previous_ignore_method_list[ii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
									debug_writer.endRow();
									
								} else { 
									if (excluded_calls.get(previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName()) == null) {
										ArrayList callpair = new ArrayList(2);
										callpair.add(previous_ignore_method_list[ii]);
										callpair.add(previous_ignore_call_list[iii]);
										excluded_calls.put(previous_ignore_method_list[ii].getMethodName() + " - " +previous_ignore_call_list[iii].getMethodName(), callpair);
									}
									
									analysis_csv_xml_writer.write_survey_retained_ignore_call(previous_ignore_method_list[ii].getMethodName(), previous_ignore_call_list[iii].getMethodName(), previous_ignore_method_list[ii].getInvocationCount(), previous_ignore_method_list[ii].getExecutionTime(), previous_ignore_call_list[iii].getInvocationCount(), previous_ignore_call_list[iii].getExecutionTime());
									
									debug_writer.startRow();
									column(debug_writer, previous_ignore_method_list[ii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_method_list[ii].getExecutionTime() + "");
									column(debug_writer, "Retained");
									column(debug_writer, retained_ignore + "");
									column(debug_writer, previous_ignore_method_list[ii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getMethodName());
									column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
									column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
									debug_writer.endRow();
								}
							} else {
								debug_writer.startRow();
								column(debug_writer, previous_ignore_call_list[iii].getInvocationCount() + "");
								column(debug_writer, previous_ignore_call_list[iii].getExecutionTime() + "");
								column(debug_writer, "No action");
								column(debug_writer, "FALSE");
								column(debug_writer, previous_ignore_method_list[ii].getMethodName());
								column(debug_writer, previous_ignore_call_list[iii].getMethodName());
								debug_writer.endRow();
							}
						}
					}
				}
			} else {
				writeSingleRow(debug_writer, "SurveyCalibration.xml not found, will create one from the current survey .");
			}
		
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "Ignoring these methods");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			
			SurveyCalibrationConfig new_survey_calibration_config = new SurveyCalibrationConfig();
			DisableConfig new_disable_config = new DisableConfig();
			new_survey_calibration_config.setDisableConfig(new_disable_config);
			new_survey_calibration_config.setEndFileName(endFileName);
			new_survey_calibration_config.setBeginFileName(beginFileName);

			methodset = new ArrayList(excluded_methods.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			while (it.hasNext()) {
				modelkey = (String)it.next();
				o = excluded_methods.get(modelkey);  
				if (scmclass.isInstance(o)) {
					SurveyCalibrationMethod scmmodel = (SurveyCalibrationMethod)o; 
					new_disable_config.addSurveyCalibrationMethod(scmmodel);
					debug_writer.startRow();
					column(debug_writer, Long.toString(scmmodel.getInvocationCount()));
					column(debug_writer, Long.toString(scmmodel.getExecutionTime()));
					column(debug_writer,"Retain Previous Ignore");
					column(debug_writer,scmmodel.getMethodName());
					debug_writer.endRow();
					
					SurveyCalibrationCall[] previous_ignore_call_list = scmmodel.getSurveyCalibrationCall();
					for (int iii = 0; iii < previous_ignore_call_list.length; iii++) {
						debug_writer.startRow();
						column(debug_writer,Long.toString(scmmodel.getInvocationCount()));
						column(debug_writer,Long.toString(scmmodel.getExecutionTime()));
						column(debug_writer,"By Side-effect Ignored");
						column(debug_writer,"");
						column(debug_writer,"");
						column(debug_writer,"calls");                      
						column(debug_writer,scmmodel.getMethodName());     
						column(debug_writer,previous_ignore_call_list[iii].getInvocationCount()+"");
						column(debug_writer,previous_ignore_call_list[iii].getExecutionTime()+"");
						column(debug_writer,previous_ignore_call_list[iii].getMethodName());
						debug_writer.endRow();
					}
					
					if (includeSRRootList.get(scmmodel.getMethodName()) != null) {
						analysis_csv_xml_writer.write_param("POLICY INCLUDE method", scmmodel.getMethodName(), log_csv_writer);
					} else {
						ignoreMethod(scmmodel.getMethodName(), scmmodel.getInvocationCount(), scmmodel.getExecutionTime(),  "Excluded by Survey Calibration Policy (retained)");  
					}
				} else if (mmclass.isInstance(o)) {
					MethodModel mmodel = (MethodModel)o; 

					if (includeSRRootList.get(modelkey) != null) {
						analysis_csv_xml_writer.write_param("POLICY INCLUDE method", modelkey, log_csv_writer);
						continue;
					}

					writeSingleRow(debug_writer, "");
					debug_writer.startRow();
					column(debug_writer, Long.toString(mmodel.getInvocationCount()));
					column(debug_writer, Long.toString(mmodel.getExecutionTime()));
					column(debug_writer,"Ignore Surveyed Method ");
					column(debug_writer,modelkey);
					debug_writer.endRow();

		      if (ignoreMethod(mmodel, "Excluded by Survey Calibration Policy")) {
		      	total_ignore_method_count++;
		      	total_ignore_invocation_count += mmodel.getInvocationCount();
		      }

					
		      SurveyCalibrationMethod scmethod = new SurveyCalibrationMethod();
		      new_disable_config.addSurveyCalibrationMethod(scmethod);
					scmethod.setInvocationCount(mmodel.getInvocationCount());
					scmethod.setExecutionTime(mmodel.getExecutionTime());
					scmethod.setMethodName(modelkey);

	  				ArrayList contribs = new ArrayList(mmodel.getMethodInvocationModels());
	  				Collections.sort(contribs, new SurveyCalibrationDepthOfViewDataSorter());
	  				Iterator iinvocationModel = contribs.iterator();
						while (iinvocationModel.hasNext()) {
							MethodInvocationModel invocationModel = (MethodInvocationModel)iinvocationModel.next();

							debug_writer.startRow();
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"By Side-effect Ignored");
							column(debug_writer,"");
							column(debug_writer,"");
							column(debug_writer,"calls");                      
							column(debug_writer,modelkey);     
							column(debug_writer,Long.toString(invocationModel.getInvocationCount()));
							column(debug_writer,Long.toString(invocationModel.getExecutionTime()));
      				column(debug_writer,invocationModel.keyWithoutCallee() + "");
							debug_writer.endRow();

							total_ignore_invocation_count += invocationModel.getInvocationCount();
							
			      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
			      	scmethod.addSurveyCalibrationCall(sccall);
			      	sccall.setInvocationCount(invocationModel.getInvocationCount());
			      	sccall.setExecutionTime(invocationModel.getExecutionTime());
							sccall.setMethodName(invocationModel.keyWithoutCallee()+"");

						}	
				} else { 
					debug_writer.startRow();
					column(debug_writer, "");
					column(debug_writer,"");
					column(debug_writer, "Unknown?");
					column(debug_writer,modelkey);
					debug_writer.endRow();
				}
			}
			
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "Ignoring these calls");
			writeSingleRow(debug_writer, "");
			methodset = new ArrayList(excluded_calls.keySet());
			Collections.sort(methodset, new SurveyCalibrationDepthOfViewDataSorter());
			it = methodset.iterator();
			while (it.hasNext()) {
				String callee = null;
				String caller = null;
				String msg = "Excluded by Survey Calibration Policy";
				int idx = 0;
				long caller_exec_time = 0;
				long caller_count = 0; 
				long callee_exec_time = 0;
				long callee_count = 0; 
				String key = (String)it.next();
				o = excluded_calls.get(key);  
				if (arraylistclass.isInstance(o)) {
					ArrayList callpair = (ArrayList)o;
					SurveyCalibrationMethod retainedmethod = (SurveyCalibrationMethod)callpair.get(0);
					SurveyCalibrationCall retainedcall = (SurveyCalibrationCall)callpair.get(1);
					caller = retainedcall.getMethodName();
					callee = retainedmethod.getMethodName();
					caller_exec_time = retainedcall.getExecutionTime();
					caller_count = retainedcall.getInvocationCount();
					callee_exec_time = retainedmethod.getExecutionTime();
					callee_count = retainedmethod.getInvocationCount();
					msg = msg + " (retained)";
				} else { 
					MethodModel calleemodel = (MethodModel)o; 
					callee = (String)calleemodel.key(); 
					idx = key.indexOf(" - ") + " - ".length();
					caller = key.substring(idx, key.length()); 
					MethodInvocationModel callermodel = calleemodel.getMethodInvocationModel((MethodModel)allMethodsWithSignatureHashMap.get(caller));
					caller_exec_time = callermodel.getExecutionTime();
					caller_count = callermodel.getInvocationCount();
					callee_exec_time = calleemodel.getExecutionTime();
					callee_count = calleemodel.getInvocationCount();
				}

				debug_writer.startRow();
				column(debug_writer, callee_count + "");
				column(debug_writer,"");
				column(debug_writer,"Examining");
				column(debug_writer,"");
				column(debug_writer,"");
				column(debug_writer,"call");
				column(debug_writer,callee);
				column(debug_writer,caller_count + "");
				column(debug_writer,caller_exec_time + "");
				column(debug_writer,caller);
				debug_writer.endRow();
				
				if (includeSRRootList.get(caller) != null) {
					analysis_csv_xml_writer.write_param("POLICY INCLUDE method", caller, log_csv_writer);
					debug_writer.startRow();
					column(debug_writer,"POLICY INCLUDE method");
					column(debug_writer,caller + "");
					debug_writer.endRow();
					continue;
				}

        if (ignoreCallsFromMethodToMethod(callee,
	                                            caller,
	                                            caller_count, 
	                                            msg)) {
					total_ignore_method_count++;
					total_ignore_invocation_count += caller_count;
				} else {
		      debug_writer.startRow();
		      column(debug_writer, callee_count + "");
		      column(debug_writer,"");
		      column(debug_writer,"ignoreCallsFromMethodToMethod == false");
		      column(debug_writer,"");
		      column(debug_writer,"");
		      column(debug_writer,"call");
		      column(debug_writer,callee);
		      column(debug_writer,caller_count + "");
		      column(debug_writer,caller_exec_time + "");
		      column(debug_writer,caller + "");
		      debug_writer.endRow();
				}

				{
					//Record the call under its method in the new calibration, adding the method when it is missing
					SurveyCalibrationMethod[] previous_ignore_method_list = new_survey_calibration_config.getDisableConfig().getSurveyCalibrationMethod();
					boolean found_method = false;
					boolean found_call = false;
					
					for (int ii = 0; ii < previous_ignore_method_list.length && !found_method && !found_call; ii++)
						if (callee.equals(previous_ignore_method_list[ii].getMethodName())) {   
							found_method = true;
							SurveyCalibrationCall[] previous_ignore_call_list = previous_ignore_method_list[ii].getSurveyCalibrationCall();
							for (int iii = 0; iii < previous_ignore_call_list.length && !found_call; iii++)
								if (caller.equals(previous_ignore_call_list[iii].getMethodName())) {
									found_call = true;
									debug_writer.startRow();
									column(debug_writer,callee_count+"");
									column(debug_writer,callee_exec_time+"");
									column(debug_writer,"Calibration Already Ignored or Retained this Caller");
									column(debug_writer,"");
									column(debug_writer,"");
									column(debug_writer,"call");
									column(debug_writer,callee);
									column(debug_writer,caller_count + "");
									column(debug_writer,caller_exec_time + "");
									column(debug_writer,caller);
									debug_writer.endRow();
								}
							if (!found_call) {
				      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
				      	previous_ignore_method_list[ii].addSurveyCalibrationCall(sccall);
				      	sccall.setInvocationCount(caller_count);
				      	sccall.setExecutionTime(caller_exec_time);
								sccall.setMethodName(caller);
	
								debug_writer.startRow();
								column(debug_writer,callee_count+"");
								column(debug_writer,callee_exec_time+"");
								column(debug_writer,"Calibration Adding New Caller Ignore");
								column(debug_writer,"");
							  column(debug_writer,"");
								column(debug_writer,"call");
								column(debug_writer,callee);
								column(debug_writer,caller_count + "");
								column(debug_writer,caller_exec_time + "");
								column(debug_writer,caller);
								debug_writer.endRow();
							}
						}	

					if (!found_method) {
						SurveyCalibrationMethod scmethod = new SurveyCalibrationMethod();
						new_survey_calibration_config.getDisableConfig().addSurveyCalibrationMethod(scmethod);
						scmethod.setInvocationCount(callee_count);
						scmethod.setExecutionTime(callee_exec_time);
						scmethod.setMethodName(callee);    
					
						{
			      	SurveyCalibrationCall sccall = new SurveyCalibrationCall();
			      	scmethod.addSurveyCalibrationCall(sccall);
			      	sccall.setInvocationCount(caller_count);
			      	sccall.setExecutionTime(caller_exec_time);
							sccall.setMethodName(caller);

							debug_writer.startRow();
							column(debug_writer,callee_count+"");
							column(debug_writer,callee_exec_time+"");
							column(debug_writer,"Calibration Adding New Caller Ignore");
							column(debug_writer,"");
						  column(debug_writer,"");
							column(debug_writer,"call");
							column(debug_writer,callee);
							column(debug_writer,caller_count + "");
							column(debug_writer,caller_exec_time + "");
							column(debug_writer,caller);
							debug_writer.endRow();
						}
					}
				}
			}

			new_survey_calibration_config.marshal(new OutputStreamWriter(new FileOutputStream(survey_calibration_path),"UTF-8"));

			debug_writer.startRow();
			column(debug_writer, "sum");
			column(debug_writer,"=");
			column(debug_writer,"" + total_ignore_invocation_count);
			debug_writer.endRow();

			writeSingleRow(debug_writer, "");
			writeSingleRow(debug_writer, "");

			debug_writer.startRow();
			column(debug_writer, "Total Budget");
			column(debug_writer,"" + budget);
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Total Budget", ""+budget, log_csv_writer);

			debug_writer.startRow();
			column(debug_writer, "Depth Factor");
			column(debug_writer,"" + budget_factor);
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Depth Factor", ""+budget_factor, log_csv_writer);
			
			debug_writer.startRow();
			column(debug_writer, "Exclude Cutoff ");
			column(debug_writer,"" + (budget * budget_factor));
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Exclude Cutoff", ""+(budget * budget_factor), log_csv_writer);

			debug_writer.startRow();
			column(debug_writer, "Instrumented Methods total invocation count");
			column(debug_writer,total_invocation_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Instrumented Methods total invocation count", ""+total_invocation_count, log_csv_writer);				

			debug_writer.startRow();
			column(debug_writer, "Number of New Methods Ignored");
			column(debug_writer,total_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Number of New Methods Ignored", ""+total_ignore_method_count, log_csv_writer);	
			
			debug_writer.startRow();
			column(debug_writer, "Ignored Instrumented Methods total invocation count");
			column(debug_writer,total_ignore_invocation_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Ignored Instrumented Methods total invocation count", ""+total_ignore_invocation_count, log_csv_writer);	

			debug_writer.startRow();
			column(debug_writer, "Previously Ignored Instrumented Methods Retained");
			column(debug_writer,total_retained_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Previously Ignored Instrumented Methods Retained", ""+total_retained_ignore_method_count, log_csv_writer);	

			debug_writer.startRow();
			column(debug_writer, "Previously Ignored Instrumented Methods now Excluded");
			column(debug_writer,total_excluded_ignore_method_count+"");
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Previously Ignored Instrumented Methods now Excluded", ""+total_excluded_ignore_method_count, log_csv_writer);	
			
			double exclude_pct = 0;
			exclude_pct = ((double)total_ignore_invocation_count / (double)total_invocation_count) * 100;
			if (exclude_pct  > 99.9)
				exclude_pct = 99.9;
			debug_writer.startRow();
			column(debug_writer,"Total excluded Pct");
			column(debug_writer,"" + new DecimalFormat("###0.0").format(exclude_pct));
			debug_writer.endRow();
			analysis_csv_xml_writer.write_param("Total excluded Pct", ""+new DecimalFormat("###0.0").format(exclude_pct), log_csv_writer);
				

			if (total_ignore_method_count > 0) {
				statusmsg.append("This calibration will exclude " + total_ignore_invocation_count + " invocations (made by " + total_ignore_method_count + " additional methods or calls) from the data collection after the next restart.  A " + new DecimalFormat("###0.0").format(exclude_pct) + "% reduction in overhead should be realized after restarting this monitored JVM .");
				finallocalizedmsg.add("calibration_survey_exclude_1");
				finallocalizedmsg.add(total_ignore_invocation_count+"");
				finallocalizedmsg.add("calibration_survey_exclude_2");
				finallocalizedmsg.add(total_ignore_method_count+"");
	 			finallocalizedmsg.add("calibration_survey_exclude_3");
	 			finallocalizedmsg.add(new DecimalFormat("###0.0").format(exclude_pct)+"");
	 			finallocalizedmsg.add("calibration_survey_exclude_4");
			} else if (total_excluded_ignore_method_count > 0) {
				statusmsg.append("This calibration will include " + total_excluded_ignore_method_count + " methods in the data collection after the next restart.  More details about the application may be displayed after restarting this monitored JVM.");
				finallocalizedmsg.add("calibration_survey_include_1");
				finallocalizedmsg.add(total_excluded_ignore_method_count+"");
				finallocalizedmsg.add("calibration_survey_include_2");
			}
	 			
		} catch (Exception e) {
				if (debug_writer != null) {
					debug_writer.startRow();
					column(debug_writer,e.toString());
					debug_writer.endRow();
				}
				
				if (statusmsg != null) {    
					statusmsg.append(XMLEncoder.encode(e.toString()));			
					finallocalizedmsg.add(XMLEncoder.encode(e.toString()));			
				}
				e.printStackTrace();
				throw e;
		} finally {   
      if (debug_writer != null) {
      	debug_writer.endContent();
      	Utilities.close(debug_writer);
      }
		}

		if (total_ignore_method_count > 0)
			return total_ignore_method_count;
		if (total_excluded_ignore_method_count > 0)
			return -1 * total_excluded_ignore_method_count;
		return 0;
	}
				
}
