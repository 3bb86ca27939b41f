package com.zennolia.xsrmservice.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiRequest {
	private String host;
	private String basePath = "piano/api";
	public String path;
	public String body = "";
	private String method;
	private List<String> paramNames = new ArrayList<String>();
	private Map<String, String> params = new HashMap<String, String>();
	private String dataKey = "data";
	private Map<String, String> headers = new HashMap<String, String>();

	private String buildUrl() {
		StringBuilder url = new StringBuilder();
		url.append("http://").append(host).append("/");
		url.append(basePath);
		url.append("/");
		url.append(path);

		return url.toString();
	}

	/**
	 * Removes only the parameters; the host, path, body and method stay set.
	 */
	public void clear() {
		this.paramNames.clear();
		this.params.clear();
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * A repeated name replaces its value without being listed again, so each name is sent once.
	 */
	public void putParam(String name, String value) {
		if (!this.params.containsKey(name)) {
			this.paramNames.add(name);
		}
		this.params.put(name, value);
	}

	/**
	 * hostPath is not used. A non-null body is also sent as the request_content parameter, and a
	 * later configure overwrites it.
	 */
	void configure(String host, String hostPath, String path, String body) {
		this.host = host;
		this.path = path;

		if (body != null) {
			this.body = body;
			this.putParam("request_content", body);
		}
	}

	public void setBasePath(String path) {
		this.basePath = path;
	}

	public String send() throws UnsupportedEncodingException {
		String param = null;
		
		if (paramNames.size() > 0) {
			// Sorting changes paramNames itself, so POST and PUT also send the parameters in
			// sorted order. Values are URL-encoded as UTF-8, names are not; for example, b=2 and
			// a="x y" give "a=x+y&b=2".
			Collections.sort(paramNames);
			String name = paramNames.get(0);
			param = name + "=" + URLEncoder.encode(params.get(name), "utf-8");
			int paramCount = paramNames.size();
			for (int i = 1; i < paramCount; i++) {
				name = paramNames.get(i);
				param += "&" + name + "=" + URLEncoder.encode(params.get(name), "utf-8");
			}
		}

		if (method.equals("GET")) {
			String url = buildUrl();
			if (param != null)
				url += "?" + param;
			return HttpUtil.get(url);
		}
		else if (method.equals("DELETE")) {
			String url = buildUrl();
			if (param != null)
				url += "?" + param;
			return HttpUtil.delete(url);
		}
		else if (method.equals("POST")) {
			String url = buildUrl();
			// Values are passed raw here; HttpUtil form-encodes them into the body.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			int paramCount = paramNames.size();

			for (int i = 0; i < paramCount; i++) {
				String name = paramNames.get(i);
				String value = params.get(name);
				BasicNameValuePair pair = new BasicNameValuePair(name, value);
				nameValuePairs.add(pair);
			}

			return HttpUtil.post(url, nameValuePairs);
		}
		else if (method.equals("PUT")) {
			String url = buildUrl();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			int paramCount = paramNames.size();

			for (int i = 0; i < paramCount; i++) {
				String name = paramNames.get(i);
				String value = params.get(name);
				BasicNameValuePair pair = new BasicNameValuePair(name, value);
				nameValuePairs.add(pair);
			}
			nameValuePairs.toString();
			return HttpUtil.put(url, nameValuePairs);
		}
		else {
			// An unrecognised method returns "" without sending anything.
			return "";
		}
	}
}
