/*
 * Sends a GET request with the map appended as a query string and reads the whole response on a
 * background thread. It then hands the text to the listener on the UI thread. Failures produce an
 * empty string rather than an exception, so listeners must treat empty or unparseable text as an
 * error.
 */
package sk.selraren.async;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class URLRequesterAsyncTask extends AsyncTask<Void, Void, String> {

	private AsyncTaskResult listener;
	private Map<String, String> params = new HashMap<String, String>();
	private String url = null;
	
	public URLRequesterAsyncTask(final String url, final Map<String, String> params, final AsyncTaskResult listener) {
		this.url = url;
		this.params = params;
		this.listener=listener;
	}
	
	/**
	 * Only values are encoded and keys are appended as given; order follows HashMap iteration, so
	 * {action=msg, msg="a b"} yields "action=msg&msg=a+b" in either order.
	 */
	private String buildURI(Map<String, String> params) {
		StringBuilder paramsBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();		
		while(iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			paramsBuilder.append(param.getKey()).append('=')
					.append(URLEncoder.encode(param.getValue()));
			if(iterator.hasNext()) {
				paramsBuilder.append('&');
			}
		}
		return paramsBuilder.toString();
	}
	
	@Override
	public String doInBackground(Void... args) {
		HttpURLConnection con = null;
		StringBuffer response = new StringBuffer();
		try {
			String uri = buildURI(params);
			// The "?" is added even when the map is empty, giving "url?".
			String full_url = this.url+"?"+uri;
			
			URL obj = new URL(full_url);
			con = (HttpURLConnection) obj.openConnection();
			
			// by default it is GET request
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			
			// readLine strips line breaks, so a multi-line body is joined with no separators.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			
			in.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			// Discards any partial body so the listener gets an empty string on failure.
			response.setLength(0);
		} finally {
			if(con != null) {
				con.disconnect();
			}
		}
		 
		return response.toString();
	}
	
	@Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(final String result) {
    	// With a null listener the result is dropped.
    	if (listener!=null) {
    		listener.onTaskExecuted(result);
    	}
    }

}
