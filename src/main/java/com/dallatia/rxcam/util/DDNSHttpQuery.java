/*
 * Looks up a device ID on a DDNS server over HTTP GET and caches the device's remote IP and media
 * port in the shared table that AppUtil holds. getQueryResult checks that table first and calls
 * connect only when the ID is missing. connect builds and runs the request, then passes the body
 * of a 200 response to xmlParse, which copies the recognised tags into a string map. On success
 * the ID is stored with its address and port; on failure the caller gets null instead of the
 * table.
 */
package com.dallatia.rxcam.util;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * @see query ddns server
 *
 */
public class DDNSHttpQuery {
	
	/**
	 * Base address for lookups; connect builds each request URL as SERVER + queryStr + ddnsid.
	 */
	private final String SERVER = "http://ddns.example";
	private static final String queryStr = "/queryinfo.php?DevID=";
	/**
	 * Every connect call overwrites the request, client and response fields, and makes a new
	 * DefaultHttpClient each time.
	 */
	private HttpClient httpClient;
	private HttpGet httpGet;
	private HttpResponse httpRes;

	/**
	 * @see http get mode with ddns server
	 * @param ddnsid
	 *        :ddns server ID
	 * @return int
	 *        :0:sucess -1:fail
	 */
	private int connect(String ddnsid,Map<String, String> info) {
		// Stays -1 unless the status is 200, the response has a body and parsing finishes without
		// throwing. Each exception on the way is printed and swallowed, so the caller only ever
		// sees 0 or -1.
		int ret = -1;
		
		httpGet = new HttpGet(SERVER + queryStr + ddnsid);
		httpClient = new DefaultHttpClient();
		try {
			httpRes = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			return ret;
		}
		
		if (httpRes != null) {
			StatusLine line = httpRes.getStatusLine();
			if (line == null) {
				System.out.println("HttpResponse is null");
			} else {
				if (line.getStatusCode() == 200) {
					try {
						HttpEntity entity = httpRes.getEntity();
						if (entity != null) {
							String XMLStr = EntityUtils.toString(entity).trim();
							System.out.println(XMLStr);
							// The info map is filled in place; a result tag containing Error
							// throws from here and skips the ret = 0 below.
							xmlParse(XMLStr,info);
							ret = 0;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * @see replace regex with replace pattern
	 */
	private String eregi_replace(String regex,String replace,String source){
	    
		Pattern pat = Pattern.compile("(?i)"+regex);
	    Matcher matcher = pat.matcher(source);
	    
	    if(matcher.find()){
	        source = source.replaceAll(regex, replace);
	    }  
	    return source;  
	}
	/**
	 * parse xml 
	 */
	private void xmlParse(String xml,Map<String, String> info) throws Exception{
		
		XmlPullParser parser = Xml.newPullParser();
		// Drops the first three characters of the body before parsing. A body shorter than three
		// characters throws here, and connect catches that and reports -1.
		String new_str = xml.substring(3);		
		parser.setInput(new StringReader(new_str));
	
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch(event){
				case XmlPullParser.START_DOCUMENT:
					System.out.println("start xml document");
					break;
				case XmlPullParser.START_TAG:
					
					String tag = parser.getName();
					
					// Tag names match case-insensitively but keys are stored in one fixed
					// spelling; a repeated tag overwrites the earlier value.
					if (tag.equalsIgnoreCase("result")) {

						String ret = parser.nextText();
						// Aborts the parse; values already put into info stay there, but
						// getQueryResult clears them on failure.
						if (ret.contains("Error")) {
							throw new Exception();
						}
					}
					else if (tag.equalsIgnoreCase("RemoteIP")) {
						
						info.put("RemoteIP", parser.nextText());
					}
					else if (tag.equalsIgnoreCase("LocalIP")) {
						
						info.put("LocalIP", parser.nextText());
					}
					else if (tag.equalsIgnoreCase("MediaPort")) {
						
						info.put("MediaPort", parser.nextText());
					}
					else if (tag.equalsIgnoreCase("ChannelNum")) {
						
						info.put("ChannelNum", parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					System.out.println("end xml document");
					break;
			}
			event = parser.next();
		}
	}
	
	/**
	 * perform http get mode with ddns server
	 * @param ddnsid
	 *        :ddns server id
	 * @return Map<String, List<String>>
	 *        :include ddns server id and ip address and port
	 */
	public Map<String, List<String>> getQueryResult(String ddnsid) {
		
		// The same shared table comes back for every ID, so a cache hit returns every cached entry
		// with no network call. Failed lookups are never cached, so the next call for that ID
		// queries the server again.
		Map<String, List<String>>  ddns_ID_ip = AppUtil.getDDNSHashtable();
		if (!ddns_ID_ip.containsKey(ddnsid)) {
			
			Map<String, String> info = new HashMap<String, String>();
			info.clear();
			if (connect(ddnsid,info) != -1) {//http connect ok
				
				List<String> dev_list = new ArrayList<String>();
				
				// Fixed order: index 0 is the remote IP, index 1 the media port. Either is null if
				// its tag was absent. LocalIP and ChannelNum are parsed but not stored.
				dev_list.add(info.get("RemoteIP"));
				dev_list.add(info.get("MediaPort"));
				ddns_ID_ip.put(ddnsid, dev_list);
				info.clear();
			}
			else {//http connect fails
				
				info.clear();
				// On failure the method returns null rather than the table, so callers must check
				// for null before reading entries.
				ddns_ID_ip = null;
			}
		}
		
		return ddns_ID_ip;
	}
	
}
