/*
 * Formats a Unix timestamp in seconds as dd-MM-yyyy in the device time zone, returning "xx" if
 * formatting throws.
 */
package com.brinerex.evvelor.services;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtils {

	public static String getDate(long timeStamp){

	    try{
	        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	        Date netDate = new Date(timeStamp*1000);
	        return sdf.format(netDate);
	    }
	    catch(Exception ex){
	        return "xx";
	    }
	}	
}
