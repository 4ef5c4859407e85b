/*
 * Every instance starts with fixed js and droid entries.
 */
package lk.road.ajax;

public class RequestParams extends com.loopj.android.http.RequestParams{
	public RequestParams(){
		super();
		put("js","1");

		put("droid", "YOUR_DROID_KEY");
	}
}
