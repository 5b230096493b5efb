package com.sydalia.shared.util.time;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeTranslationTool {

	public static final int SIMPLE = 1;
	public static final int NO_SECONDS = 16;
	public static final int NO_MILLIS = 19;

	/**
	 * Shared static and rebuilt on each call, so concurrent calls may interfere.
	 */
	private static SimpleDateFormat simple_date_format;

	/**
	 * Takes in a string presentation of a certain format and converts it to a long presentation.
	 * @see TimeTranslationTool.convert_Time_String_To_Long(String string_format, int format)
	 * @param string_format date in string representation
	 * @return in long representation if valid, -1 otherwise.
	 */
	public static long convert_Time_String_To_Long(String string_format) {

		return convert_Time_String_To_Long(string_format, TimeTranslationTool.SIMPLE);
	}

	/**
	 * Takes in a string presentation of a certain format and converts it to a long presentation.
	 * @param string_format date in string representation
	 * @param format the format of the date. 
	 * allows: simple (SIMPLE) => "yyyy-MM-dd HH:mm:ss.SSS", 
	 * 
	 * @return returns in long representation if valid, -1 otherwise.
	 */
	public static long convert_Time_String_To_Long(String string_format, int format) {
		long long_date_format = 0;
		// Choosing the correct format.
		switch (format) {
			case SIMPLE :
				// Uses the default time zone.
				simple_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				break;
			// With an unknown format the parser stays unset on a first call, causing a
			// NullPointerException, or reuses the last one.
			default :
				System.out.println("Error : Unknown date format.");
		} // end format switch.

		try {
			// Pads short input by length, e.g. "2020-01-02 03:04" (16 chars) becomes "2020-01-02
			// 03:04:00.000".
			switch (string_format.length()) {
				case NO_SECONDS :
					string_format += ":00.000";
					break;
				// Falls through to default, which only breaks.
				case NO_MILLIS :
					string_format += ".000";
				default :
					break;
			}
			long_date_format = simple_date_format.parse(string_format).getTime();
		} // End try to convert the given string to long.
		catch (ParseException pe) {
			System.out.println(
				"You have entered an invalid date format." + 
				" \n - Check that the format you have entered matches :" + 
				"\n   * yyyy-MM-dd HH:mm:ss.SSS, or" + 
				"\n   * yyyy-MM-dd HH:mm:ss, or" + 
				"\n   * yyyy-MM-dd HH:mm \n");
			// -1 is also a valid time, one millisecond before the epoch, so callers cannot tell it
			// apart.
			return -1;
		}
		return long_date_format;
	}

	/**
	 * Takes in a representation of a date in milliseconds and converts 
	 * it to a readable date string.
	 * @param long_format the given milliseconds representation in string form.
	 * @return the corresponding string representation. Exception string on exceptions.
	 */
	public static String convert_Time_Long_To_String(String long_format) {
		long parsed_long = 0;
		try {
			parsed_long = Long.parseLong(long_format);
		} catch (NumberFormatException nfe) {
			System.out.println("You have entered an invalid milliseconds representation,\n"
				+ "failed to parse the given number.");
			// Callers detect failure by comparing against this exact string.
			return "Exception";
		}

		// Timestamp.toString prints in the default time zone.
		Timestamp time = new Timestamp(parsed_long);
		return time.toString();
	}

	/**
	 * This method executes the converter when used by the command line. 
	 * see ./products/i3fp/bin/psin_time_converter.[sh|bat] 
	 * @param args take note to see the desciption itself for options
	 */
	public static void main(String[] args) {
		// Time converter command line App.
		if ((args.length == 0) || args[0].equals("-h")) {
			System.out.println(
				"\n" + "./products/i3fp/bin/psin_time_converter.[sh|bat] \n"
					+ "  -h : usage explanation. \n"
					+ "  -l < milliseconds > : Converts the milliseconds to a readable date format. \n"
					+ "  -d < date > : converts a date in the format yyyy-MM-dd HH:mm:ss.SSS \n"
					+ "                to milliseconds. \n");
			return;
		}

		if ((args.length != 2) && (args.length != 3)) {
			System.out.println("Invalid number of parameters.");
		} else {
			String type = args[0];
			String param = args[1];

			if (type.equals("-l")) {
				String time = convert_Time_Long_To_String(param);
				if (!time.equals("Exception"))
					System.out.println(time);
			} else if (type.equals("-d")) {
				// A date and time passed as two arguments are joined with a space again.
				if (args.length == 3)
					param += " " + args[2];
				long time = convert_Time_String_To_Long(param);
				if (time != -1)
					System.out.println(time);
			} else {
				System.out.println("Unrecognized command type.");
			}
		}
	} // end main.
}
//end TimeTranslationTool class.
