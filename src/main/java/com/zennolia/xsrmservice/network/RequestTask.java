/*
 * Runs one ApiRequest on a background thread and hands the response to a ResultListener on the UI
 * thread. execute takes three strings: path, body (which may be null) and method. setHost, setPath
 * and putParam must be called before execute.
 */
package com.zennolia.xsrmservice.network;

import android.os.AsyncTask;

public class RequestTask extends AsyncTask<String, Void, String> {
	private ResultListener listener = null;
	private ApiRequest request = new ApiRequest();
	private String host;

	@Override
	protected String doInBackground(String... params) {
		String path = params[0];
		String param = params[1];
		String method = params[2];

		request.configure(host, "", path, param);
		request.setMethod(method);
		String response = "";
		// On any exception the listener receives "" instead of an error.
		try {
			response = request.send();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public RequestTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(String result) {
		if (!isCancelled()) {
			listener.onResult(request, result);
			// Parameters are cleared only after the listener has read the request; a cancelled
			// task skips both steps.
			request.clear();
		}
	}

	public void setPath(String path) {
		request.setBasePath(path);
	}

	public void putParam(String name, String value) {
		request.putParam(name, value);
	}

	public void setHost(String host) {
		this.host = host;
	}
}
