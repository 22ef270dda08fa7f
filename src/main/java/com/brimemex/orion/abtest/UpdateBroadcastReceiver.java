/*
 * Handles download-completion broadcasts. When the download ID matches the "reference" long saved
 * in the "AppUpdateManager" preferences, it looks up the file's local URI and starts the package
 * installer on it.
 */
package com.brimemex.orion.abtest;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
	
	protected static final String TAG = "com.brimemex.orion.abtest";

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 is used when the broadcast has no download ID.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		SharedPreferences sp = context.getSharedPreferences("AppUpdateManager", Context.MODE_PRIVATE);
		long refId = sp.getLong("reference", 0);
		
		// Other downloads, and broadcasts without an ID, are ignored.
		if ((downloadId == refId) && (downloadId != -1)) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = manager.query(query);
			// If no row matches, nothing is installed; the cursor is closed either way.
			if (cursor.moveToFirst()){
	            String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
	            String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	            Log.d(TAG, "Download completed " + fileName + " " + uri);
	            installApk(context, uri);
            }
			cursor.close();
		}
	}
	
	private void installApk(Context context, String file) {
		Log.d(TAG, "Start install");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(file),
                "application/vnd.android.package-archive");
        // Needed because the activity is started from a receiver context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

}
