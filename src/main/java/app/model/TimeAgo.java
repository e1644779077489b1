/*
 * Turns a GMT timestamp string into a short elapsed-time phrase using the largest whole unit:
 * days, then hours, then minutes, else a fixed seconds text, with unit suffixes taken from the
 * app's string resources. The reference time is captured once in the constructor, so every call on
 * one instance measures against that moment.
 */
package app.model;

import android.content.Context;

import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeAgo {
	private String result = "";
	private DateFormat dateFormat = null;
	private Calendar calendar = null;
	private Date parsedDate = null;
	private Date now = null;
	private Context context= null;
	private long elapsedSeconds=0;
	private long elapsedDays=0;
	private long elapsedHours=0;
	private long elapsedMinutes=0;

	
	public TimeAgo(Context c){
		context=c;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		now = calendar.getTime();
	}
	
	
	public String formatTimeAgo(String dateStr){
		result ="";
		try {
			parsedDate = dateFormat.parse(dateStr);
			// Example: a timestamp 7200 seconds old gives 0 days and 2 hours, so "2" plus the hour
			// suffix; a future date gives a negative count and falls through to the seconds text,
			// and a parse failure is logged and returns "".
			elapsedSeconds = (now.getTime() - parsedDate.getTime())/1000;
			elapsedDays = (elapsedSeconds/86400);
			if(elapsedDays > 0){
				result = elapsedDays+ context.getString(R.string.TIME_DAY_FORMAT);
			}	
			else {
				elapsedHours = (elapsedSeconds/3600);
				if(elapsedHours > 0){
					result = elapsedHours+ context.getString(R.string.TIME_HOUR_FORMAT);
				}
				else{
					elapsedMinutes =(elapsedSeconds/ 60);
					if(elapsedMinutes > 0){
						result = elapsedMinutes+ context.getString(R.string.TIME_MINUTE_FORMAT);
					}
					else{
						result = context.getString(R.string.TIME_SECONDS_FORMAT);
					}
				}
			}
			
	
		} 
		catch (ParseException e) {
			
			MainActivity.logError(e);
		}		 
	    return result;
	}

}
