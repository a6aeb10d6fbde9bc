package app.util;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The app's answer handler. A failure whose body is JSON or empty (a timeout, a dropped
 * connection) reaches the JSONObject form of onFailure; it is handed on to the String form that
 * the screens override, so every failure ends there.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
	}
}
