/*
 * Sends HTTP requests through the Apache client. Each public method builds a GET, POST or PUT with
 * the caller's headers and either a form-encoded or a raw string body, then runs it on a new
 * DefaultHttpClient. It returns the body text for a 200 reply and null for any other status or for
 * any exception. The error-recording variant writes the failure text into the SharedPreferences
 * set through setSharedPreferences, so that setter must be called before it.
 */
package com.brinerex.evvelor.services;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	
	final String AppTag = "FriendMapp";
	SharedPreferences sharedPreferences;
	/**
	 * Response header name read on failure, and also the preference key under which the decoded
	 * text is saved.
	 */
	public static String APP_REGISTRATION_ERROR_MESSAGE = "X-VALIDATION";
	
	/**
	 * Posts args as a UTF-8 form-encoded body with every header copied in. Exceptions, including a
	 * null map, are printed and become a null return.
	 */
	public String sendPostData(String strURL,HashMap<String,String> headers,HashMap<String,String> args){
		
        try {

        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 

        	HttpPost httppost = new HttpPost(strURL);
        	
        	if (!headers.isEmpty()){
        		for (String key:headers.keySet())
        			httppost.addHeader(key, headers.get(key));
        	}

        	// Add your data
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        	
        	
        	// Field order follows HashMap iteration, not the order the caller added entries.
        	for (String key:args.keySet())
        		nameValuePairs.add(new BasicNameValuePair(key, args.get(key)));        	

        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
        	
            return executeHttpRequest(httpclient,httppost);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return null;
		
		
	}
	
	/**
	 * Builds the same POST as sendPostData, but a non-200 reply also records an error text in
	 * sharedPreferences.
	 */
	public String sendPostDataWithErrorMessage(String strURL,HashMap<String,String> headers,HashMap<String,String> args){

	        try {

	        	DefaultHttpClient httpclient = new DefaultHttpClient();
	        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 

	        	HttpPost httppost = new HttpPost(strURL);
	        	
	        	if (!headers.isEmpty()){
	        		for (String key:headers.keySet())
	        			httppost.addHeader(key, headers.get(key));
	        	}

	        	// Add your data
	        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        	
	        	
	        	for (String key:args.keySet())
	        		nameValuePairs.add(new BasicNameValuePair(key, args.get(key)));        	

	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
	        	
	            return executeHttpRequestWithErrorMessage(httpclient,httppost);
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
			return null;
	}	
	
	/**
	 * Sends form-encoded args as a PUT; an empty header map simply adds no headers.
	 */
	public String sendPostPutData(String strURL,HashMap<String,String> headers,HashMap<String,String> args){
		
        try {

        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 

        	HttpPut httprequest = new HttpPut(strURL);
    		      	
        	for (String key:headers.keySet())
        		httprequest.addHeader(key, headers.get(key));

        	// Add your data
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        	
        	
        	for (String key:args.keySet())
        		nameValuePairs.add(new BasicNameValuePair(key, args.get(key)));

        	httprequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
        	
            return executeHttpRequest(httpclient,httprequest);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return null;
		
		
	}	
	
	/**
	 * Sends a raw string encoded as UTF-8 with the given content type as the PUT body.
	 */
	public String sendPutData(String strURL,HashMap<String,String> headers,String contentType,String request){
		
        try {

        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        	
        	HttpPut httprequest = new HttpPut(strURL);
            for (String key:headers.keySet())
        		httprequest.addHeader(key, headers.get(key));        	
        	StringEntity e = new StringEntity(request, HTTP.UTF_8);
            e.setContentType(contentType);
            httprequest.setEntity(e);

            return executeHttpRequest(httpclient,httprequest);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return null;
		
	}		
	
	/**
	 * Issues a GET; any query string must already be encoded in strURL.
	 */
	public String getContentFromUrl(String strURL,HashMap<String,String> headers){
		
        try {

        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

        	HttpGet httprequest = new HttpGet(strURL);

        	for (String key:headers.keySet())
        		httprequest.addHeader(key, headers.get(key));        	
        	
            return executeHttpRequest(httpclient,httprequest);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		return null;
		
	}	
	
	/**
	 * Runs the request and reads the body only when the status is exactly 200; every other status
	 * is logged and returns null. Exceptions from execute go up to the calling send method, which
	 * prints them and returns null.
	 */
	protected String executeHttpRequest(DefaultHttpClient httpclient,HttpRequestBase httprequest) throws IOException,
			ClientProtocolException {
		
		String resp = null;
		
		HttpResponse response = httpclient.execute(httprequest);
        
		HttpEntity resEntity = response.getEntity();

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
        
	        Log.e(AppTag, "Response non 200 ->" + String.valueOf(response.getStatusLine().getStatusCode()));
	        // Reading the error body here also consumes it before shutdown.
	        Log.e(AppTag, EntityUtils.toString(resEntity));
	        httpclient.getConnectionManager().shutdown();
	        resp = null;
        } else {
	        
	        if (resEntity != null) {
	        	
	        	try {
	        		// A read failure is only logged and leaves resp null; the entity is still
	        		// consumed below.
	        		resp = EntityUtils.toString(resEntity);
	            }
	            catch (Exception e){
	            	Log.e(AppTag, "Errore", e);
	            }
	        }
	        if (resEntity != null) {
	            
	        	// Releases unread content before the connection manager is shut down, so the
	        	// client is not reused.
	        	resEntity.consumeContent();
	        }
	        
	        httpclient.getConnectionManager().shutdown();
	        
	        
        }
		
		return resp;

	}	

	/**
	 * Works like executeHttpRequest, but a non-200 reply also stores an error text under
	 * X-VALIDATION, so sharedPreferences must be set first.
	 */
	protected String executeHttpRequestWithErrorMessage(DefaultHttpClient httpclient,HttpRequestBase httprequest) throws IOException,
	ClientProtocolException {

		String resp = null;

		HttpResponse response = httpclient.execute(httprequest);

		HttpEntity resEntity = response.getEntity();

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){

			Log.e(AppTag, "Response non 200 ->" + String.valueOf(response.getStatusLine().getStatusCode()));
			Log.e(AppTag, EntityUtils.toString(resEntity));

			SharedPreferences.Editor edit = sharedPreferences.edit();
			Header error = response.getFirstHeader(this.APP_REGISTRATION_ERROR_MESSAGE);
			// Turns the header's characters back into ISO-8859-1 bytes and decodes them as UTF-8
			// to restore UTF-8 text; without the header it uses the status line, e.g. "HTTP/1.1
			// 400 Bad Request".
			String sresponse = error == null ? response.getStatusLine().toString() : new String(error.getValue().getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
			edit.putString(this.APP_REGISTRATION_ERROR_MESSAGE, sresponse);
			// commit is synchronous, so the text is stored before null is returned.
			edit.commit();
			httpclient.getConnectionManager().shutdown();
			resp = null;
		} else {

			if (resEntity != null) {

				try {
					resp = EntityUtils.toString(resEntity);
				}
				catch (Exception e){
					Log.e(AppTag, "Errore", e);
				}
			}
			if (resEntity != null) {

				resEntity.consumeContent();
			}

			httpclient.getConnectionManager().shutdown();


		}

		return resp;

	}	
	
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

}
