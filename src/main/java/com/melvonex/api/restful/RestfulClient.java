/*
 * Sends HTTP requests to a base URL fixed at construction and returns each response body as one
 * string. Every call appends its method path to BASE_URL. The plain variants check whether
 * BASE_URL starts with "https" and hand off to the matching HttpsURLConnection variant, so both
 * paths share the same parameter encoding, the TIMEOUT value and the optional "Authorization:
 * Token <cookie>" header. The cookie lives in the instance until setCookie replaces it, so it
 * applies to every later request. GET and JSON POST calls turn a failed read or a non-200 status
 * into a RestfulException that carries the status code.
 */
package com.melvonex.api.restful;

import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class RestfulClient {

	/**
	 * Prefix for every request URL. Both constructors overwrite it. The method name is appended
	 * with no separator inserted, so the slash between them must come from this value or from the
	 * method name.
	 */
	String BASE_URL = "http://api.example/";
	String result = "";

	private String boundary;
	private final String tag = "Consumer";
	private String twoHyphens;
	private String crlf;
	private Context mContext;
	/**
	 * Holds the last value given to setTimeout. Requests read TIMEOUT, not this field, so
	 * getTimeout returns 0 until setTimeout is called.
	 */
	private int timeout;
	private boolean isSecure = false;
	private String user;
	private String pass;
	String deviceId = "xxxxx";
	private String cookie;
	/**
	 * Connect and read timeout in milliseconds for every request: 10000, ten seconds, unless
	 * setTimeout changes it.
	 */
	private int TIMEOUT = 10000;
	
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Updates both fields, so getTimeout and the timeout that requests use agree afterwards.
	 * HttpURLConnection treats 0 as no timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		this.TIMEOUT = this.timeout;
	}

	public void SetSecurity(String user, String pass){
		this.isSecure = true;
		this.user = user;
		this.pass = pass; 
	}

	/**
	 * Starts without a token, so no Authorization header is sent until setCookie is called.
	 */
	public RestfulClient(Context context, String servUrl) {
		super();
		this.cookie = null;
		mContext = context;
		this.BASE_URL = servUrl;
	}

	public RestfulClient(String user, String pass, String servUrl) {
		super();
		this.cookie = null;
		this.isSecure = true;
		this.user = user;
		this.pass = pass;
		this.BASE_URL = servUrl;
	}	 
	
	/**
	 * Builds a query string from parameters in the map's iteration order and issues a GET. Values
	 * are URL-encoded and keys are not, so {id=7, q="a b"} yields "?id=7&q=a+b". A null value
	 * makes toString throw NullPointerException.
	 */
	public String callGetJSONWebService(String method, ContentValues parameters) 
			throws Exception {
		String jsonString = "";

		int timeoutConnection = TIMEOUT;
		String query = "";
		// Decided on each call from BASE_URL, so an https base never reaches the HttpURLConnection
		// path below.
		if (BASE_URL.startsWith("https"))
			return callHttpsGetJSONWebService(method, parameters);

		if ((parameters != null) && (parameters.size() > 0)) {
			query += "?";
			Set<Map.Entry<String, Object>> entries = parameters.valueSet();
			for (Map.Entry<String, Object> entry : entries)
				query += entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8") + "&";

			// Drops the trailing "&" left by the loop. The size check above guarantees at least
			// one pair, so the query is never just "?".
			query = query.substring(0, query.length() - 1);
		}

		URL url = new URL(BASE_URL + method + query);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestMethod("GET");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.addRequestProperty("Content-Type", "application/json");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);
		try {
			// getInputStream throws for error statuses such as 404 or 500, and the catch turns
			// that into a RestfulException with the server's status message and code.
			jsonString = readStream(urlConnection.getInputStream());
		} catch (Exception ex) {
			throw new RestfulException(urlConnection.getResponseMessage(), urlConnection.getResponseCode());
		}

		return jsonString;
	}

	/**
	 * Sends the same GET as callGetJSONWebService but casts the connection to HttpsURLConnection,
	 * so calling it directly with an http base URL throws ClassCastException.
	 */
	public String callHttpsGetJSONWebService(String method, ContentValues parameters) 
			throws Exception {
		String jsonString = "";

		int timeoutConnection = TIMEOUT;
		String query = "";
		if ((parameters != null) && (parameters.size() > 0)) {
			query += "?";
			Set<Map.Entry<String, Object>> entries = parameters.valueSet();
			for (Map.Entry<String, Object> entry : entries)
				query += entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8") + "&";

			query = query.substring(0, query.length() - 1);
		}

		URL url = new URL(BASE_URL + method + query);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		urlConnection.setRequestMethod("GET");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.addRequestProperty("Content-Type", "application/json");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);

		try {
			jsonString = readStream(urlConnection.getInputStream());
		} catch (Exception ex) {
			throw new RestfulException(urlConnection.getResponseMessage(), urlConnection.getResponseCode());
		}

		return jsonString;
	}

	/**
	 * Reads the body line by line in the platform default charset. readLine strips line
	 * terminators, so a body of "a\nb" comes back as "ab". Closing the reader also closes the
	 * connection's stream.
	 */
	private String readStream(InputStream is) throws IOException {
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = rd.readLine()) != null) { 
			total.append(line); 
		}
		rd.close();
		return total.toString();
	}

	/**
	 * Sends parameters as an application/x-www-form-urlencoded body, so {a=1, b="x&y"} becomes
	 * "a=1&b=x%26y", with no leading "?". Only status 200 reads the body; any other status returns
	 * the empty string without throwing.
	 */
	public String callPostWebService(String method, ContentValues parameters) 
			throws Exception {
		String jsonString = "";

		if (BASE_URL.startsWith("https"))
			return callPostHttpsWebService(method, parameters);

		int timeoutConnection = TIMEOUT;
		String query = "";
		if ((parameters != null) && (parameters.size() > 0)) {
			Set<Map.Entry<String, Object>> entries = parameters.valueSet();
			for (Map.Entry<String, Object> entry : entries)
				query += entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8") + "&";

			query = query.substring(0, query.length() - 1);
		}

		URL url = new URL(BASE_URL + method);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestMethod("POST");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.setDoInput (true);
		urlConnection.setDoOutput (true);
		urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);

		try {
			// The body must be written before getResponseCode, because asking for the status sends
			// the request, and after that the output stream can no longer be opened.
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			if (urlConnection.getResponseCode() == 200)
				// OK
				jsonString = readStream(urlConnection.getInputStream());  

		} catch (Exception ex) {
			throw ex;
		}

		return jsonString;
	}

	/**
	 * Form POST over HTTPS with the same encoding as callPostWebService. Unlike that method, it
	 * throws a RestfulException carrying the status and message for any status other than 200.
	 */
	public String callPostHttpsWebService(String method, ContentValues parameters) 
			throws Exception {
		String jsonString = "";

		int timeoutConnection = TIMEOUT;
		String query = "";
		if ((parameters != null) && (parameters.size() > 0)) {
			Set<Map.Entry<String, Object>> entries = parameters.valueSet();
			for (Map.Entry<String, Object> entry : entries)
				query += entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8") + "&";

			query = query.substring(0, query.length() - 1);
		}

		URL url = new URL(BASE_URL + method);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		urlConnection.setRequestMethod("POST");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.setDoInput (true);
		urlConnection.setDoOutput (true);
		urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);

		try {
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			int responseCode = urlConnection.getResponseCode();

			if (responseCode == 200)
				// OK
				jsonString = readStream(urlConnection.getInputStream());  
			else
				throw new RestfulException(urlConnection.getResponseMessage(), responseCode);

		} catch (Exception ex) {
			throw ex;
		}

		return jsonString;
	}

	
	/**
	 * Posts json as a UTF-8 request body and returns the response text on status 200. A null json
	 * sends the POST without writing any body. CloudClipboardWS catches and logs the exceptions
	 * thrown from here.
	 */
	public String callPostJSONWebService(String method, String json) 
			throws Exception {

		String jsonString = "";

		if (BASE_URL.startsWith("https"))
			return callHttpsPostJSONWebService(method, json);

		int timeoutConnection = TIMEOUT;

		URL url = new URL(BASE_URL + method);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

		urlConnection.setRequestMethod("POST");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.setDoInput (true);
		urlConnection.setDoOutput (true);
		urlConnection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);

		try {
			if (json != null) {   
				Charset.forName("UTF-8").encode(json);

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(json);
				writer.flush();
				writer.close();
				os.close();
			}

			int responseCode = urlConnection.getResponseCode();

			// Only 200 counts as success; any other code, other 2xx codes included, becomes a
			// RestfulException.
			if (responseCode == 200)
				// OK
				jsonString = readStream(urlConnection.getInputStream());  
			else
				throw new RestfulException(urlConnection.getResponseMessage(), responseCode);
		} catch (Exception ex) {
			throw ex;
		}

		return jsonString;
	}

	/**
	 * HTTPS counterpart of callPostJSONWebService. It declares the content type without a charset
	 * parameter but still writes the body as UTF-8, and it handles a null json and non-200
	 * statuses the same way.
	 */
	public String callHttpsPostJSONWebService(String method, String json) 
			throws Exception {

		String jsonString = "";
		int timeoutConnection = TIMEOUT;

		URL url = new URL(BASE_URL + method);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		urlConnection.setRequestMethod("POST");
		urlConnection.setReadTimeout(timeoutConnection);
		urlConnection.setConnectTimeout(timeoutConnection);
		urlConnection.setDoInput (true);
		urlConnection.setDoOutput (true);

		urlConnection.addRequestProperty("Content-Type", "application/json");
		if (cookie != null)
			urlConnection.addRequestProperty("Authorization", "Token " + cookie);

		try {
			if (json != null) {   
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(json);
				writer.flush();
				writer.close();
				os.close();
			}

			int responseCode = urlConnection.getResponseCode();

			if (responseCode == 200)
				// OK
				jsonString = readStream(urlConnection.getInputStream());  
			else
				throw new RestfulException(urlConnection.getResponseMessage(), responseCode);
		} catch (Exception ex) {
			throw ex;
		}

		return jsonString;
	}
	
	public String getCookie() {
		return this.cookie;
	}

	/**
	 * Form fields are sent first, then the file as the part "image". Values are cast to String, so
	 * a non-String value throws ClassCastException. An IOException, a status other than 200
	 * included, is thrown to the caller.
	 */
	public String uploadMultipartStream(String method, ContentValues parameters, 
			File uploadFile) throws IOException {
		
		// Response lines from finish() are joined here with no separator, the same shape that
		// readStream produces.
		String line = "";
		String requestURL = BASE_URL + method;
		MultipartUtility multipart;
		try {
			// The cookie's current value is passed at construction, so setCookie must be called
			// before this method for its token to be used here.
			multipart = new MultipartUtility(requestURL, "UTF-8", cookie);

			if ((parameters != null) && (parameters.size() > 0)) {
				Set<Map.Entry<String, Object>> entries = parameters.valueSet();
				for (Map.Entry<String, Object> entry : entries)
					multipart.addFormField(entry.getKey(), 
							(String) entry.getValue());
			}
			
			multipart.addFilePart("image", uploadFile);
			List<String> response = multipart.finish();

			for (String l : response) {
				line += l;
			}
			
		} catch (IOException ex) {
			throw ex;
		}
		
		return line;
	}

	/**
	 * Token sent as "Authorization: Token <value>" by every later GET and POST; null stops the
	 * header from being sent.
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
}
