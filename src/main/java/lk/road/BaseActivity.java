/*
 * Base for the app's screens: it holds the layout, WebView, DatabaseHelper and MenuHelper that
 * subclasses share, with initUI as an empty hook that subclasses override and menu picks handed to
 * MenuHelper.
 */
package lk.road;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class BaseActivity extends SherlockActivity {
	protected FrameLayout holder;
	protected WebView webView;
	protected DatabaseHelper help;
	protected MenuHelper menu_help;

	protected void initUI(Bundle savedInstanceState) {
	}

	/**
	 * Creates the helper through helperFactory on the first call and caches it in help.
	 */
	public DatabaseHelper getDatabaseHelper() {
		if (help == null)
			help = DatabaseHelper.helperFactory(this);
		return help;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (menu_help == null)
			menu_help = new MenuHelper();
		menu_help.onOptionsItemSelected(item, getDatabaseHelper(), this);
		// Returns the superclass's result whatever MenuHelper did with the item.
		return super.onOptionsItemSelected(item);
	}
}
