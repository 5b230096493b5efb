package com.sydalia.pulse.pulsefocal.action;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.logger.wrapper.LogServices;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Used to help create all kinds of tables.
 */
public class TableConsts {
	//---------------------------------- members ----------------------------
	//default email stylesheet
	public static String DEFAULT_EMAIL_STYLESHEET =
		"<STYLE type='text/css'>"
		+ "table { font-family: Arial, sans-serif; font-size: 9pt;"
		+ "border-collapse: collapse; border: 1px solid rgb(194,211,227); }"
		+ "td\t\t\t{ border: 1px solid #C2D3E3; }"
		+ "tr.header td { background-color: #E7F2F9; color: rgb(50,36,103) ; font-style: normal;"
		+ "border: 1px solid #C2D3E3;  }"
		+ "tr.row1 td\t{ background-color: white ; color: #3C3C3D ; }"
		+ "tr.row2 td\t{ background-color: #F3F3F3; color: #3C3C3D ; }"
		+ "</STYLE>\n";
		
	//style sheet string read from html_email_action.css
	public static String s_emailStylesheet;
	
	//A log file
	private static LogServices rLogger = FocalController.rLogger;
	
	//static block, content is initialized only once when class is loaded for 1st time
	static {
		// Kept outside the try so that the finally block can close the reader whichever way
		// reading ends.
		BufferedReader in = null;
		try {
			//get the file
			String separator = System.getProperty("file.separator");
		    // The path is relative to the working directory, like actions.xml.
		    String actionsFile = 
	        	  "."
	                 +separator+"products" 
	                 +separator+"pulse"
	                 +separator+"pulsefocal"
	                 +separator+"etc"
	                 +separator+"html_email_action.css";
		    // Open the file 
			in = new BufferedReader(new FileReader(actionsFile));
			
			//get all the file
			String line = in.readLine();
			// readLine strips the line endings, so the file's lines are joined with no separator.
			// Two lines such as "a {}" and "b {}" become "a {}b {}".
			s_emailStylesheet = "";
			while( line != null) {
				// Repeated concatenation in a loop is quadratic in the line count, which is
				// acceptable only for a small stylesheet.
				s_emailStylesheet += line; 
				line = in.readLine();
			}
			
		} catch (IOException e) {
			//fall back to the default stylesheet
			s_emailStylesheet = DEFAULT_EMAIL_STYLESHEET;
			// Only I/O errors reach here. The log call runs in a static initializer, so an
			// exception it throws would leave the class unusable.
			rLogger.log(4, "3570218", new Object[]{e.getMessage()}, e);
		} finally {
			if( in != null ) {
				try {
					// A close failure is ignored because the content has already been read.
					in.close();					
				} catch (IOException e) {
				}
			}
		}
	}//class to read stylesheet
	
	//---------------------------------- members ----------------------------
	//table tags
	public String tblPrefix;
	//header tags
	public String tblHeaderPrefix;
	public String tblHeaderDelim;
	public String tblHeaderPostfix;
	//underline tags
	public String tblUnderline;
	public String tblUnderlineDelim;
	public String tblUnderlinePostfix;
	//row tags
	public String tblRowPrefix;
	public String tblRowPrefix2;
	public String tblRowPrefixDisabled;
	public String tblRowPrefixDisabled2;
	public String tblRowDelim;
	public String tblRowPostfix;
	//table tags
	public String tblPostfix;
	
	// what to do netx stuff
	public String whatToDoNext;
	public String launchPrefix;
	public String launchPostFix;
	public String lineLaunchPrefix;
	public String lineLaunchPostfix;
	public String lineBreak;
	
	//whether to use html or plain text for the table
	boolean m_useHtml = false;
	///---------------------------------- members ----------------------------------
	
	/**
	 * Constructor taking as argument whether to create html or text tables.
	 * @param useHtml when true html tables will be created. Otherwise text tables
	 */
	public TableConsts(boolean useHtml) {
		// The useHtml flag is fixed at construction; each instance produces exactly one format.
		m_useHtml = useHtml;
		//initilalize all prefixes to be "" to avoid nulls
		this.tblPostfix=
			this.tblRowPostfix=
				this.tblRowDelim=
					this.tblRowPrefixDisabled2=
						this.tblRowPrefixDisabled=
							this.tblRowPrefix2=
								this.tblRowPrefix=
									this.tblUnderlinePostfix=
										this.tblUnderlineDelim=
											this.tblUnderline=
												this.tblHeaderPostfix=
													this.tblHeaderDelim=
														this.tblHeaderPrefix=
															this.tblPrefix="";

		// The chain above defaults only the table fields to "". The what-to-do-next fields are set
		// in both branches here, while launchPrefix and launchPostFix are set in neither and stay
		// null.
		if( m_useHtml ) {
			this.tblPrefix="<br /><table cellpadding='4' cellspacing='0'>";

			this.tblHeaderPrefix="<tr class='header'><td>";
			this.tblHeaderDelim="</td><td>";
			this.tblHeaderPostfix="</td></tr>";
			
		    // Rows in the row1 and row2 classes pick up the alternating backgrounds defined in the
		    // stylesheets.
		    this.tblRowPrefix = "<tr class='row1'><td>";
			this.tblRowPrefix2 = "<tr class='row2'><td>";			
			this.tblRowPrefixDisabled = "<tr class='row1 disabled'><td>";
			this.tblRowPrefixDisabled2 = "<tr class='row2 disabled'><td>";
			this.tblRowDelim		= "</td><td>";
			this.tblRowPostfix  	= "</td></tr>";

			this.tblPostfix  	= "</table>";	
			
			this.whatToDoNext = "<b>What to do next:</b>";
			this.lineLaunchPrefix = "<li>";
			this.lineLaunchPostfix = "</li>";
			this.lineBreak = "<br /><br />";

		} else /*PLAIN TEXT TABLE*/
		{
			this.tblPrefix="";
			
			this.tblHeaderPrefix="";
			this.tblHeaderDelim=" ";
			this.tblHeaderPostfix="\n";
			
			this.tblUnderlineDelim=" ";
			// Underline fields are set only for plain text; in HTML they keep the "" default so
			// they can be appended without effect.
			this.tblUnderline="---------------------------------------------------------------------------------------";
			this.tblUnderlinePostfix="\n";
			
			// Plain text has no row alternation. The disabled row prefixes keep their "" default.
			this.tblRowPrefix2=this.tblRowPrefix="";
			this.tblRowDelim= " ";
		    this.tblRowPostfix  = "\n";
		    
		    this.tblPostfix="\n";

			this.whatToDoNext = "";
			this.lineLaunchPrefix = "";
			this.lineLaunchPostfix = "";
			this.lineBreak = "";
		    
		}//if-true-else
	}//Constructor 

}//TableConsts
