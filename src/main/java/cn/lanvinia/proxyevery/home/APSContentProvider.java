/*
 * Lets other processes read and write this app's preferences and trigger a few app actions through
 * a content provider with two URI paths. The path share_data is read through query, which returns
 * one preference value as a one-cell cursor. The path action is written through update, which runs
 * the action named in the selection string. The paths are registered in onCreate, and until then
 * match finds nothing. Insert, delete and getType do nothing.
 */
package cn.lanvinia.proxyevery.home;

import org.greenrobot.eventbus.EventBus;

import ads.DelayedTask;

import prefs.PreferenceHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainApp;

import com.google.firebase.analytics.FirebaseAnalytics;

import events.StateChangeEvent;

public class APSContentProvider extends ContentProvider {
	/**
	 * Starts empty, so match returns NO_MATCH until onCreate adds code 1 (share_data) and code 2
	 * (action).
	 */
	public final UriMatcher uriMatcher;

	public APSContentProvider() {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}

	@Override
	public boolean onCreate() {
		// Records in a static PreferenceHelper field that the provider has been created.
		PreferenceHelper.providerCreated = true;
		uriMatcher.addURI("cn.lanvinia.proxyevery.main", "share_data", 1);
		uriMatcher.addURI("cn.lanvinia.proxyevery.main", "action", 2);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] args, String selection,
						String[] selectionArgs, String sortOrder) {
		// Stays null when the type in args[0] is neither "string" nor "boolean", so query then
		// returns null.
		String str = null;
		switch (uriMatcher.match(uri)) {
			default:
				return null;
			case 1:
				// The projection array is reused as type, key and default. For example,
				// {"boolean", "k", "true"} returns the stored boolean for k, or true if none is
				// stored. An array with fewer than three elements throws.
				switch (args[0]) {
					default:
						break;
					case "string":
						str = PreferenceHelper.getString(getContext(), args[1], args[2]);
						break;
					case "boolean":
						str = String.valueOf(PreferenceHelper.getBoolean(getContext(), args[1], Boolean.valueOf(args[2])));
						break;
				}
		}
		if (str == null) {
			return null;
		} else {
			// One column named "v" holds the value as a string, so callers parse booleans back
			// from "true" or "false".
			MatrixCursor matrixcursor = new MatrixCursor(new String[]{"v"});
			matrixcursor.addRow(new String[]{str});
			return matrixcursor;
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String action,
					  String[] args) {

		// The selection string carries the action name. Code 1 and unmatched URIs fall through and
		// return 0.
		switch (uriMatcher.match(uri)) {
			case 1:
			default:
				break;
			case 2:
				switch (action) {
					case "crash_restart_core":
						FirebaseAnalytics.getInstance(getContext()).logEvent("event_core_process_oom", null);
						// Runs DelayedTask(1) on the main thread one second after the analytics
						// event is logged.
						new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(1), 1000);
						return 1;
					case "check_start_server":
						AutoStartScheduler.INSTANCE.startEnabledServices(MainApp.instance);
						return 1;
					case "state_change":
						// Both args must parse as ints, or NumberFormatException is thrown before
						// anything is posted.
						StateChangeEvent event = new StateChangeEvent(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
						EventBus.getDefault().post(event);
						return 1;
					case "save_sp":
						// Any type other than boolean or string writes nothing but still returns
						// 1.
						if ("boolean".equals(args[0])) {
							PreferenceHelper.putBoolean(getContext(), args[1], Boolean.parseBoolean(args[2]));
						} else if ("string".equals(args[0])) {
							PreferenceHelper.putString(getContext(), args[1], args[2]);
						}
						return 1;
				}
				// An unknown action name ends here and returns 0.
				break;
		}
		return 0;
	}
}
