/*
 * Loads the network list and talks to channel controllers over HTTP. getNetworksList takes JSON
 * from a POST to the server when the device is online, otherwise from the app's saved copy,
 * otherwise from the bundled asset. Whatever came from the server or the asset is written back to
 * the saved file, so later offline calls read it. The address helpers then work on the returned
 * networks: one builds sorted "city, state" choices and the other filters by such a string.
 * Controller calls use GET with a query carrying a per-install UUID from shared preferences plus
 * the OS and device names, with 3-second connect and read timeouts.
 */
package tv.signet.eyesync.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import tv.signet.eyesync.model.beans.Channel;
import tv.signet.eyesync.model.beans.ControllerChannel;
import tv.signet.eyesync.model.beans.EyeSyncServer;
import tv.signet.eyesync.model.beans.Network;
import tv.signet.eyesync.util.EyeSyncUtils;

public class EyeSyncBO { 
		
	private static final String SERVER_ADDRESS = "http://api.channelguide.example";
	/**
	 * Used both as the name of the private internal file and as the name of the asset bundled with
	 * the app.
	 */
	private static final String LOCAL_JSON = "eyesync.json";
	
	/**
	 * Name of the SharedPreferences file that keeps the device UUID; DEVICE_UUID is its key there.
	 */
	private static final String EYESYNC_DEVICE = "eyesyncDevice";
	private static final String DEVICE_UUID = "deviceUUID";
					
	/**
	 * Create a list of all networks on server, or local file or assets json file
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Network> getNetworksList(Context context) throws JSONException, IOException {				
				
		// A null json marks each source as failed, so the next fallback is tried.
		String json = null;
		if (EyeSyncUtils.isOnline(context)) {			
			json = getJsonFromServerPost(SERVER_ADDRESS);
			if (json != null) {				
				// A successful download replaces the saved copy, so the file always holds the last
				// good list.
				saveJsonInLocalFile(context, json);
			} 
		}
		
		if (json == null) {
			json = getJsonFromFile(context);
			if (json == null) {
				json = getJsonFromAssets(context);
				// The asset is copied to the saved file, so later offline calls read the file and
				// not the asset.
				saveJsonInLocalFile(context, json);
			}
		}		
			
		// Content that is not a JSON object throws JSONException here, and the caller gets it; a
		// bad saved file is not skipped in favour of the asset.
		JSONObject networkJSONList = new JSONObject(json);
		
		GsonBuilder gson = new GsonBuilder();
		
		EyeSyncServer eyeSyncServer = gson.create().fromJson(networkJSONList.toString(), EyeSyncServer.class);
		
		List<Network> listNetworks = null;
		
		if (eyeSyncServer != null) {
			// A null result from Gson gives a null return, not an empty list.
			listNetworks = eyeSyncServer.getListNetworks();
			
			for (Network network : listNetworks) {
				// Each network gets the server's single asset path, which is shared by all
				// networks in one document.
				network.setImagePath(eyeSyncServer.getAssetPath());
				
			}
		}		
			
		return listNetworks;
	}
	
	/**
	 * get json string saved on local file
	 * 
	 * @return the json string, or null if it can't be read
	 */
	private String getJsonFromFile(Context context) {
		try {
			// On the first run the file does not exist yet; the FileNotFoundException is caught
			// silently and null sends the caller on to the asset.
			FileInputStream fis = context.openFileInput(LOCAL_JSON);
			   
			byte[] buf = new byte[1024];
		    int n;
		    ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
		    while ((n = fis.read(buf)) > -1)
		    	byteArr.write(buf, 0, n);
		
		    // Bytes are decoded with the platform default charset.
		    String jsonString = new String(byteArr.toByteArray()); 
		    byteArr.close();
		    fis.close();
		    
		    return jsonString;
			
		} catch (FileNotFoundException e) {			
		} catch (Exception e) {
			// Any other read error is printed and also gives null, so the caller falls back the
			// same way.
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Save json string on local file
	 * 	  
	 * @param context
	 * @param json
	 */
	private void saveJsonInLocalFile(Context context, String json) {
		FileOutputStream fos;
		try {
			// MODE_PRIVATE truncates and rewrites the file on each save; write failures are only
			// printed and never reach the caller.
			fos = context.openFileOutput(LOCAL_JSON, Context.MODE_PRIVATE);			
			fos.write(json.getBytes());
		    fos.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}			
	}
	
	/**
	 * Obtain all different addresses (city, state) list
	 * 
	 * @param listNetworks
	 * @return String[]
	 */
	public String[] getAddressesByNetworkList(List<Network> listNetworks) {
		ArrayList<String> listAddresses = new ArrayList<String>();
		
		for (Network network : listNetworks) {
			// Example: networks Austin/TX, Austin/TX and Boston/MA give the entries "Austin, TX"
			// and "Boston, MA", with the duplicate dropped by contains.
			String address = network.getCity() + ", " + network.getState(); 			
			if (!listAddresses.contains(address)) {
				listAddresses.add(address);
			}
		}
				
		// Plain String order is case-sensitive, so upper-case letters sort before lower-case ones.
		Collections.sort(listAddresses);		
		String[] array = new String[listAddresses.size()];
		listAddresses.toArray(array);		
	
		return array;	
	}
	
	/**
	 * Filter all networks by address: city and state 
	 * 
	 * @param listNetworks
	 * @param address
	 * @return
	 */
	public ArrayList<Network> filterNetworkListByAddress(List<Network> listNetworks, String address) {
		ArrayList<Network> listNetworksResult = new ArrayList<Network>();
		String splitDelimeter = ",";
		// Only the first two parts are used; "Austin, TX, US" still filters on "austin" and "tx".
		String[] results = address.split(splitDelimeter);
		
		if (results != null && results.length > 1) {		
			
			// Example: "Austin, TX" gives city "austin" and state "tx"; a network matches when its
			// city contains "austin" and its state contains "tx".
			String city = results[0].trim().toLowerCase(Locale.US);
			String state = results[1].trim().toLowerCase(Locale.US);
					
			for (Network network : listNetworks) {
				String networkCity = network.getCity().toLowerCase(Locale.US);
				String networkState = network.getState().toLowerCase(Locale.US);
				
				if (networkCity.contains(city) && networkState.contains(state)) {
					listNetworksResult.add(network);
				}
			}			
		} else {
			// One term with no comma, or a trailing comma such as "Austin," (split drops the empty
			// tail), matches on city or state; an empty string matches every network, because
			// every string contains "".
			String criteriaSearch = address.trim().toLowerCase(Locale.US);
					
			for (Network network : listNetworks) {
				String networkCity = network.getCity().toLowerCase(Locale.US);
				String networkState = network.getState().toLowerCase(Locale.US);
				
				if (networkCity.contains(criteriaSearch) || networkState.contains(criteriaSearch)) {
					listNetworksResult.add(network);
				}
			}						
		}
		
		return listNetworksResult;
	}
	
	/**
	 * get json string saved on asset folder
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private String getJsonFromAssets(Context context) throws IOException{
		// Any IOException here, such as a missing asset, reaches getNetworksList and its caller.
		InputStream is = context.getResources().getAssets().open(LOCAL_JSON);
	    byte[] buf = new byte[1024];
	    int n;
	    ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
	    
	    while ((n = is.read(buf)) !=  -1)
	    	byteArr.write(buf, 0, n);
	
	    String jsonStr = new String(byteArr.toByteArray()); 
	    byteArr.close();
	    is.close();
	    
	    return jsonStr;
	}
	
	/**
	 * get the channel list from controller
	 * 
	 * @param context
	 * @param serverURL
	 * @return
	 */
	public List<Channel> getChannelsFromController(Context context, String serverURL) {
		List<Channel> listChannel = new ArrayList<Channel>();
		
		// Everything from the first "CH" onward is removed; a URL with no "CH" is kept whole. The
		// trimmed URL is the base for the request, thumbnails and each channel's server URL.
		int channelPosition = serverURL.indexOf("CH");
		if (channelPosition != -1){
			serverURL = serverURL.substring(0, channelPosition);
		}
		
		String json = getJsonFromServerGet(serverURL,context);					
		// A failed request gives null and an unparsable body is caught below; both give an empty
		// list.
		if (json != null) {									
			try {					
				JSONObject channels = new JSONObject(json);
				
				Iterator<?> iter = channels.keys();
								
				while (iter.hasNext()) {
					try {
						// Each top-level key is the channel id, and its value is a JSON object
						// describing that channel.
						String key = (String) iter.next();
						String value = channels.get(key).toString();
						
						if (!value.isEmpty()) {
							Gson gson = new Gson();
					    	ControllerChannel controllerChannel = gson.fromJson(value, ControllerChannel.class);
					    	 
					    	//get the channel thumbnail
					    	controllerChannel.setChannelImage(serverURL + "/" + controllerChannel.getChannelImage());
					    	
					    	//convert controller channel info to channel bean
					    	Channel channel = new Channel();
					    	
					    	channel.setServerUrl(serverURL);
					    	channel.setChannelId(key);
					    	channel.setChannelImage(controllerChannel.getChannelImage());
					    	channel.setPolling(controllerChannel.getPolling());
					    	channel.setNetworkId(controllerChannel.getNetworkName());					    	
					    	channel.setName(controllerChannel.getTitle());					    	
					    	
					    	String multicastData[] = controllerChannel.getMulticastAddress().split(":");
					    	channel.setMulticastIp(multicastData[0]);
					    	channel.setMulticastPort(Integer.parseInt(multicastData[1]));
					    		
					    	String unicastData[] = controllerChannel.getUnicastAddress().split(":");
					    	channel.setUnicastIp(unicastData[0]);
					    	channel.setUnicastPort(Integer.parseInt(unicastData[1]));
					    	
					    	// The location IP is the same as the unicast IP.
					    	channel.setLocationIp(unicastData[0]);
					    	listChannel.add(channel);
						}						 
					} catch(Exception e){} // a malformed entry is skipped												        
				}				
			} catch (JSONException e) {}
		}
		
		// Sort channels on id				
		Comparator<Channel> comparator = new Comparator<Channel>() {
			@Override
			public int compare(Channel channel1, Channel channel2) {
				// Ids compare as strings, so "10" sorts before "9".
				return channel1.getChannelId().compareTo(channel2.getChannelId());
			}			
		};
		  
		Collections.sort(listChannel, comparator);
		
		return listChannel;		
	}	
	
	/**
	 * Get the device uuid, creating and storing one on first use
	 * @return
	 */
	private String getUUID(Context context){	
		SharedPreferences sharedPrefs = context.getSharedPreferences(EYESYNC_DEVICE, Context.MODE_PRIVATE);
		// The UUID is created on the first call and read from preferences after that, so every
		// request from this install carries the same id.
		String uuid = sharedPrefs.getString(DEVICE_UUID, null);

		if(uuid == null){
			uuid = UUID.randomUUID().toString();
			
			// commit writes the value before returning, so a second call right after sees the
			// stored value.
			sharedPrefs.edit().putString(DEVICE_UUID, uuid).commit();
		}
		return uuid;
		
	}
	
	/**
	 * Get json contents from network with GET method
	 * 
	 * @param address
	 * @param context
	 * @return
	 */
	private String getJsonFromServerGet(String address, Context context) {
	    HttpGet httpGet = null;
	    String networkURL = address;
	    // Query format is ?id=<uuid>&os=<os>&device=<device>; os and device are URL-encoded. If
	    // encoding throws, the request is still sent with id only.
	    networkURL = networkURL + "?id=" + getUUID(context);
	        	    
	    try {	    	 	    	
	    	networkURL = networkURL + "&os=" + URLEncoder.encode(EyeSyncUtils.getOSVersion(), "UTF-8");	    	
	    	networkURL = networkURL + "&device=" + URLEncoder.encode(EyeSyncUtils.getDeviceName(), "UTF-8");
	    	
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
	    
	    httpGet = new HttpGet(networkURL);		            
	    httpGet.setHeader("Content-type", "application/json");
	    
	    // 3 second timeout
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    int timeoutConnection = 3000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 3000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    InputStream inputStream = null;
	    String result = null;
	    
	    try {
	    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        HttpResponse httpResponse = httpClient.execute(httpGet);	            	            
	            
	        HttpEntity entity = httpResponse.getEntity();
	        inputStream = entity.getContent();  
	            
	        // The reader buffer is only 8 characters, so it reads in very small chunks.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	        StringBuilder sbStr = new StringBuilder();
	            
	        String line = null;
	        while ((line = reader.readLine()) != null)
	        {
	            // Every line, the last one included, gets a trailing "\n"; line breaks inside the
	            // body become "\n".
	            sbStr.append(line + "\n");
	        }	            
	        result = sbStr.toString();           
	    }	    
	    catch (Exception e) { }	    
	    finally {
	        try 
	        {
	            if (inputStream != null) {
	                inputStream.close();
	            }
	        }
	        catch (Exception squish) { }
	    }
	    return result;
	}
	
	/**
	 * Tell controller that the user changed channel
	 * 
	 * @param channel
	 * @param context
	 */
	public void sendChannelInformation(Channel channel, Context context) {
		// Nothing is sent unless the device is on Wi-Fi and the channel has both a server URL and
		// an id.
		if (!EyeSyncUtils.isWifiConnected(context) || channel == null || channel.getServerUrl() == null || channel.getChannelId() == null) return;
		
		HttpGet httpGet = null;
	    String networkURL = channel.getServerUrl() + "/" + channel.getChannelId();
	    networkURL = networkURL + "?id=" + getUUID(context);
	    
	    try {	
	    	networkURL = networkURL + "&os=" + URLEncoder.encode(EyeSyncUtils.getOSVersion(), "UTF-8");
	    	networkURL = networkURL + "&device=" + URLEncoder.encode(EyeSyncUtils.getDeviceName(), "UTF-8");
	    
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }	
	    
	    httpGet = new HttpGet(networkURL);		            
	    httpGet.setHeader("Content-type", "application/json");
	    
	    // 3 second timeout
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    int timeoutConnection = 3000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 3000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    try {
	    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    	httpClient.execute(httpGet);
	    	// the answer is not read; shutting down releases its connection
	    	httpClient.getConnectionManager().shutdown();
	    } catch (Exception e) { }
	}
		
	
	/**
	 * get json contents with POST method
	 * 
	 * @param address
	 * @return
	 */
	private String getJsonFromServerPost(String address){
	    // The POST carries no body, only the JSON content-type header.
	    HttpPost httppost = new HttpPost(address);
	    httppost.setHeader("Content-type", "application/json");
	    
	    // 3 second timeout
	    HttpParams httpParameters = new BasicHttpParams();
	    // Set the timeout in milliseconds until a connection is established.
	    int timeoutConnection = 3000;
	    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 3000;
	    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

	    InputStream inputStream = null;
	    String result = null;
	    
	    try {
	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	        HttpResponse httpResponse = httpClient.execute(httppost);
	        // An error status is no list: null keeps the saved file
	        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	        	return null;
	        }
	
	        HttpEntity entity = httpResponse.getEntity();
	
	        inputStream = entity.getContent();            	            
	            
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	        StringBuilder sbStr = new StringBuilder();
	            
	        String line = null;
	        while ((line = reader.readLine()) != null)
	        {
	            sbStr.append(line + "\n");
	        }	            
	        // Only the validation matters here; the parsed object is discarded and the raw text is
	        // returned.
	        new JSONObject(sbStr.toString()); // a body that is not JSON throws and gives null
	        result = sbStr.toString();           
	        
	    }
	    catch (Exception e) { }
	    finally {
	        try {
	        	if (inputStream != null) {
	            inputStream.close();
	        	}
	        }
	        catch (Exception squish) { }
	    }
	    // Null makes getNetworksList fall back to the saved file or the asset.
	    return result;
	}
}
