/*
 * Builds request URLs for a remote API and turns its JSON replies into model lists. buildUrl joins
 * fragments from the shared AdManager string table with the resolved language, the encoded OS
 * version and device model, the default locale and a fixed "29", then appends the caller's
 * parameters. Each parse method reads one JSON array and returns the items read before the first
 * failure, never null. scaleBitmap shrinks a bitmap to fit a box while keeping its aspect ratio.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;

import app.model.Filter;
import app.model.ResultItem;
import app.model.TagCloudItem;

import com.evsaro.AdManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiHelper {
	/**
	 * Shared string table whose entries serve both as URL fragments and as JSON key names;
	 * buildUrl uses indexes 0 to 6 and the parsers use 18, 19, 20 and 22.
	 */
	static AdManager config = AdManager.getInstance();
	/**
	 * @return device manufacturer and model, url encoded
	 */
	public static String encodedDeviceModel() {
		String result="";
		try {
			// If encoding fails, the empty string is returned and that URL segment is left blank.
			result = URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param context application context
	 * @return the language that should be used to call the API.
	 */
	private static String resolveLanguage(Context context) {
		String result = Locale.getDefault().getLanguage();
		// test if user changed the API interface language.
		if(context!=null) {
			SharedPreferences prefs = context.getSharedPreferences("default",
					Context.MODE_PRIVATE);
			// A stored preference overrides the system language; a null context skips this and
			// keeps the locale language.
			result = prefs.getString("configLanguageApi", result);
		}
		// apply changes
		if (result.equals("fr")) {
			// French is mapped to "www" before the list check, so "fr" never reaches the lookup
			// even though LanguageNames contains it.
			result = "www";
		} else {
			// check the language exists in list
			for (Map.Entry<String, String> entry : LanguageNames.languages.entrySet()) {
				String key = entry.getKey();
				if(key.equals(result)) {
					return result;
				}
			}
			// unknown language, fallback to English
			result = "en";
		}
		return result;
	}

	/**
	 * Get API URL for the call specified.
	 * @param context application context
	 * @param action API call
	 * @param parameters parameters passed to the call
	 * @return API URL
	 */
	public static String buildUrl(Context context, String action, Map<String, String> parameters) {
		//init
		String url;
		//build the url
		url = config.apiStrings[0] + resolveLanguage(context) + config.apiStrings[1] + action + config.apiStrings[2] + encodedOsVersion() + config.apiStrings[3] + encodedDeviceModel() + config.apiStrings[4] + Locale.getDefault().toString() + config.apiStrings[5] + "29" + config.apiStrings[6];
		// Parameters are appended as &key=value in the map's iteration order, with only the value
		// encoded and the key added raw; a null map throws at size().
		if (parameters.size()>0) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) url += "&" + entry.getKey() + "=" + urlEncode(entry.getValue());
		}
		//return
		return url;
	}
    public static String urlEncode(String s) {
    	//init
    	String result;
    	//encode
    	try {
			result = URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Any failure, including a null argument, falls back to returning the input unchanged,
			// so null in gives null out.
			result = s;
			e.printStackTrace();
		} catch (Exception e) {
			result = s;
			e.printStackTrace();
		}
    	//return
		return result;
    }
	/**
	 * Prefixes the release string with "android" before encoding, so release "10" gives
	 * "android10"; on failure it returns the empty string.
	 */
	public static String encodedOsVersion() {
		String result="";
		try {
			result = URLEncoder.encode("android"+Build.VERSION.RELEASE,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static ArrayList<Filter> parseFilters(JSONObject root) {
		ArrayList<Filter> result = new ArrayList<Filter>();
		try {
			// The array key is fixed here, but the value and image keys come from the string
			// table. A missing key or wrong type ends the loop, and items already added are kept.
			JSONArray items = root.getJSONArray("list_filters");
			for(int i=0; i<items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Filter filter = new Filter();
				filter.setValue(item.getString(config.apiStrings[19]));
				filter.setName(item.getString("name"));
				filter.setImageUrl(item.getString(config.apiStrings[20]));
				result.add(filter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public static ArrayList<TagCloudItem> parseTagCloud(JSONObject root) {
		ArrayList<TagCloudItem> result = new ArrayList<TagCloudItem>();
		try {
			// Reads the array under table entry 18, the same key that parseResultItems uses.
			JSONArray items = root.getJSONArray(config.apiStrings[18]);
			for(int i=0; i<items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				TagCloudItem tagCloudItem = new TagCloudItem();
				tagCloudItem.setExpression(item.getString("expression"));
				tagCloudItem.setResultCount(item.getString("nb_results"));
				tagCloudItem.setCounter(item.getString("counter"));
				tagCloudItem.setRank(item.getString("rank"));
				tagCloudItem.setHash(item.getString("hash"));
				tagCloudItem.setFontSize(item.getString("font_size"));
				tagCloudItem.setFontColor(item.getString("font_color"));
				result.add(tagCloudItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public static ArrayList<ResultItem> parseResultItems(JSONObject root) {
		ArrayList<ResultItem> result = new ArrayList<ResultItem>();
		try {
			JSONArray items = root.getJSONArray(config.apiStrings[18]);
			for(int i=0; i<items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				ResultItem resultItem = new ResultItem();
				resultItem.setValue(item.getString(config.apiStrings[19]));
				resultItem.setName(item.getString("name"));
				resultItem.setImageUrl(item.getString(config.apiStrings[20]));
				resultItem.setTextCustom(item.getString("text_custom"));
				// extra is required as well: a missing key stops parsing at this item.
				resultItem.setExtra(item.getString(config.apiStrings[22]));
				result.add(resultItem);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	public static Bitmap scaleBitmap(Bitmap source, int maxWidth, int maxHeight, boolean filter) {
	    // A null source yields null.
	    Bitmap result = null;
	    if(source!=null) {
	        int scaledWidth = source.getWidth();
	        int scaledHeight = source.getHeight();
	        // An image already inside the box is returned as the same object, with no copy.
	        if(scaledWidth>maxWidth || scaledHeight>maxHeight) {
	            int newWidth = 0;
	            int newHeight = 0;
	            if(scaledWidth>maxWidth) {
	                newWidth = maxWidth;
	                // Example: a 400x200 source in a 100x100 box gives width 100 and height
	                // round(200*100/400)=50, which fits, so the result is 100x50.
	                newHeight = Math.round((float) scaledHeight * maxWidth / scaledWidth);
	            } else {
	                newWidth = scaledWidth;
	                newHeight = scaledHeight;
	            } 
	            // Second pass for images still too tall: a 50x300 source in a 100x100 box keeps
	            // 50x300 first, then width becomes round(100*50/300)=17 and height becomes 100.
	            if (newHeight>maxHeight) {
	                newWidth =  Math.round((float) maxHeight * newWidth / newHeight);
	                newHeight =  maxHeight;
	            }
	            // A side that rounds to 0, as with a very thin image, skips scaling and returns
	            // the source unchanged.
	            if (newWidth!=0 && newHeight!=0) {
	            	try {
			            result = Bitmap.createScaledBitmap(source, newWidth, newHeight, filter);
	            	} catch (OutOfMemoryError e) {
	            		e.printStackTrace();
	            		// On out of memory the source is returned untouched and is not recycled.
	            		return source;
	            	}
		            // The source is recycled after a successful scale, so callers must not use it
		            // again.
		            source.recycle();
	            } else {
	                result = source;
	            }
	        } else {
	            result = source;
	        }
	    }
	    return result;
	}
}
