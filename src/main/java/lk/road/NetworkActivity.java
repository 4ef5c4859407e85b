/*
 * Screen for a lost network: its retry button checks connectivity and, only when connected, starts
 * the activity named by the "relaunch" extra, or MainActivity without one, and then finishes.
 */
package lk.road;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class NetworkActivity extends BaseActivity {
	@Override
	protected void initUI(Bundle savedInstanceState) {
		// The click listener reads help directly, not through getDatabaseHelper, so it is filled
		// in here.
		if (help == null)
			help = DatabaseHelper.helperFactory(this);
		findViewById(R.id.network_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (help.checkConnectivity(NetworkActivity.this)) {
					// Holds a full class name, since it is passed to setClassName.
					String relaunch = getIntent().getStringExtra("relaunch");
					Intent intent = new Intent();
					intent.setClassName(NetworkActivity.this, relaunch != null ? relaunch : MainActivity.class.getName());
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network);
		// Runs after setContentView because initUI looks up the retry button in the layout.
		initUI(savedInstanceState);
	}
}
