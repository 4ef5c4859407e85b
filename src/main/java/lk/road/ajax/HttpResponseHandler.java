package lk.road.ajax;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import lk.road.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every failure overload only logs the stack trace; the error body is dropped and nothing is
 * retried.
 */
public class HttpResponseHandler extends JsonHttpResponseHandler {
	@Override
	public void onFailure(Throwable e, JSONArray errorResponse) {
		DatabaseHelper.traffic_logger(Log.getStackTraceString(e));
	}
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		DatabaseHelper.traffic_logger(Log.getStackTraceString(e));
	}
	@Override
	public void onFailure(Throwable e) {
		DatabaseHelper.traffic_logger(Log.getStackTraceString(e));
	}
	@Override
	public void onFailure(Throwable e, String content) {
		DatabaseHelper.traffic_logger(Log.getStackTraceString(e));
	}
}
