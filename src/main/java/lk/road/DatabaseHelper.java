/*
 * Stores GPS points for the current trip in a local SQLite table and sends them to the server in
 * batches. It also serves as the JavaScript bridge for a WebView and as the fused location client.
 * helperFactory returns one shared instance, and static atomics hold the track id, upload flags
 * and start state. savePoint inserts rows and, once enough are pending and the back-off interval
 * has passed, starts upload_multiple_points. That method posts deflated JSON through post_it,
 * whose handler routes replies to aquery_success or aquery_fail, which flag, delete or re-key
 * rows. startTracking must run first, because points are stored only while the track id is not -1.
 */
package lk.road;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterInputStream;

import lk.road.ajax.HttpResponseHandler;
import lk.road.ajax.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through helperFactory. It also receives the Play services connection callbacks, so
 * onConnected decides whether location updates run.
 */
public class DatabaseHelper extends SQLiteOpenHelper  implements 
	GoogleApiClient.ConnectionCallbacks, 
	GooglePlayServicesClient.OnConnectionFailedListener,
	GoogleApiClient.OnConnectionFailedListener{
	public final static boolean USE_MOCK = false;
	/**
	 * With USE_MOCK false this evaluates to false.
	 */
	public final static boolean DEBUG = false || USE_MOCK;
	//constants
	public final static String DATABASE_NAME = "trips";
	public final static String POINTS_TABLE_NAME = "location_points";

	/**
	 * These column indexes follow the column order in onCreate, so fetch_row can read SELECT *
	 * cursors by position.
	 */
	public final static int COL_TIMESTAMP = 0;
	public final static int COL_LATITUDE = 1;
	public final static int COL_LONGITUDE = 2;
	public final static int COL_ALTITUDE = 3;
	public final static int COL_ACCURACY = 4;
	public final static int COL_SPEED = 5;
	public final static int COL_BEARING = 6;
	@SuppressWarnings("unused")
	public final static int COL_FLAGS = 7; //0x2 = uploaded to server
	public final static boolean LIVE_SERVER = true;
	/**
	 * && binds tighter than ||, so this is USE_MOCK || (DEBUG && !LIVE_SERVER), which is false
	 * with the current constants.
	 */
	public final static boolean DEBUG_REDIRECT = USE_MOCK || DEBUG && !LIVE_SERVER;
	
	/**
	 * upload_completed sets this bit in flags. Queries treat a row as not yet uploaded when flags
	 * & mask = 0 and the mask includes this bit.
	 */
	public final static int DBF_UPLOADED = 0x2;
	
	private final static boolean showingDebugToast = false;
	
	public final static int STATE_NONE = 0; //no pending action to start or stop the track
	public final static int STATE_PENDING = 2;  //waiting for server to reply with track id
	public final static int STATE_COMPLETED = 3; //track started, ok state to start publishing points.
	/**
	 * Goes from NONE to PENDING in startTrackNotifyServer and to COMPLETED when the server
	 * acknowledges a non-residual start. It returns to NONE on reset, on pullout, or when more
	 * than 1600 points pile up while an upload is in flight.
	 */
	private static AtomicInteger state_startTrack = new AtomicInteger(STATE_NONE);

	/**
	 * Allows only one batch upload at a time. It is claimed by compareAndSet in
	 * upload_multiple_points and cleared by the reply handlers, on failure, or when the upload
	 * thread throws.
	 */
	private static AtomicBoolean uploading = new AtomicBoolean(false);
	private static AtomicBoolean state_changeRequest = new AtomicBoolean(false); //waiting to change track id of overflowing residues
	/**
	 * While true, savePoint drops incoming points. aquery_fail sets it while it re-keys rows to a
	 * new track id.
	 */
	private static AtomicBoolean trackPaused =  new AtomicBoolean();
	
	/**
	 * Id of the orphan track whose residue is being sent. Any value <= 0 means none, which lets
	 * upload_residue pick the next one.
	 */
	private static long residualTrack = -1l;
	private static String cookie = "";
	
	/**
	 * savePoint considers an upload only when counter exceeds this, so from the 201st pending
	 * point.
	 */
	private static int BULK_UPLOAD_LIMIT = 200;
	public static int UPLOAD_MIN_INTERVAL = 150000;//how long to wait between SAVING a point and uploading;
	
	/**
	 * -1 means not tracking. The value is mirrored in preferences under "trackId", which
	 * getTrackId and isTracking read.
	 */
	private static AtomicLong trackId = new AtomicLong(-1);
	/**
	 * Timestamp of the newest point the server confirmed for the current track. It is also the
	 * lower bound for the rows selected for the next batch.
	 */
	private static long lastUploadTime = 0;
	/**
	 * Rows per request. A residue reply with exactly this many points triggers another residue
	 * upload.
	 */
	private static final int MAX_UPLOAD_SIZE = 400;
	/**
	 * Each failure doubles backOffCount and sets backOffDelay to backOffCount * 5000 ms, giving 10
	 * s, 20 s, 40 s and so on. Any non-null reply resets both.
	 */
	private static int backOffCount = 1;
	private static int backOffDelay = 0;
	
	/**
	 * Raising this number makes onUpgrade drop and recreate the table, which discards all stored
	 * points.
	 */
	static private int dbVersion = 91;
	static DatabaseHelper help = null;
	
	/**
	 * Lets authCheck launch the Road activity only once per process.
	 */
	static boolean firstRun = true;

	private static long minTimeMillis = 2500;
	private static long minDistanceMeters = 0;
	public static float minAccuracyMeters = 50;

	private boolean authenticated = false;
	private String authUser = null;
	private Context context;
	/**
	 * Rows saved for the current track that are not yet confirmed as uploaded. upload_completed
	 * lowers it and clamps it at 0.
	 */
	private int counter = 0;
	protected Location lastPoint = null;
	/**
	 * Running track length in meters from Location.distanceTo. It is sent with each batch as
	 * "distance".
	 */
	protected float distance = 0;
	
	//for google location api V2 
	LocationRequest mLocationRequest = null;
	GoogleApiClient googleApiClient = null;
	PendingIntent mPendingIntent;
	private int lastStatus = 0;

	/**
	 * compareAndSet replaces only -1, so a track id already held in memory by the static field
	 * wins over the stored one. The ClassCastException fallback reads a value that was stored as
	 * an int.
	 */
	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, dbVersion);
		this.context = context;

		if (context != null) {
			// Kept in the field, which get/savePreference and authCheck read.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			//trackId
			try {
				trackId.compareAndSet(-1, prefs.getLong("trackId", -1));
			} catch (ClassCastException cce) {
				trackId.compareAndSet(-1, prefs.getInt("trackId", -1));
			}
			//authenticated 
			authenticated = prefs.getBoolean("authenticated", false);
		}

		// Starting 100 s in the past means the first batch still waits. For example, with
		// UPLOAD_MIN_INTERVAL at 150000, a point taken right after construction gives sinceLast =
		// 100000, so another 50 s must pass.
		if (lastUploadTime == 0) {
			lastUploadTime = System.currentTimeMillis() - 100000;
		}
		// cookieStore is both the HTTP cookie store given to each client and the lock for token
		// reads and writes.
		cookieStore = new CSRF(context.getApplicationContext());
	}
	/**
	 * Returns the existing client if it is connected or connecting. Otherwise it builds and
	 * connects a new one when Play services are available, and returns null when they are not.
	 * Connection completes asynchronously in onConnected, which requests or removes updates.
	 */
	public GoogleApiClient connectLocationClient() {
		GoogleApiClient retVal = null;
		
		if(googleApiClient!=null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
			retVal = googleApiClient;
		}
		else if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)==ConnectionResult.SUCCESS) {
	
			googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
			googleApiClient.connect();
			
			// The frequency preference is a string of milliseconds. "-1" falls back to
			// minTimeMillis (2500 ms). The interval and the fastest interval are set to the same
			// value.
			String refreshSetting = (String) getPreference(R.string.pref_updatefreq, "-1");
			long refreshPeriod = refreshSetting.equals("-1") ? minTimeMillis : Long.parseLong(refreshSetting);
			mLocationRequest = LocationRequest.create();
		    // Set the update interval
		    mLocationRequest.setInterval(refreshPeriod);
		    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		    mLocationRequest.setFastestInterval(refreshPeriod);
		    
			traffic_logger("CONNECT fused location called");
			retVal = googleApiClient;
		}
		else {
			
			//no play services available
		}
		return retVal;
	}
	
	/**
	 * Acts only on a connected client. Clearing mLocationRequest means the next
	 * connectLocationClient rebuilds it from the current preference.
	 */
	public void disconnectLocationClient() {
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)==ConnectionResult.SUCCESS) {
			if(googleApiClient!=null && googleApiClient.isConnected()) {
				googleApiClient.disconnect();
				mLocationRequest = null;
				traffic_logger("disCONNECT fused location called");
			}
		}
	}
	/**
	 * Lazy singleton. The context from the first call is kept for every later caller.
	 */
	static public DatabaseHelper helperFactory(Context context) {
		if (help == null)
			help = new DatabaseHelper(context);
		return help;
	}

	/**
	 * Moves only rows without the uploaded bit from oldTrk to newTrck, so rows already confirmed
	 * keep their old id. Errors are logged and swallowed.
	 */
	public void changeTrackId(long newTrck, long oldTrk) {
		try {
			String q = "UPDATE "
					+ POINTS_TABLE_NAME
					+ " SET trackId = "
					+ newTrck
					+ " WHERE flags & "
					+ DBF_UPLOADED
					+ " = 0 and trackId = "
					+ oldTrk;
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(q);

			// change the trackId of the not yet uploaded points in local db
			traffic_logger(q);
		} catch (Exception e) {
			printStackTrace(e);
		}
	}
	
	protected void printStackTrace(Throwable e) {
		traffic_logger(Log.getStackTraceString(e));
	}

	/**
	 * Uses commit, which writes synchronously, so getTrackId and isTracking, which read
	 * preferences, see the new value at once.
	 */
	public void setTrackId(long trck) {
		trackId.set(trck);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("trackId", trck);
		edit.commit();
		traffic_logger("STARTING : new track id = " + trck);
	}

	/**
	 * Returns 0 when the query yields no row or throws.
	 */
	public long getLastTrackId() {
		long l = 0;
		try {
			String query1 = "SELECT MAX(trackId) FROM " + POINTS_TABLE_NAME;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor1 = db.rawQuery(query1, null);

			if (cursor1 != null) {
				if (cursor1.moveToFirst()) {
					l = cursor1.getLong(0);
				}
				cursor1.close();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}
		return l;
	}

	/**
	 * gm_timestamp is the primary key, so a second point with the same millisecond fails to insert
	 * and savePoint only logs it. New rows start with flags 0, meaning not uploaded.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ POINTS_TABLE_NAME
				+ " (gm_timestamp long PRIMARY KEY, latitude REAL, longitude REAL,altitude REAL, accuracy REAL, speed REAL, bearing REAL,flags INTEGER DEFAULT 0, trackId UNSIGNED LONG DEFAULT -1, provider CHAR(12));");
	}

	/**
	 * Any older schema is dropped rather than migrated.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < dbVersion) {
			traffic_logger("On update called old = " + oldVersion + " new = "
					+ newVersion);
			db.execSQL("DROP TABLE IF EXISTS " + POINTS_TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Stores a location point for the current track and starts a bulk upload
	 * once enough points have been collected.
	 */
	public void savePoint(Location loc) {

		// Points arriving while paused or with no active track are discarded, not queued.
		if (!trackPaused.get() && trackId.get() != -1) {
			StringBuffer queryBuf = new StringBuffer();
			long tstamp = loc.getTime();
			// Optional Location fields that are absent are stored as SQL NULL. The AtomicLong
			// trackId is appended through its toString, which is its numeric value.
			queryBuf.append("INSERT INTO "
					+ POINTS_TABLE_NAME
					+ " "
					+ " (gm_timestamp,latitude,longitude,altitude,accuracy,speed,bearing,provider,trackId) VALUES ('"
					+ tstamp + "'," + loc.getLatitude() + ","
					+ loc.getLongitude() + ","
					+ (loc.hasAltitude() ? loc.getAltitude() : "NULL") + ","
					+ (loc.hasAccuracy() ? loc.getAccuracy() : "NULL") + ","
					+ (loc.hasSpeed() ? loc.getSpeed() : "NULL") + ","
					+ (loc.hasBearing() ? loc.getBearing() : "NULL") + ",'"
					+ loc.getProvider() + "'," + trackId + ");");

			try {
				SQLiteDatabase db = getWritableDatabase();
				db.execSQL(queryBuf.toString());
				counter++;
				traffic_logger(trackId + ": Counter = " + counter);
				// Distance grows only for points newer than lastPoint. An out-of-order point is
				// still saved but neither counted nor kept as lastPoint.
				if (lastPoint != null) {
					if (tstamp > lastPoint.getTime()) {
						float d = loc.distanceTo(lastPoint);
						distance += d;
						lastPoint = loc;
					}
				} else
					lastPoint = loc;

				// Example: counter 201, point 160000 ms after lastUploadTime, backOffDelay 0. Then
				// 160000 > 150000 and, if online, a batch starts. After one failure the delay is
				// 10000, so more than 160000 is needed.
				if (counter > BULK_UPLOAD_LIMIT) {
					long sinceLast = tstamp - lastUploadTime;
					long interval = backOffDelay + UPLOAD_MIN_INTERVAL;
					if (sinceLast > interval && checkConnectivity(context))
						upload_multiple_points();
				}

			} catch (Exception e) {
				printStackTrace(e);
			}
		}
	}

	/**
	 * Reads by column index; compact mode leaves out speed and altitude. On JSONException it
	 * returns null, which makes create_JSONArray stop.
	 */
	public JSONObject fetch_row(Cursor cursor, boolean compact) {
		JSONObject obj = new JSONObject();

		try {
			obj.put("gmTime", cursor.getString(COL_TIMESTAMP));
			obj.put("lat", cursor.getFloat(COL_LATITUDE));
			obj.put("lng", cursor.getFloat(COL_LONGITUDE));
			obj.put("acc", cursor.getFloat(COL_ACCURACY));
			obj.put("bearing", cursor.getFloat(COL_BEARING));
			if (!compact) {
				obj.put("speed", cursor.getFloat(COL_SPEED));
				obj.put("alt", cursor.getFloat(COL_ALTITUDE));
			}
		} catch (JSONException e) {
			obj = null;
		}
		return obj;

	}

	public JSONArray get_points_to_upload() throws SQLiteException {
		return get_points_to_upload(trackId.get());
	}

	/**
	 * Returns null for ids <= 0. The mask 22 covers bits 0x2, 0x4 and 0x10. For a track other than
	 * the current one, getLastUploadTime gives 0, so every unflagged row qualifies, oldest first
	 * and at most 400.
	 */
	public JSONArray get_points_to_upload(long tId) throws SQLiteException {
		JSONArray points = null;
		if (tId > 0) {
			String q = "SELECT * FROM " + POINTS_TABLE_NAME
					+ " WHERE trackId = " + tId + " AND gm_timestamp > "
					+ getLastUploadTime(tId)
					+ " AND flags & 22 = 0 ORDER BY gm_timestamp LIMIT "
					+ MAX_UPLOAD_SIZE;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(q, null); // Selects rows we need to upload

			points = create_JSONArray(cursor, false);
			cursor.close();
		}
		return points;
	}

	/**
	 * For the current track with a newer acknowledgement, rows up to that timestamp are flagged as
	 * uploaded and kept for cleanUp_tables. For residue or stale acknowledgements they are
	 * deleted. Only the current track's counter is reduced, for example 250 - 400 clamped to 0.
	 */
	public void upload_completed(long lastPointTimestamp, int uploadCount, long tId) {
		try {
			String q;
			if (lastUploadTime < lastPointTimestamp && trackId.get() == tId) {
				lastUploadTime = lastPointTimestamp;
				q = "UPDATE " + POINTS_TABLE_NAME + " SET " + " flags = flags | " + DBF_UPLOADED	
					+ " WHERE gm_timestamp <= " + lastPointTimestamp + " AND trackId = "+trackId;
			} else
				q = "DELETE FROM " + POINTS_TABLE_NAME
						+ " WHERE gm_timestamp <= " + lastPointTimestamp + " AND trackId = " + tId;

			SQLiteDatabase db = getWritableDatabase();
			db.execSQL(q);
			if(tId == trackId.get()) {
				counter -= uploadCount;
				if(counter<0)
					counter = 0;
			}
				
		} catch (SQLException e) {
			printStackTrace(e);
		}

	}

	/**
	 * Returns an empty array for a null or empty cursor. It stops at the first row that fails to
	 * convert, keeping the rows before it.
	 */
	protected JSONArray create_JSONArray(Cursor cursor, boolean compact) {
		JSONArray points = new JSONArray();
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				JSONObject point = fetch_row(cursor, compact);
				if (point == null)
					break;
				else
					points.put(point);
			} while (cursor.moveToNext());
		}
		return points;
	}

	/**
	 * Highest track id other than the current one that still has rows clear of mask 22. Returns -1
	 * if the query throws.
	 */
	public long getOrphanedTrack() {
		String query1 = "SELECT MAX(trackId) "
			+ "FROM " + POINTS_TABLE_NAME 
			+ " WHERE  trackId != "  + trackId+ " and flags & " 
			+ 22 + " = 0 ";

		Cursor cursor1;
		long orphan = -1;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor1 = db.rawQuery(query1, null);

			if (cursor1 != null) {
				if (cursor1.moveToFirst()) {
					orphan = cursor1.getLong(0);
				}
				cursor1.close();

			}
		} catch (Exception e) {
			printStackTrace(e);
		}

		return orphan;
	}

	/**
	 * Starts a residue upload only when none is running and no batch upload is in flight.
	 * residualTrack is set before the thread starts and reset to 0 by the reply handlers, which
	 * lets the next call find the next orphan.
	 */
	public boolean upload_residue() {
		boolean retVal = false;
		if (residualTrack <= 0 && !uploading.get()) {
			residualTrack =getOrphanedTrack();

			traffic_logger("Residual upload is called, current residual track is "
					+residualTrack + " CSRF = "+getCSRFToken());

			if (residualTrack > 0) {
				Thread thrd = new Thread(new Runnable() {
					public void run() {
						try {
							JSONArray points = get_points_to_upload(residualTrack);
							if (points != null) {
								RequestParams params = new RequestParams();
								params.put("act", "close");
								params.put("residual", "true");
								params.put("trackId", Long.toString(residualTrack));								
								
								params.put("gzipped", compress_points( points));
								// The "close" action makes the server reply with a "close" event,
								// which aquery_success handles for residue.
								post_it(params, residualTrack);
							}
						} catch (Exception e) {
							printStackTrace(e);
						}
					}
				});
								
				thrd.start();
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Tracks other than the current one get 0, so their residue query starts from the beginning.
	 */
	public long getLastUploadTime(long tId)
	{
		long retVal = 0;
		if(trackId.get() == tId)
			retVal = lastUploadTime;
		
		return retVal;
	}
	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The since value is bound as a query argument. The result is up to 200 compact points of the
	 * current track after that timestamp.
	 */
	@JavascriptInterface
	public String getLocationPoints(String since) {

		SQLiteDatabase db = getReadableDatabase();
		String q = "SELECT * FROM " + POINTS_TABLE_NAME
				+ " WHERE gm_timestamp > ? AND trackId = " + trackId
				+ " ORDER BY gm_timestamp LIMIT 200";
		Cursor cursor = db.rawQuery(q, new String[] { String.valueOf(since) });

		JSONArray points = create_JSONArray(cursor, true);

		cursor.close();

		return points != null ? points.toString() : null;
	}

	@JavascriptInterface
	public String getFirstPoint() {
		return getFirstPoint(trackId.get());
	}

	/**
	 * Returns the oldest row of the given track as JSON, or null if there is none or the query
	 * throws.
	 */
	@JavascriptInterface
	public String getFirstPoint(long fetchTrckId) {
		String retVal = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM " + POINTS_TABLE_NAME
					+ " WHERE trackId = " + fetchTrckId
					+ " ORDER BY gm_timestamp LIMIT 1", null);

			if (cursor != null && cursor.moveToFirst()) {
				JSONObject json = fetch_row(cursor, false);
				cursor.close();
				retVal = json.toString();
			} else {
				cursor.close();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}

		return retVal;
	}

	/**
	 * When not tracking, it returns the position that onConnected cached in preferences. Otherwise
	 * it returns the newest stored row of the current track, or null.
	 */
	@JavascriptInterface
	public String getLastSavedLocation() {
		try {
			if (!isTracking()) {// we are not tracking so just again return the last
								// location from the shared pref
				return (String) getPreference(R.string.pref_last_pos, null);
			}
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM " + POINTS_TABLE_NAME
					+ " WHERE trackId = " + trackId
					+ " ORDER BY gm_timestamp DESC LIMIT 1", null);

			if (cursor != null && cursor.moveToFirst()) {
				JSONObject json = fetch_row(cursor, false);
				cursor.close();
				return json.toString();
			} else{
				cursor.close();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}

		return null;
	}

	/**
	 * Prefers the fused provider's last fix. Failing that, it scans every provider's cached fix
	 * from the last five minutes and keeps the one with the smallest accuracy radius. For example,
	 * a GPS fix at 10 m beats a network fix at 40 m. gmTime is the current time, not the time of
	 * the fix.
	 */
	@JavascriptInterface
	public String getLastKnownLocation() {
		String retVal = null;
		try {

			long lastUpdate = Long.MIN_VALUE;
			Location result = null;
			float accuracy = Float.MAX_VALUE;
			
			//try fused location
			googleApiClient = connectLocationClient();
			// connectLocationClient returns null when Play services are unavailable; the location
			// manager below is asked instead.
			if(googleApiClient!=null && googleApiClient.isConnected()) {
				traffic_logger("Fused location");
				result = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			}
			else if(googleApiClient!=null)
				googleApiClient.connect();
			
			// lets check only in the cached locations using manager
			if(result == null) {
				LocationManager locationManager = (LocationManager)  context.getSystemService(Context.LOCATION_SERVICE);
				List<String> matchingProviders = locationManager.getAllProviders();
				long interval = System.currentTimeMillis() - (5 * 60 * 1000);
				for (String provider : matchingProviders) {
					Location location = locationManager.getLastKnownLocation(provider);				
					if (location != null) {
						float acc = location.getAccuracy();
						long time = location.getTime();
		
						if (time > interval) {
							if (acc < accuracy) {
								result = location;
								accuracy = acc;
		
								lastUpdate = time;
							} else if (accuracy == Float.MAX_VALUE && time > lastUpdate) {
								result = location;
								lastUpdate = time;
							}
						}
					}
				}
			}
			// if we have a location return it
			if (result == null) {
				retVal = getLastSavedLocation();
			} else {
				JSONObject obj = new JSONObject();
				obj.put("lat", result.getLatitude());
				obj.put("lng", result.getLongitude());
				obj.put("gmTime", System.currentTimeMillis());
				retVal = obj.toString();
			}
		} catch (Exception e) {
			printStackTrace(e);
		}
		return retVal;
	}

	/**
	 * Besides clearing the counters, setting residualTrack to 0 lets upload_residue choose a new
	 * orphan.
	 */
	protected void resetTrackData() {
		uploading.set(false);
		counter = 0;
		setTrackId(-1);
		residualTrack = 0;
		state_startTrack.set(STATE_NONE);
	}
		
	/**
	 * Shifts the current time in milliseconds left by 22 bits and ORs in a random value below
	 * 0x800000. The result stays positive while the millisecond count fits in 41 bits.
	 */
	public long generate_track_number() {
		Random r = new Random();
		int v = r.nextInt(0x800000); // private ids are from 0 to 0x800000
		return (System.currentTimeMillis()<<22) | v ;

	}
	
	/**
	 * Order matters here. resetTrackData sets the id to -1, then cleanUp_tables deletes rows with
	 * id -1 and old uploaded rows. Next a fresh id is set and the state is NONE so the start
	 * request is sent. Connecting last lets onConnected see isTracking true and request updates.
	 */
	public void startTracking() {
		if (checkConnectivity(context)) {
			resetTrackData();
			cleanUp_tables();
			setTrackId(generate_track_number());//important
			state_startTrack.set(STATE_NONE);
			startTrackNotifyServer(trackId.get());
			
			connectLocationClient();
			
		} else {
			Intent i = new Intent(context, NetworkActivity.class);
			context.startActivity(i);
		}

	}
		
	/**
	 * Setting the id to -1 first makes the finished track count as an orphan for upload_residue.
	 * It also makes onConnected remove updates if the connection completes later.
	 */
	public void stopTracking() {
		setTrackId(-1);//important
		upload_residue();
		distance = 0;
		lastPoint = null;
		
		// This may build and connect a client when none is connected yet. onConnected then removes
		// updates because tracking is off.
		GoogleApiClient locClient = connectLocationClient(); //disconnect here to stop location updates
		if(locClient!=null && locClient.isConnected()) {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,mPendingIntent);
				locClient.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
	
	/*
	 *  Returns true if it's now tracking.
	 */
	@JavascriptInterface
	public boolean isTracking() {
		// check preference setting
		return getTrackId() != -1;
	}
		
	private CSRF cookieStore;
	/**
	 * A null url falls back to the base URL. The token is extracted under the cookieStore lock
	 * that getCSRFToken also uses.
	 */
	public void setCookie(String ck, String url) {
		cookie = ck;
		if(url==null)
			url = getBaseUrl();
		synchronized (cookieStore) {
			cookieStore.token_from_cookie(ck, url);
		}	
	}

	@JavascriptInterface
	public String getCSRFToken() {
		synchronized (cookieStore) {
			return cookieStore.getToken();
		}
	}

	@JavascriptInterface
	public String getCookie() {
		return cookie; 
	}

	/**
	 * DeflaterInputStream compresses lazily as the request body is read. It produces a zlib-format
	 * deflate stream of the JSON text's bytes in the platform default charset.
	 */
	public InputStream compress_points(JSONArray points) throws IOException { 
		return new DeflaterInputStream ( new ByteArrayInputStream ( points.toString().getBytes() ));	
	}

	/**
	 * At most one batch is in flight. If one already is and more than 1600 points are pending,
	 * uploading and the start state are forced back to their idle values, so a later call can
	 * start again.
	 */
	public void upload_multiple_points(){
		//check uploading
		if(uploading.compareAndSet(false, true)) {
			Thread thrd = new Thread(new Runnable() {
				public void run() {
					try {
						JSONArray points = get_points_to_upload();
						if (points != null) {
							RequestParams params = new RequestParams();
							params.put("act", "record"); 
							params.put("distance", Float.toString(distance));
						
							params.put("gzipped", compress_points( points));
							post_it(params, trackId.get());
						}
					} catch (Exception e) {
						// Clearing the flag here matters because no HTTP reply will arrive to
						// clear it.
						traffic_logger("This one is handled: "+e.getMessage());
						uploading.set(false);
					}
				}
			});
			thrd.start();
		}
		else {
			checkConnectivity(context);
			if(counter>1600) {
				state_startTrack.set(STATE_NONE);
				uploading.set(false);
			}
		}
	}
	/**
	 * Any non-null reply resets the back-off, and "status" equal to "Ok" selects the success path.
	 * On failure the in-flight flag and a matching residual track are released before the back-off
	 * doubles. A null errorResponse makes the log line throw, and that NullPointerException is
	 * caught after the back-off is already applied.
	 */
	public void post_it(RequestParams params,final long trk) {
		AsyncHttpClient client = httpClientFactory();
		client.post(get_trip_url(trk),	params, 
				new HttpResponseHandler(){
					@Override
					public void onSuccess(JSONObject json) {
						if(json!=null) {
							backOffCount = 1;
							backOffDelay = 0;

							try {
								if(json.getString("status").equals("Ok"))
									aquery_success(json);
								else
									aquery_fail(json);
									
								
								}
							 catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					public void onFailure(java.lang.Throwable e,
										  org.json.JSONObject errorResponse) {
						super.onFailure(e, errorResponse);
						try {
							uploading.compareAndSet(true, false);
							if(trk == residualTrack)
								residualTrack = 0;
							backOffCount *= 2;
							backOffDelay = backOffCount * 5000;
							printStackTrace(e);
							traffic_logger("JavascriptInterFace.Ajax "	+ errorResponse.toString());

						} catch (NullPointerException npe) {
							traffic_logger("road.lk ",
									"Error - there was some kind of HTTP error but " +
									"we didn't get a reply so it's probably a network error");
						}
						
					}
				});
	}	
	/**
	 * A "start" event with message "login" triggers a re-check of authentication through the
	 * activity's helper, or else stops tracking. Replies for other events are handled by their
	 * message: "duplicates", "not found", or anything else.
	 */
	public void aquery_fail(JSONObject json) throws JSONException {
		
		if(json.getString("event").equals("start")) {
			if(json.getString("message").equals("login")) {
				//We are logged out here, can't start tracking.
				if(context instanceof BaseActivity) {
					traffic_logger("Should try to reauth");
					DatabaseHelper help = ((BaseActivity)context).getDatabaseHelper();
					authCheck(context,help,true);
				}
				else {
					traffic_logger("Why we no reauth? "+String.valueOf(context.getClass()));
					pullout();
				}
			}
		}
		else {
			//cleanup residues
			if(json.getString("message").equals("duplicates")) {
				uploading.set(false);
				if(!json.getBoolean("residual")) {
					upload_completed(json.getLong("lastUpload"), 0, json.getLong("trackId"));
				} else {
					traffic_logger("Duplicates for residual Track "+json.getLong("trackId")+" last "+json.getLong("lastUpload"));
					upload_completed(json.getLong("lastUpload"), 0, json.getLong("trackId"));
					residualTrack = 0;
					upload_residue();
				}
			} 
			//change wrong track id in our db
			else if(json.getString("message").equals("not found")) {
				// Saving is paused while a fresh id is set first. Only then are unuploaded rows
				// moved from the id the server rejected to the new one, so points saved meanwhile
				// are not left under the rejected id.
				if(!json.getBoolean("residual")) {
					trackPaused.set(true);
					state_changeRequest.set(false);
					setTrackId(generate_track_number());
					changeTrackId(trackId.get(), json.getLong("trackId"));
					trackPaused.set(false);
					uploading.set(false);
				}
				else {
					// Residue rows get a fresh id, so getOrphanedTrack can return them again
					// later.
					changeTrackId(generate_track_number(),json.getLong("trackId"));
					residualTrack = 0;
				}
			}
			else {			
				upload_completed(json.getLong("lastUpload"), 0, json.getLong("trackId"));
			
				residualTrack = 0;
				upload_residue();
			}		
		}
	}
	
	/**
	 * uploadCount is assigned inside the calls so the close branch can compare it with
	 * MAX_UPLOAD_SIZE.
	 */
	public void aquery_success(JSONObject json) throws JSONException {
		int uploadCount = 0;
		if(json.getString("event").equals("start")) {			
			uploading.set(false);
			// For a residual start, the reply's trackId replaces oldTrack on the unuploaded rows.
			// A normal start marks the track as ready and begins the first batch.
			if(json.getBoolean("residual")) {
				residualTrack = 0;
				changeTrackId(json.getLong("trackId"),json.getLong("oldTrack"));
				state_changeRequest.set(false);
			} else {
				state_startTrack.set(STATE_COMPLETED);
				upload_multiple_points();
			}
			trackPaused.set(false);
			upload_residue();
			
		} 
		else if(json.getString("event").equals("record")) {
			// The acknowledgement is applied only if this upload was still marked in flight. This
			// prevents a reply from being applied after the flag was reset.
			if(uploading.compareAndSet(true, false)) {
				upload_completed(json.getLong("lastUpload"), uploadCount =json.getInt("points"),json.getLong("trackId"));
			}
			
			uploading.set(false); 
		} 
		else if(json.getString("event").equals("close") && residualTrack> 0 ) {
			
			upload_completed(json.getLong("lastUpload"), uploadCount =json.getInt("points"), residualTrack);
		
			residualTrack = 0;
			if(uploadCount == MAX_UPLOAD_SIZE)
				upload_residue();//LETS DO THIS IN CASE THERE is more than 400 residues
		}
	}
	
	/**
	 * Runs only from state NONE. Switching to PENDING blocks duplicate start requests until a
	 * reply or reset. The residual flag is sent when oldTrack is not the current id. Setting
	 * lastUploadTime to now delays the first batch by the minimum interval.
	 */
	protected boolean startTrackNotifyServer(final long oldTrack) {
		boolean retVal = false;
		trackPaused.set(false);
		if (state_startTrack.get() <= STATE_NONE) {
			state_startTrack.set(STATE_PENDING);
			getFirstPoint(oldTrack);
			
			RequestParams params = new RequestParams();
			params.put("act", "start");
			params.put("trackId", Long.toString(oldTrack));
			if(oldTrack != trackId.get())
				params.put("residual", "true");
			
			params.put("trackType", (String)getPreference(R.string.pref_travelmode, "2"));
			lastUploadTime = System.currentTimeMillis();
			post_it(params, oldTrack);

			retVal = true;
		}
		return retVal;
	}

	/**
	 * strftime('%s','now') gives seconds, so it is multiplied by 1000 to match millisecond
	 * timestamps. Uploaded rows older than 24 hours are removed, and so are rows whose trackId is
	 * -1.
	 */
	private void cleanUp_tables() {
		SQLiteDatabase db = getWritableDatabase();
		// gm_timestamp is in milliseconds
		db.execSQL("DELETE FROM " + POINTS_TABLE_NAME
						+ " WHERE  (flags & " + DBF_UPLOADED + " = " + DBF_UPLOADED + " AND gm_timestamp < strftime('%s','now') * 1000 - (24*60*60000)) OR trackId = -1");

	}

	/**
	 * Returns -1 when no id is stored. The int fallback covers values stored as int.
	 */
	public long getTrackId() {
		long retVal = 0;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
				retVal = prefs.getLong("trackId", -1);
		} catch (Exception e) {
			retVal = prefs.getInt("trackId", -1);
		}// maintain compatibility with upgrades
		return retVal;
	}

	/**
	 * Returns false when there is no active network.
	 */
	public boolean checkConnectivity(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		return i != null && i.isConnected() && i.isAvailable();
	}

	SharedPreferences prefs = null;

	/**
	 * Only Integer, String and Boolean values are written. Keys are the string resources named by
	 * label.
	 */
	public void savePreference(int label, Object value) {
		SharedPreferences.Editor edit = prefs.edit();
		if(value instanceof Integer)
			edit.putInt(context.getString(label), (Integer)value);
		if(value instanceof String)
			edit.putString(context.getString(label), (String)value);
		if(value instanceof Boolean)
			edit.putBoolean(context.getString(label), ((Boolean)value));
		edit.commit();
	}
	/**
	 * The default's type picks the getter. A null or String default reads a string, a Boolean
	 * reads a boolean, and any other default must be an Integer.
	 */
	Object getPreference(int label, Object defValue) {
		Object retVal = null;
		
		if(defValue!=null && ! (defValue instanceof String) ) {
			if(defValue instanceof Boolean)
				retVal = prefs.getBoolean(context.getString(label), (Boolean) defValue);
			else
				retVal = prefs.getInt(context.getString(label), (Integer) defValue);
		}
		else
			retVal = prefs.getString(context.getString(label), (String) defValue);
		return retVal;
	}
	public static void traffic_logger(String msg) {
		traffic_logger(msg, null);
	}
	/**
	 * Both overloads do nothing, so every traffic_logger call in this class has no effect.
	 */
	public static void traffic_logger(Object obj1, Object obj2) {
		// logging is disabled in this build
	}

	@JavascriptInterface
	public String getBaseUrl() {
		return context.getString(R.string.url_base);
	}

	public String get_login_page() {
		return getBaseUrl() + "accounts/login/?droid=945SCBU8180&next=/traffic/";
	}

	public String get_traffic_page() {
		return getBaseUrl() + "traffic/?droid=945SCBU8180";
	}

	public String get_start_page() {
		return getBaseUrl() + "trips/?droid=945SCBU8180";
	}

	/**
	 * -1 selects the start endpoint. Any other id, including residue tracks, posts to that track's
	 * record endpoint.
	 */
	public String get_trip_url(long tid) {
		if(tid==-1)
			return getBaseUrl() + "trip/start/";
		else
			return getBaseUrl()	+ "trip/" + tid +	 "/record/";
	}

	public boolean is_authenticated() {
		return authenticated;
	}
	/**
	 * Also clears authUser, so authCheck sets the user name after calling this.
	 */
	protected void setAuthenticated(boolean auth) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("authenticated", auth);
		edit.commit();
		
		authenticated = auth;
		authUser = null;
	}
	/**
	 * Asks the server whether the user is authenticated and stores the result.
	 * The reply may also carry the country of the user, which is saved to the preferences.
	 * If reauth is set and the user is not authenticated, tracking is stopped and
	 * the sign in page is shown.
	 */
	public void authCheck(final Context context, final DatabaseHelper help,final boolean reauth) {
		// The request carries getLastKnownLocation's JSON, which may also start connecting the
		// location client. An "Ok" status marks the user as authenticated and starts residue
		// upload; otherwise the user is marked unauthenticated and, when reauth is set, tracking
		// is stopped.
		AsyncHttpClient client = httpClientFactory();
		RequestParams params = new RequestParams();
		params.put("location", getLastKnownLocation());
		
		client.get(getBaseUrl()	+ "accounts/logged/", 
				params ,
				new HttpResponseHandler(){
				
				@Override
				public void onSuccess(JSONObject json) {
					if(json!=null) {
						try {
							if(json.has("status")) {
								if(json.getString("status").equals("Ok")) {
									help.setAuthenticated(true);
									help.authUser = json.getString("user");
									help.upload_residue();
								}
								else {
									help.authUser = null;
									help.setAuthenticated(false);
									if(reauth)
										help.pullout();
								}
							}
							if(json.has("country_code")) {
								traffic_logger("Country = "+json.getString("country_code"));
								// A two-letter country_code is taken as a successful location
								// lookup. On the first run, Road opens at its default page.
								if(json.getString("country_code").length()==2) {
									//successful location login
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString(context.getString(R.string.pref_country), json.getString("country"));
									edit.putString(context.getString(R.string.pref_country_code), json.getString("country_code"));
									edit.commit();
									if(firstRun) {
										firstRun = false;
										Intent intent = new Intent(context,Road.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									}
								}							
							}
							
						} catch(Exception e) {
							traffic_logger(e.toString());
							printStackTrace(e);
						}
						// Reached on the first run only when no country was saved above, so Road
						// opens at the "select" page instead.
						if(firstRun) {
							firstRun = false;					
							Intent intent = new Intent(context,Road.class);
							intent.putExtra("page", "select");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
					else {
						// A null reply is reported to the user as a connectivity error.
						showToast("Network Connectivity Error");
					}
				}

			});
	}
	
	/**
	 * NEW_TASK is needed because the context may not be an activity.
	 */
	public void pullout() {
		Intent intent = new Intent( context, TrackerService.class);
		context.stopService(intent );
		state_startTrack.set(STATE_NONE);
		
		intent = new Intent(context, SignInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Only the delay is cleared. backOffCount is kept, so with a count of 4 the next failure sets
	 * 8 and a delay of 40000 ms.
	 */
	public void network_reconnected() {			
		backOffDelay = 0;
	}
	static public void appendLog(String text) {
		// A relative path, resolved against the process working directory. The file is reopened in
		// append mode and closed on every call.
		File logFile = new File("sdcard/lk.road.logs.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
				Log.d("road.lk", "Sending log output to "
						+ logFile.getAbsolutePath());
			} catch (IOException e) {
				Log.d("road.lk ", "couldn't open the log file "
						+ logFile.getAbsolutePath());
				e.printStackTrace();
			}
		}
		try {
			// BufferedWriter for performance, true to set append to file flag
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
					true));
			buf.append(text);
			buf.newLine();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@JavascriptInterface
	public String getCountry() {
		return (String) getPreference(R.string.pref_country, "");
	}
	@JavascriptInterface
	public void setCountry(String cntr) {
		savePreference(R.string.pref_country, cntr);
	}
	public Context getContext() {
		return context;
	}

	public String get_authUser() {
		return authUser;
	}

	/**
	 * Counts every row of the current track, uploaded or not. Returns 0 if the query throws.
	 */
	public int countPoints() {
		int numPoints = 0;
	
		try {
			SQLiteDatabase db = null;
			Cursor cursor1 = null;
			String query1 = "SELECT COUNT(*) FROM " + POINTS_TABLE_NAME
							+ " WHERE trackId = " + trackId.get();
	
			db = getReadableDatabase();
			cursor1 = db.rawQuery(query1, null);
	
			if (cursor1 != null && cursor1.moveToFirst()) {
				numPoints = cursor1.getInt(0);
				cursor1.close();
	
			}
		} catch (Exception e) {
			printStackTrace(e);
		}
	
		return numPoints;
	
	}

	/**
	 * Caches the last fix in preferences for getLastSavedLocation. While tracking, updates go to
	 * TrackerService through a PendingIntent with request code 1; otherwise updates are removed
	 * and the client disconnects.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		traffic_logger("Connected");
		
		Location result = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
		if(result != null) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("lat", result.getLatitude());
				obj.put("lng", result.getLongitude());
				obj.put("gmTime", System.currentTimeMillis());
				
				savePreference(R.string.pref_last_pos,obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(isTracking()) {
			Intent mIntentService = new Intent(context,TrackerService.class);
			mPendingIntent = PendingIntent.getService(context, 1 , mIntentService, 0);
			LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, mPendingIntent);
		}
		else {
			try {
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, mPendingIntent);
				googleApiClient.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		traffic_logger("GPS connection failed");
		
	}
	
	/**
	 * Each request gets a new client sharing the cookie store. The CSRF token is read once, when
	 * the client is created.
	 */
	public AsyncHttpClient httpClientFactory() {
		AsyncHttpClient client = new AsyncHttpClient();
		traffic_logger(cookieStore.getCookies().toString());
		client.setCookieStore(cookieStore);
		client.addHeader("Referer", context.getString(R.string.url_base));
		client.addHeader("X-CSRFToken", getCSRFToken());
		
		return client;
	}
}
