/*
 * Stores each location carried in an incoming intent through the database helper; intents lacking
 * one are skipped, and save errors are logged, not thrown.
 */
package lk.road;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

public class TrackerService extends IntentService {
	protected void onHandleIntent(Intent intent){
		final Location loc = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
		if(loc != null){
			try{
				DatabaseHelper dbHelp = DatabaseHelper.helperFactory(this);
				dbHelp.savePoint(loc);
			}
			catch(Exception e){
				DatabaseHelper.traffic_logger(Log.getStackTraceString(e));
			}
		}
	}
    /**
     * The system instantiates the service through this constructor.
     */
    public TrackerService(){
    	super("TrackerService");
    }
    public TrackerService(String name) {
		super(name);
	}
}
