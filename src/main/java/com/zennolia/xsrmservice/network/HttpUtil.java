/*
 * Static helpers that run blocking GET, DELETE, POST and PUT requests with the Apache HttpClient
 * and return the response body as text. Each call builds a fresh client with a 3 s connect timeout
 * and a 6 s read timeout. A failure at any step returns "" instead of throwing, so an error cannot
 * be told apart from an empty body. RequestTask calls these from doInBackground. The class also
 * holds a connectivity check and an MD5 hex helper.
 */
package com.zennolia.xsrmservice.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpUtil {

	/**
	 * Appended after every line, so a non-empty body always ends with the platform separator.
	 */
	private static String lineSeparator = System.getProperty("line.separator");
	public static final int CODE_OK = 0;

	public static String delete(String url) {
		HttpParams params	= createParams();
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpContext localContext = new BasicHttpContext();
		HttpDelete request = new HttpDelete(url);
		HttpResponse response = null;
		
		try {
			response = httpclient.execute(request, localContext);
		} catch (Exception e) {
			return "";
		}
		
		return readBody(httpclient, response);
	}

	public static String post(String url, List<NameValuePair> parameters) {
		HttpParams params	= createParams();
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpContext localContext = new BasicHttpContext();
		HttpPost request = new HttpPost(url);
		HttpResponse response = null;

		try {
			// The parameters become a UTF-8 form-encoded body; an encoding failure also returns
			// "".
			request.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
			response = httpclient.execute(request, localContext);
		} catch (Exception e) {
			return "";
		}
		
		return readBody(httpclient, response);
	}

	/**
	 * The body is returned whatever the status code, decoded with the platform default charset,
	 * with each line ending in lineSeparator; for example, "a\r\nb" becomes "a\nb\n" where the
	 * separator is "\n". The client's connections are shut down once the body is read or has
	 * failed, which also releases the response's stream.
	 */
	private static String readBody(HttpClient client, HttpResponse response) {
		try {
			return readBody(response);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private static String readBody(HttpResponse response) {
		BufferedReader reader = null;
		StringBuffer sb = null;
		
		try {
			if (response != null)
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		} catch (Exception e) {
			return "";
		}

		if (reader != null) {
			sb = new StringBuffer("");

			try {
				String line = null;

				while ((line = reader.readLine()) != null) {
					sb.append(line + lineSeparator);
				}

				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		
		return sb != null ? sb.toString() : "";
	}
	
	private static HttpParams createParams() {
		BasicHttpParams params = new BasicHttpParams();
		// Both timeouts are in milliseconds.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 6000);
		return params;
	}

	/**
	 * Returns true only when an active network exists, reports itself connected and is in state
	 * CONNECTED. A null context or manager gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo nNetworkInfo = cm.getActiveNetworkInfo();
		if (nNetworkInfo != null) {
			if (nNetworkInfo.isConnected()) {
				if (nNetworkInfo.getState() == State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	public static String md5(String str) {
		String md5Str = null;
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			// Uses the platform default charset. A null str throws here, the exception is caught,
			// and null is returned.
			digest.update(str.getBytes());
			byte[] bytes = digest.digest();
			// Signum 1 keeps the value positive. toString drops leading zeros, so a digest
			// starting with byte 0x0a yields 31 hex digits, and the loop pads it back to 32.
			BigInteger bi = new BigInteger(1, bytes);
			md5Str = bi.toString(16);
			while (md5Str.length() < 32) {
				md5Str = "0" + md5Str;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Str;
	}

	public static String put(String url, List<NameValuePair> parameters) {
		HttpParams params	= createParams();
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpContext localContext = new BasicHttpContext();
		// Same as post, but sent with the PUT method.
		HttpPut request = new HttpPut(url);
		HttpResponse response = null;

		try {
			request.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
			response = httpclient.execute(request, localContext);
		} catch (Exception e) {
			return "";
		}
		
		return readBody(httpclient, response);
	}

	public static String get(String url) {
		HttpParams params	= createParams();
		HttpClient httpclient = new DefaultHttpClient(params);
		HttpContext localContext = new BasicHttpContext();
		HttpGet request = new HttpGet(url);
		HttpResponse response = null;

		try {
			response = httpclient.execute(request, localContext);
		} catch (Exception e) {
			return "";
		}
		
		return readBody(httpclient, response);
	}
}
