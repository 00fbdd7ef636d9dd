/*
 * Background task that geocodes free-text place names into latitude and longitude via the
 * geocoding endpoint under UrlConstants.MAPS_API_URL. doInBackground URL-encodes the text, runs a
 * blocking HTTP GET with 20-second timeouts, then walks results[0].geometry.location. Each step is
 * guarded, so a missing piece stops the walk. onPostExecute passes both values to the listener as
 * strings on the main thread, and "0.000" arrives for any value the lookup could not supply.
 */
package in.nortatec.safedriveapp.apis;

import android.net.ParseException;
import android.os.AsyncTask;

import in.nortatec.safedriveapp.interfaces.GetLatLongApiListener;
import in.nortatec.safedriveapp.webservices.UrlConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLatLongApi extends AsyncTask<String, Void, Map<String, String>> {

	/**
	 * May be null, in which case the coordinates are discarded.
	 */
	private GetLatLongApiListener _listener = null;


	public GetLatLongApi(GetLatLongApiListener listener) {

		_listener = listener;
	}

	@Override
	protected Map<String, String> doInBackground(String... params) {

		// Only the first argument is read; execute with no arguments throws
		// ArrayIndexOutOfBoundsException.
		String location 		= params[0];

		String encodedlocation = "";
		try {
			// Spaces become "+" and other unsafe characters percent escapes, e.g. "New Delhi"
			// becomes "New+Delhi".
			encodedlocation = URLEncoder.encode(location, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// These defaults reach the listener whenever the reply lacks a value.
		String latitude 		= "0.000";
		String longitude    	= "0.000";
		
		String urlString= UrlConstants.MAPS_API_URL + "geocode/json?" +
				"sensor=true&address=" + encodedlocation.trim();
        HttpGet getRequest = new HttpGet(urlString);

        HttpClient client = new DefaultHttpClient();
        
        // Connecting and reading each give up after 20000 ms.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
    	HttpConnectionParams.setSoTimeout(client.getParams(), 20000);
    	
    	HttpResponse response = null;
    	
    	try {
    		  // A network failure is only logged, leaving response null and the text below empty.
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
    	// Frees the client's connections once the body has been read or has failed.
    	client.getConnectionManager().shutdown();
    	
    	JSONObject resultObj = null;
    	try {
            // Empty text from a failed request makes this throw, leaving resultObj null and the
            // defaults in place.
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
        
        // Only the first match is used; an empty results array keeps the defaults.
        if(locationDetailsArray != null && locationDetailsArray.length() > 0){
            try {
                  locationDetailsObj = (JSONObject) locationDetailsArray.get(0);
            } catch (JSONException e) {
                  e.printStackTrace();
            }
        }

        JSONObject geometryObj = null;
        
        if(locationDetailsObj != null){
            try {
            	geometryObj = (JSONObject) locationDetailsObj.get("geometry");
            } catch (JSONException e) {
                  e.printStackTrace();
            }
        }
        
        JSONObject locationObj = null;
        
        if(geometryObj != null){
            try {
            	locationObj = (JSONObject) geometryObj.get("location");
            } catch (JSONException e) {
                  e.printStackTrace();
            }
        }
        
        // Latitude and longitude are read separately, so one missing field keeps only its own
        // default. A lat of 28.6139 becomes the string "28.6139" through concatenation.
        if(locationObj != null){
            try {
              	  latitude =  "" + locationObj.getDouble("lat");
              } catch (JSONException e) {
                    e.printStackTrace();
              }
              
              try {
              	longitude= "" + locationObj.getDouble("lng");
              } catch (JSONException e) {
                    e.printStackTrace();
              }
        }

		Map<String, String> data = new  HashMap<String, String>();
		// onPostExecute reads these two keys back.
		data.put("lat", latitude);
		data.put("lng", longitude);
		return data;
	}
	
	
	@Override
	protected void onPostExecute(Map<String, String> result) {

		// The map is never null here, so a listener always receives a pair, possibly the defaults.
		if(result != null){
			
			if(_listener!= null){
				_listener.successfullyGetLatLong(result.get("lat"), result.get("lng"));
			}
		}
	}
}
