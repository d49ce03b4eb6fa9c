package edu.berkeley.icsi.haystack.utils;

import java.math.RoundingMode;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class StringUtils {

    /**
     * Formats the date for display
     *
     * @param time the UNIX time to be formatted (i.e., in ms from epoch)
     */
    public static String formatDate(long time){
        Date date = new Date(time);
        // SimpleDateFormat is not thread-safe, so a new one is made per call. The time is shown in
        // the device's default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        TimeZone pstTime = TimeZone.getDefault();
        formatter.setTimeZone(pstTime);
        return formatter.format(date);
    }

	/**
	 * Formats a float with one decimal, rounding down
	 * @param numValue number to format
	 * @return result
	 */
	public static String formatDecimal(float numValue) {
		NumberFormat formatter = new DecimalFormat("#0.0");
		// FLOOR truncates instead of rounding, so 2.99 becomes "2.9".
		formatter.setRoundingMode(RoundingMode.FLOOR);
		return formatter.format(numValue);
	}

	/**
	 * Formats an integer
	 * @param i the input
	 * @return The formatted string
	 */
    public static String formatInteger(int i) {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        // Locale.US fixes the digits and pattern regardless of device locale. With the space
        // separator, 1234567 becomes "1 234 567".
        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(i);
    }

    /**
     * Formats a long
     * @param i the input
     * @return The formatted string
     */
    public static String formatLong(long i) {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        // Commas are used here, unlike formatInteger: 1234567 becomes "1,234,567".
        symbols.setGroupingSeparator(',');
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(i);
    }

    /**
     * Formats the volume to display it
     */
    static public String formatVolume(long i){
        long sizeResult;
        // Binary units with strict greater-than and integer division: 1024 gives "1024B", 1536
        // gives "1KB", 1610612736 gives "1GB".
        if (i >1073741824) {//1GB
            sizeResult = i /1073741824;
            return sizeResult + "GB";
        }
        if (i >1048576) {//1MB	  		 
            sizeResult = i /1048576;
            return sizeResult + "MB";
        }
        if (i >1024) {//1KB
            sizeResult = i /1024;
            return sizeResult + "KB" ;
        }
        return i +"B";
    }

    /**
     * Generates the last execution message.
     *
     * @param time in ms
     */
    static public String getTimeLapse(long time){
        // divide by constants to get difference in days/hours/min
        long diff = System.currentTimeMillis() - time;

        String timeLapse = "";
        // Only the largest unit is shown, truncated: 90000000 ms gives "1 day ago". Under two
        // minutes, or a time in the future, returns "".
        if(diff > 86400000L){
            long days = diff/86400000L;
            if(days > 1){
                timeLapse = "Last execution: "+days+" days ago";
            }else{
                timeLapse = "Last execution: "+days+" day ago";
            }
        }else if (diff > 3600000L){
            long hours = diff/3600000L;
            if(hours > 1){
                timeLapse = "Last execution: "+hours+" hours ago";
            }else{
                timeLapse = "Last execution: "+hours+" hour ago";
            }
        }else if (diff > 120000L){
            long mins = diff/60000L;
            if(mins > 1){
                timeLapse = "Last execution: "+mins+" minutes ago";
            }else{
                timeLapse = "Last execution: "+mins+" minute ago";
            }
        }
        return timeLapse;
    }

    /**
     * Checks whether the string represents a number
     */
    static public boolean isNumeric(String str){
        // Optional minus, digits, then an optional fraction. "+1", ".5", "1." and "1e3" are
        // rejected.
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     *
     * Trims the domain's name to its last 20 characters
     */
    static public String trimDomainName(String domainName){
        // Keeps the tail, so results run up to 23 characters with the "..." prefix.
        if(domainName.length() > 20)
            return "..."+domainName.substring(domainName.length() - 20, domainName.length());
        else return domainName;
    }

    static public String trimDomainName(String domainName, int maxLen){
        if(domainName.length() > maxLen)
            return "..."+domainName.substring(domainName.length() - maxLen, domainName.length());
        else return domainName;
    }

    /**
     * Checks to see if the text representation of a PII is too short
     */
    static public boolean validatePIILeakValue(String pii){
        if(pii == null) return false;
        if(pii == "") return false;
        // Values under 6 characters after trimming whitespace are rejected.
        if(pii.trim().length()<6) return false;
        return true;
    }
}
