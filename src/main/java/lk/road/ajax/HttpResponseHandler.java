package lk.road.ajax;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import lk.road.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every failure overload only logs the stack trace; the error body is dropped and nothing is
 * retried. Callbacks run on the looper of the thread that made the handler, or on the main
 * looper when that thread has none; the queued callbacks hold the handler until they have run.
 */
public class HttpResponseHandler extends JsonHttpResponseHandler {
	private final Handler callbacks = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	@Override
	protected void postRunnable(Runnable r) {
		callbacks.post(r);
	}
	@Override
	protected void sendMessage(final Message message) {
		postRunnable(new Runnable() {
			public void run() {
				handleMessage(message);
			}
		});
	}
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
