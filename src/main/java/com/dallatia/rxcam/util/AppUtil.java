package com.dallatia.rxcam.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallatia.rxcam.db.ApplicationAttr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtil {
	
	/** ddns server ID, device ip address and port */
	private static Hashtable<String, List<String>> ddnsid_Dev = new Hashtable<String, List<String>>();
	
	/**
	 * @see return the reference of static variable :ddnsid_Dev
	 */
	public static Map<String, List<String>> getDDNSHashtable() {
		// Returns the shared table itself, not a copy, so entries put by callers stay until
		// DDNSDevClean empties it.
		if (null == ddnsid_Dev) {
			ddnsid_Dev = new Hashtable<String, List<String>>();
		}
		return ddnsid_Dev;
	}
	
	/**
	 * @see clear ddns id and device dictionary
	 */
	public static void DDNSDevClean() {
		// Empties the shared table, so the next getQueryResult for any ID asks the server again.
		ddnsid_Dev.clear();
	}
	
	/**
	 * @see get current locale language
	 */
	public static final String getLocaleLanguage() {
		
		Locale locale = Locale.getDefault();
		// Language and country joined by a dash, e.g. "en-US"; a locale with no country gives
		// "en-".
		return String.format("%s-%s", locale.getLanguage(), locale.getCountry());
	}

	/**
	 * @see return strName is an valid input number
	 * @param strName
	 *        :the string to be checked
	 * @return boolean
	 *        :if strName consists only of digits return true,else return false
	 */
	public static boolean checkStrIsNum(String strName){
		
		if (strName == null) {
			return false;
		}
		// The whole string must match and "+" needs at least one character, so an empty string
		// returns false.
		return strName.matches("[0-9]+");
    }
	
	/**
	 * @see return strName is an valid input char and number
	 * @param strName
	 *        :the string to be checked
	 * @return boolean
	 *        :if strName consists only of numbers and chars return true,else return false
	 */
	public static boolean checkStrIsNumChar(String strName){
		
		if (strName == null) {
			return false;
		}
		// Whole-string match of ASCII letters and digits only; an empty string returns false.
		return strName.matches("[0-9a-zA-Z]+");
    }
	
	/**
	 * @see return strName is an valid input char,number and symbol
	 * @param strName
	 *        :the string to be checked
	 * @return boolean
	 *        :if strName consists only of numbers, chars and symbols return true,else return false
	 */
	public static boolean checkStrIsNumCharSymbol(String strName){
		
		if (strName == null) {
			return false;
		}
	      // Whole-string match; an empty string returns false.
	      return strName.matches("[0-9a-zA-Z/'\\[\\]\\%&_\\(\\),-?!.\\\\:@^~*#+=!$;\"`]+");
	}

	/**
	 *  get file name of video/image capture
	 */
	public static String getMediaFileName(String type, String channel){
		
		// Name is local time as year_MM_dd_HH_mm_ss, every field after the year zero-padded to two
		// digits, followed by the trimmed channel with no separator. Any type other than "VIDEO"
		// or "IMAGE" returns "".
		Calendar calendar = Calendar.getInstance();
		String year = String.valueOf(calendar.get(Calendar.YEAR)) , month , day ,
		hour	, min ,  sec;
		// Calendar.MONTH is zero-based, so January reads 0 and needs the +1.
		int fieldValue = calendar.get(Calendar.MONTH)+ 1;
		month = fieldValue < 10 ? "0"+fieldValue:String.valueOf(fieldValue);
		fieldValue = calendar.get(Calendar.DAY_OF_MONTH);
		day = fieldValue < 10 ? "0"+fieldValue:String.valueOf(fieldValue);
		fieldValue = calendar.get(Calendar.HOUR_OF_DAY);
		hour = fieldValue < 10 ? "0"+fieldValue:String.valueOf(fieldValue);
		fieldValue = calendar.get(Calendar.MINUTE);
		min = fieldValue < 10 ? "0"+fieldValue:String.valueOf(fieldValue);
		fieldValue = calendar.get(Calendar.SECOND);
		sec = fieldValue < 10 ? "0"+fieldValue:String.valueOf(fieldValue);
		
		year= year+"_";
		month= month+"_";
		day= day+"_";
		hour= hour+"_";
		min= min+"_";
		
		String currentStr = year+month+day+hour+min+sec;
		
		String strFileName = "";
		if (type.equals("VIDEO")) {
			strFileName = currentStr + channel.trim() + ".264";
		}
		else if (type.equals("IMAGE")) {
			strFileName = currentStr + channel.trim() + ".png";
		}
		return strFileName;
	}
	
	/**
	 * @see check Ip address valid
	 */
	public static final boolean IPisCorrect(String ip) {
		
	   // Each octet must be 0-255 and all four are required. "09" passes through the
	   // one-or-two-digit branch, "009" and "256" fail.
	   Pattern p = Pattern.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$");
	   Matcher  matcher  =   p.matcher(ip);  
		return matcher.matches();
		
	}
		
	/**
	 * @see check current network status
	 */
	public static final boolean checkNetWorkStatus(Context mContext) {
		
		boolean result;
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline.
		NetworkInfo netinfo = cm.getActiveNetworkInfo();
		if (netinfo != null) {
			result = netinfo.isAvailable();
		} else {
			result = false;
		}
		return result;
	}
	
	private void SelectSort(int [] sortNum) {

	}
	public static void BubbleSort(int [] array) {
	       // Ascending, in place. Each outer pass carries the smallest remaining value down to
	       // index i, so after pass i the first i+1 slots are final.
	       for(int i=0;i<array.length;i++){  
	           for(int j=array.length-1;j>i;j--){      
	               if(array[j-1]>array[j]){  
	                   int temp = array[j-1];  
	                   array[j-1] = array[j];  
	                   array[j] = temp;  
	               }  
	           }  
	       }
	}

	public static void initDBPath(Context mContext) {
		
		Properties p = new Properties();
		try {
			// If the asset cannot be read the error is only printed and "dbpath" reads as null,
			// which is what reaches setEyehomedbdir.
			InputStream in = mContext.getAssets().open("program.properties");
			p.load(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ApplicationAttr.setEyehomedbdir(p.getProperty("dbpath"));
		p.clear();
	}
	/**
	 * @see Escaping single quotes when inserting data into a table.
	 */
	public static String sqliteEscape(String keyWord){

		// Doubles each single quote for an SQLite string literal, e.g. it's becomes it''s.
		keyWord = keyWord.replace("'", "''");

		return keyWord;

	}
}
