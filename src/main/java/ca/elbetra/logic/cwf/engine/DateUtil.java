/*
 * Static helpers that build java.util.Date values: today at midnight in the default time zone, or
 * a date parsed from a dd/MM/yyyy string.
 */
package ca.elbetra.logic.cwf.engine;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	
	public static Date getCurrentDate(){
		Calendar today = Calendar.getInstance();		        
		// Date(int, int, int) takes years since 1900, month and day of month
		return new Date(today.get(Calendar.YEAR) - 1900,today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
	}
	
	public static Date getDateFromString(String dateStr){
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// The current moment is the fallback, returned when parse throws.
		Date theDay = Calendar.getInstance().getTime();
		try{			
			theDay = df.parse(dateStr);
			System.out.println("Today = " + df.format(theDay));
		}catch(ParseException ex){
			ex.printStackTrace();
		}
		return theDay;
	}

}
