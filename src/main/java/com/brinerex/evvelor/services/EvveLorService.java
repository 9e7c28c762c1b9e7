/*
 * Wraps a remote HTTP API behind one shared instance. It builds GET, POST and PUT requests with
 * form-encoded or raw string bodies and runs each on a new Apache DefaultHttpClient. It returns
 * the body text only for a 200 reply and null for any other status or exception. The account and
 * data calls add the stored auth token as a header and read or write results in the
 * SharedPreferences given through setSharedPreference, so that setter must run before any of them.
 * It also keeps a network-failure flag that it passes to one registered INetworkListener, and
 * holds a PostsFilter for callers.
 */
package com.brinerex.evvelor.services;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.brinerex.evvelor.PostsFilter;
import com.facebook.Session;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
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
import org.json.JSONException;
import org.json.JSONObject;

public class EvveLorService {

	public static String AppTag = "FriendMapp";
	/**
	 * Used both as the preference key the auth token is stored under and as the HTTP header name
	 * it is sent with.
	 */
	public static String APP_AUTHTOKEN_KEY = "X-API-KEY";
	/**
	 * Used both as the response header read on failure and as the preference key the decoded error
	 * text is saved under.
	 */
	public static String APP_REGISTRATION_ERROR_MESSAGE = "X-VALIDATION";
	public static String APP_BADGE_NUMBER_KEY = "Badge Number";
	/**
	 * Base URL that every endpoint path below is appended to.
	 */
	public static String APP_SERVER_URL_SERVICE = "http://api.placeholder.example";
	
    public static final int SEARCHING_LOADING = 4;
    
    /**
     * Created lazily by getInstance; every caller then shares its preferences, listener, flag and
     * filter.
     */
    private static EvveLorService appService = null;
    
    HttpClient httpClient = new HttpClient();
    SharedPreferences sharedPreferences;
    /**
     * Set by setNoNetwork; network() returns its negation.
     */
    Boolean networkFail = false;
    INetworkListener listener;
    
    PostsFilter currentFilters;

    /**
     * Parses the JSON text stored under "location". If the text is missing or is not a JSON
     * object, the JSONException is printed and null is returned.
     */
    public JSONObject getLocation()
    {
		String serLocation = sharedPreferences.getString("location",
				"");
		JSONObject object = null;
        try {
			object = new JSONObject(serLocation);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
        return object;
    } 
	
	public static EvveLorService getInstance(){
		
		if (appService == null)
			appService = new EvveLorService();
		
		return appService;
	}

	
	/**
	 * Posts args as a UTF-8 form-encoded body and copies every header in. Any exception, including
	 * an I/O error or a null map, is printed and becomes a null return, so a caller cannot tell a
	 * network failure from a non-200 reply.
	 */
	public String sendPostData(String strURL,HashMap<String,String> headers,HashMap<String,String> args){
		
        try {

        	// A new client is made per call; executeHttpRequest shuts down its connection manager,
        	// so it cannot be reused.
        	DefaultHttpClient httpclient = new DefaultHttpClient();
        	httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1); 

        	HttpPost httppost = new HttpPost(strURL);
        	
        	if (!headers.isEmpty()){
        		for (String key:headers.keySet())
        			httppost.addHeader(key, headers.get(key));
        	}

        	// Add your data
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();        	
        	
        	// Field order in the body follows HashMap iteration order, not the order the caller
        	// put them in.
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
	 * Builds the same request as sendPostData, but a non-200 reply also saves an error text that
	 * getRegistrationErrorMessage can read back.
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
	 * Sends form-encoded args the same way as sendPostData, but with the PUT method.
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
	 * Sends a raw string body encoded as UTF-8 and tagged with the caller's content type, instead
	 * of form fields.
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
	 * Issues a GET. Query parameters must already be encoded into strURL, as login does with
	 * Uri.encode.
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
	 * Returns the body only when the status is exactly 200; any other code, such as 201 or 404, is
	 * logged with its body and yields null. Exceptions from execute propagate to the send methods,
	 * which print them and return null.
	 */
	protected String executeHttpRequest(DefaultHttpClient httpclient,HttpRequestBase httprequest) throws IOException,
			ClientProtocolException {
		
		String resp = null;
		
		HttpResponse response = httpclient.execute(httprequest);
        
		HttpEntity resEntity = response.getEntity();

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
        
	        Log.e(EvveLorService.AppTag, "Response non 200 ->" + String.valueOf(response.getStatusLine().getStatusCode()));
	        Log.e(EvveLorService.AppTag, EntityUtils.toString(resEntity));
	        httpclient.getConnectionManager().shutdown();
	        resp = null;
        } else {
	        
	        if (resEntity != null) {
	        	
	        	try {
	        		// A failure while reading the body is only logged, leaving resp null; the
	        		// entity is still consumed below.
	        		resp = EntityUtils.toString(resEntity);
	            }
	            catch (Exception e){
	            	Log.e(EvveLorService.AppTag, "Errore", e);
	            }
	        }
	        if (resEntity != null) {
	            
	        	// Releases unread content before the connection manager is shut down.
	        	resEntity.consumeContent();
	        }
	        
	        httpclient.getConnectionManager().shutdown();
	        
	        
        }
		
		return resp;

	}	

	/**
	 * Works like executeHttpRequest, but on a non-200 reply it also writes an error text into
	 * preferences, so sharedPreferences must already be set.
	 */
	protected String executeHttpRequestWithErrorMessage(DefaultHttpClient httpclient,HttpRequestBase httprequest) throws IOException,
	ClientProtocolException {

		String resp = null;

		HttpResponse response = httpclient.execute(httprequest);

		HttpEntity resEntity = response.getEntity();

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){

			Log.e(EvveLorService.AppTag, "Response non 200 ->" + String.valueOf(response.getStatusLine().getStatusCode()));
			Log.e(EvveLorService.AppTag, EntityUtils.toString(resEntity));

			SharedPreferences.Editor edit = sharedPreferences.edit();
			Header error = response.getFirstHeader(this.APP_REGISTRATION_ERROR_MESSAGE);
			// If the X-VALIDATION header is present, its characters are turned back into
			// ISO-8859-1 bytes and decoded as UTF-8, which restores UTF-8 text sent in the header.
			// Otherwise the status line is used, e.g. "HTTP/1.1 400 Bad Request".
			String sresponse = error == null ? response.getStatusLine().toString() : new String(error.getValue().getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
			edit.putString(this.APP_REGISTRATION_ERROR_MESSAGE, sresponse);
			// commit writes synchronously, so the message is stored before null is returned.
			edit.commit();
			httpclient.getConnectionManager().shutdown();
			resp = null;
		} else {

			if (resEntity != null) {

				try {
					resp = EntityUtils.toString(resEntity);
				}
				catch (Exception e){
					Log.e(EvveLorService.AppTag, "Errore", e);
				}
			}
			if (resEntity != null) {

				resEntity.consumeContent();
			}

			httpclient.getConnectionManager().shutdown();


		}

		return resp;

	}	
	
	/**
	 * Removes every [" and "] sequence from the stored text, so a stored ["Email taken"] comes
	 * back as Email taken.
	 */
	public String getRegistrationErrorMessage(){
		return this.sharedPreferences.getString(this.APP_REGISTRATION_ERROR_MESSAGE,null).replace("[\"", "").replace("\"]", "");
	}
	
	/**
	 * True while a token is stored; doLogout writes null, which removes the key and makes this
	 * false again.
	 */
	public boolean isAuthenticated(){
		
		String token = sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, null);
				
		return !(token == null);
	}	
	
	public void setSharedPreference(SharedPreferences sharedPreferences)
	{
		this.sharedPreferences = sharedPreferences;
	}
	
	/**
	 * Sends the credentials as encoded query parameters of a GET to /players/login. A 200 body is
	 * taken as the token, passed through pulisciRisposta and stored, so a body of "abc" in quotes
	 * is saved as abc. On any failure the stored token is left as it was and false is returned.
	 */
	public Boolean login(String username,String md5password){
		
		HashMap<String,String> headers = new HashMap<String, String>();
        String authToken = getContentFromUrl(this.APP_SERVER_URL_SERVICE + "/players/login?email=" + Uri.encode(username) + "&password=" + Uri.encode(md5password),headers);
        
        Boolean logged = false;
        
		if (authToken != null){
			
			authToken = pulisciRisposta(authToken);

			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putString(this.APP_AUTHTOKEN_KEY, authToken);
			edit.commit();
			logged = true;
		}	
		
		return logged;
	}
	
	/**
	 * Removes every double quote, not only the outer pair; a null value is returned unchanged.
	 */
	protected String pulisciRisposta(String authToken) {
		if (authToken != null)
			authToken = authToken.replaceAll("\"", "");
		return authToken;
	}
	
	/**
	 * Clears the stored token first, then closes the active Facebook session and clears its token
	 * unless it is already closed.
	 */
	public void doLogout()
    {
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString(this.APP_AUTHTOKEN_KEY, null);
		edit.commit();

		Session session = Session.getActiveSession();
	    if (!session.isClosed()){
	        session.closeAndClearTokenInformation();
	    }		
    }

	/**
	 * PUTs access_token and social as form fields to /users/social. The stored token goes in the
	 * header, or an empty string if none is stored. Returns the raw body or null.
	 */
	public String addSocial(String accessToken,Integer social){
		
		String response = null;
	 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));
			
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("access_token", accessToken);
			params.put("social", social.toString());
			
			response = this.sendPostPutData(this.APP_SERVER_URL_SERVICE + "/users/social", headers, params);
		 
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Errore nel post del voto articolo",e);
		}
		
		return response;
	}

	/**
	 * Sends the same PUT as addSocial, with "0" in place of an access token.
	 */
	public String removeSocial(Integer social){
		
		String response = null;
	 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));
			
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("access_token", "0");
			params.put("social", social.toString());
			
			response = this.sendPostPutData(this.APP_SERVER_URL_SERVICE + "/users/social", headers, params);
		 
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Errore nel post del voto articolo",e);
		}
		
		return response;
	}	
	
	/**
	 * Sends the token unencoded in the query of a GET to /users/fbconnect and stores the reply's
	 * "session" field as the auth token. If the body is null or lacks "session", the resulting
	 * exception is logged and null is returned.
	 */
	public JSONObject fbconnect(String fbaccessToken){
		
		JSONObject response = null;
	 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			
			response = new JSONObject(this.getContentFromUrl(this.APP_SERVER_URL_SERVICE + "/users/fbconnect?access_token=" + fbaccessToken, headers));
			
			if (response != null){
				
				SharedPreferences.Editor edit = sharedPreferences.edit();
				String authToken = response.getString("session");
				edit.putString(this.APP_AUTHTOKEN_KEY, authToken);
				edit.commit();
			}			
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Error loading profile", e);
			response = null;
		}
		
		return response;
		
	}
	
	/**
	 * PUTs email and username as form fields to /users/profile with the stored token; returns the
	 * body or null.
	 */
	public String updateProfile(String email,String username){
		
		String response = null;
	 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));
			
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("email", email);
			params.put("username", username);
			
			response = this.sendPostPutData(this.APP_SERVER_URL_SERVICE + "/users/profile", headers, params);
		 
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Errore aggiornando il profilo",e);
		}
		
		return response;
	}	
	
	/**
	 * GETs /users/me with the stored token and parses the body as JSON; any failure is logged and
	 * null is returned.
	 */
	public JSONObject me(){

		JSONObject response = null;
		 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));

	        response = new JSONObject(this.getContentFromUrl(this.APP_SERVER_URL_SERVICE + "/users/me", headers));
			
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Error loading profile", e);
		}	
		
		return response;
	}
	

	/**
	 * GETs /api/my with the coordinates, rt set to 1 or 0 from forceRefresh, and the current epoch
	 * milliseconds as rnd, so each URL differs. For lat 45.5, lon 9.2 and no refresh, the query is
	 * lat=45.5&lon=9.2&rt=0&rnd=<millis>. Any failure is logged and null is returned.
	 */
	public JSONObject my(double lat,double lon,boolean forceRefresh){

		JSONObject response = null;
		 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));
			
			String qString = String.format("%s/api/my?lat=%s&lon=%s&rt=%d&rnd=%s",
										this.APP_SERVER_URL_SERVICE,
										String.valueOf(lat),
										String.valueOf(lon),
										forceRefresh?1:0,
										String.valueOf( new Date().getTime()));
			
	        response = new JSONObject(this.getContentFromUrl(qString, headers));
			
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Error loading profile", e);
		}	
		
		return response;
	}	
	
	/**
	 * POSTs msg as a form field to /api/feedback; returns true only when a 200 reply carried a
	 * body.
	 */
	public boolean feedback(String msg){

		boolean response = false;
		 
		try {
			HashMap<String,String> headers = new HashMap<String, String>();
			headers.put(this.APP_AUTHTOKEN_KEY, sharedPreferences.getString(this.APP_AUTHTOKEN_KEY, ""));
			
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("msg", msg);
			
			if (sendPostData(this.APP_SERVER_URL_SERVICE + "/api/feedback",headers,params) != null)
				response = true;
		} catch (Exception e) {
			Log.e(EvveLorService.AppTag, "Errore nel post delfeedback",e);
		}
		return response;
	}	

	/**
	 * Stores the state and notifies the listener, if one is set, on every call, even when the
	 * state has not changed.
	 */
	public void setNoNetwork(boolean switchState) {
		
		this.networkFail = switchState;
		
		if (switchState == true){
			
			if (listener != null)
				listener.onNetworkFail();
		}	
		
		if (switchState == false){
			
			if (listener  != null)
				listener.onNetworkOk();
		}	
	}	
	
	public boolean network(){
		
		return !this.networkFail;
	}
	
	public void setNetworkListener(INetworkListener listener)
	{
		this.listener = listener;
	}


	/**
	 * Holds a filter that callers share through the singleton; nothing in this class reads it.
	 */
	public PostsFilter getCurrentFilters() {
		return currentFilters;
	}


	public void setCurrentFilters(PostsFilter currentFilters) {
		this.currentFilters = currentFilters;
	}
	



}
