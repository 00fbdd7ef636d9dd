/*
 * Background task that turns a latitude and longitude into a street address by calling the
 * geocoding endpoint under UrlConstants.MAPS_API_URL and reading the first result's
 * formatted_address. doInBackground runs a blocking HTTP GET on a worker thread and parses the
 * reply step by step, each step guarded so a failure leaves the address empty. onPostExecute then
 * hands that address to the listener on the main thread. Callers pass latitude first, then
 * longitude, to execute.
 */
package in.nortatec.safedriveapp.apis;

import android.os.AsyncTask;
import android.util.Log;

import in.nortatec.safedriveapp.interfaces.GetAdressFromLatLngApiListener;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdressFromLatLngApi extends AsyncTask<String, Void, Map<String, String>> {

	/**
	 * May be null, in which case the looked-up address is discarded.
	 */
	private GetAdressFromLatLngApiListener _listener = null;

	public GetAdressFromLatLngApi(GetAdressFromLatLngApiListener listener) {

		_listener = listener;
	}

	@Override
	protected Map<String, String> doInBackground(String... params) {

		// Callers must pass at least two strings; fewer throws ArrayIndexOutOfBoundsException
		// here.
		String latitude 		= params[0];
		String longitude    	= params[1];

		String address 		= "";
		Map<String, String> data = new  HashMap<String, String>();;

		String googleurl = UrlConstants.MAPS_API_URL + "geocode/json?";

		Log.v("LatLng", "Latitude is: " + latitude + "Longitude is:" + longitude);

		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append(googleurl);
		// The values are appended as given, e.g. "12.97" and "77.59" give
		// "geocode/json?latlng=12.97,77.59&sensor=false".
		sbuilder.append("latlng=" + latitude + "," + longitude);
		sbuilder.append("&sensor=false");

		String url = sbuilder.toString();

		Log.v("LatLng", "url is: " + url);
		
		try {
            new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(url);
            
            HttpClient client = new DefaultHttpClient();
            // Both connecting and waiting for data give up after 20000 ms.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
        	HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
        	
        	HttpResponse response = null;
        	
        	try {
        		  // A network failure is only logged, leaving response null so the later steps see
        		  // empty text.
        		  response = client.execute(getRequest);
        	} catch (ClientProtocolException e) {
        		  e.printStackTrace();
        	} catch (IOException e) {
        		  e.printStackTrace();
        	}
        	
        	String responseText = "";
        	
        	try {
	            if (response != null && response.getEntity() != null) {
	                  responseText = EntityUtils.toString(response.getEntity());
	            }
        	} catch (ParseException e) {
        		e.printStackTrace();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        	// Releases the client's connections once the body has been read or the read has
        	// failed.
        	client.getConnectionManager().shutdown();
        	
        	JSONObject resultObj = null;
        	try {
	            // Empty text from a failed request makes this throw, leaving resultObj null.
	            resultObj = new JSONObject(responseText);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
	
        	JSONArray locationDetailsArray = null;
        	
	        if (resultObj != null) {
	            try {
	                  locationDetailsArray = (JSONArray) resultObj.get("results");
	            } catch (JSONException e) {
	                  e.printStackTrace();
	            }
	        }
	
	        JSONObject locationDetailsObj = null;
	        
	        // Only the first result is used; an empty or missing results array leaves the address
	        // as "".
	        if (locationDetailsArray != null && locationDetailsArray.length() > 0) {
	            try {
	                  locationDetailsObj = (JSONObject) locationDetailsArray.get(0);
	            } catch (JSONException e) {
	                  e.printStackTrace();
	            }
	        }
	        
	        if (locationDetailsObj != null) {
	            try {
	            	address = locationDetailsObj.getString("formatted_address");
	             
	            } catch (JSONException e) {
	                  e.printStackTrace();
	            }
	        } 
        } finally {
        	
            // Runs in the finally block, so the returned map carries an "address" key on every
            // normal return, holding "" whenever the lookup failed.
            data.put("address", address);
      }
		return data;
	}
	
	
	@Override
	protected void onPostExecute(Map<String, String> result) {

		// doInBackground returns a map on every normal return, so the listener still gets called,
		// with "" after a failure.
		if(result != null){
			
			if (_listener != null) {
				_listener.successfullyGetAddress(result.get("address"));
				
			}
		}
	}

}
